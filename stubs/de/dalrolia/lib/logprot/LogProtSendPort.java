// Stand-in for the maker's LogProt library (de.dalrolia.lib.logprot): the client side of a LogProt
// connection. send writes a request and waits for its answer (signal + "Answer", or "errorMessage");
// other messages arriving meanwhile go to the controller. stopPort closes the line. Framing: LogProtCodec.
package de.dalrolia.lib.logprot;

import de.dalrolia.lib.message.Message;
import de.dalrolia.lib.message.MessageController;
import de.dalrolia.lib.message.MessageEncodingException;
import de.dalrolia.lib.message.Port;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Client side of a LogProt connection.
 */
public class LogProtSendPort implements Port {
  private final String portName;
  private final MessageController ctrl;
  private final LogProtVersion version;
  private final Socket socket;
  private final DataInputStream in;
  private final DataOutputStream out;
  private volatile boolean stopped = false;

  public LogProtSendPort(String portName, MessageController ctrl, LogProtVersion version,
                         InputStream in, OutputStream out, Socket socket) {
    this.portName = portName;
    this.ctrl = ctrl;
    this.version = version;
    this.socket = socket;
    this.in = new DataInputStream(new BufferedInputStream(in));
    this.out = new DataOutputStream(new BufferedOutputStream(out));
  }

  public void startPort() {
    if (ctrl != null)
      ctrl.registerPort(this);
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
    if (stopped)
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

  /** Ends the port and closes the line. */
  public void stopPort() {
    stopped = true;
    try {
      socket.close();
    } catch (IOException ignore) { }
    if (ctrl != null)
      ctrl.deregisterPort(this);
  }

  public String getPortName() {
    return portName;
  }

  @Override
  public String toString() {
    return "LogProtSendPort " + portName + " " + socket.getRemoteSocketAddress() + ", " + version
      + (stopped ? ", stopped" : "");
  }
}
