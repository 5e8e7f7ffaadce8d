// Stand-in for the maker's LogProt library (de.dalrolia.lib.logprot): the client side of a LogProt
// connection. send writes a request and waits for its answer (signal + "Answer", or "errorMessage");
// other messages arriving meanwhile go to the controller. stopPort closes the line. Framing: LogProtCodec.
package de.dalrolia.lib.logprot;

import de.dalrolia.lib.message.Message;
import de.dalrolia.lib.message.MessageController;
import de.dalrolia.lib.message.MessageEncodingException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Client side of a LogProt connection.
 */
public class LogProtSendPort extends LogProtPort {
  public LogProtSendPort(String portName, MessageController ctrl, LogProtVersion version,
                         InputStream in, OutputStream out, Socket socket) {
    super(portName, ctrl, version, socket, in, out);
  }

  /**
   * Sends a request and waits for its answer, as long as the socket timeout allows.
   * @return the answer
   * @throws MessageEncodingException on an encoding error, or with "Timeout" in its text when no
   *         answer came in time
   * @throws IOException if the line breaks or is closed before the answer
   */
  public synchronized Message send(Message request)
      throws MessageEncodingException, IOException, InterruptedException {
    if (stopped.get())
      throw new IOException("port " + portName + " is stopped");
    LogProtCodec.write(out, request);
    String answerSignal = request.getSignal() + "Answer";
    for (;;) {
      if (Thread.interrupted())
        throw new InterruptedException("waiting for " + answerSignal + " on " + portName);
      Message msg;
      try {
        msg = LogProtCodec.read(in);
      } catch (SocketTimeoutException e) {
        throw new MessageEncodingException("Timeout waiting for " + answerSignal + " on " + portName, e);
      }
      if (msg == null)
        throw new EOFException("line closed before " + answerSignal + " on " + portName);
      if (msg.getSignal().equals(answerSignal) || msg.getSignal().equals("errorMessage"))
        return msg;
      if (ctrl != null)
        ctrl.inject(msg, this);
    }
  }
}
