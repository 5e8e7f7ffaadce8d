// Stand-in for the maker's LogProt library (de.dalrolia.lib.logprot): the server side of one accepted
// LogProt connection. doRun reads the requests in the calling thread and hands each to the controller,
// which sends its answers itself; the line stays open until stopPort, so that other threads can send
// later messages on it (WorkflowResult of synchronous events, the JOSE connection). Framing: LogProtCodec.
package de.dalrolia.lib.logprot;

import de.dalrolia.lib.message.Message;
import de.dalrolia.lib.message.MessageController;
import de.dalrolia.lib.message.MessageEncodingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Server side of an accepted LogProt connection.
 */
public class LogProtRecvPort extends LogProtPort {
  public LogProtRecvPort(String portName, MessageController ctrl, LogProtVersion version,
                         Socket socket, InputStream in, OutputStream out) {
    super(portName, ctrl, version, socket, in, out);
  }

  /**
   * Receive loop: hands each message to the controller until the peer closes the line or the port
   * is stopped. A read timeout ends the port while no request was served yet; once the controller
   * has kept the port open after a request, the line may stay idle.
   */
  public void doRun() throws IOException, MessageEncodingException {
    boolean served = false;
    try {
      while (!stopped.get()) {
        Message msg;
        try {
          msg = LogProtCodec.read(in);
        } catch (SocketTimeoutException e) {
          if (served)
            continue;
          throw e;
        } catch (IOException e) {
          if (stopped.get() || socket.isClosed())
            break;
          throw e;
        }
        if (msg == null)
          break;
        if (ctrl != null)
          ctrl.inject(msg, this);
        served = true;
      }
    } finally {
      stopPort();
    }
  }

  /**
   * Sends a message on the line; safe to call from any thread, also while doRun waits for input.
   * @return null, no answer is awaited
   */
  public Message send(Message msg) throws MessageEncodingException {
    synchronized (out) {
      if (stopped.get())
        throw new MessageEncodingException("port " + portName + " is stopped, cannot send " + msg.getSignal());
      try {
        LogProtCodec.write(out, msg);
      } catch (IOException e) {
        throw new MessageEncodingException("cannot send " + msg.getSignal() + " on " + portName + ": " + e, e);
      }
    }
    return null;
  }

  public Socket getCallingSocket() {
    return socket;
  }
}
