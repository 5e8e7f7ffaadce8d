// Stand-in for the maker's LogProt library (de.dalrolia.lib.logprot): what both ends of a LogProt
// connection (LogProtRecvPort, LogProtSendPort) share: the line, its controller, start and stop.
package de.dalrolia.lib.logprot;

import de.dalrolia.lib.message.MessageController;
import de.dalrolia.lib.message.Port;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One end of a LogProt connection.
 */
abstract class LogProtPort implements Port {
  protected final String portName;
  protected final MessageController ctrl;
  private final LogProtVersion version;
  protected final Socket socket;
  protected final DataInputStream in;
  protected final DataOutputStream out;
  protected final AtomicBoolean stopped = new AtomicBoolean(false);

  LogProtPort(String portName, MessageController ctrl, LogProtVersion version,
              Socket socket, InputStream in, OutputStream out) {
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

  /** Ends the port and closes the line, once; a receive loop or a waiting send then returns. */
  public void stopPort() {
    if (!stopped.compareAndSet(false, true))
      return;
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
    return getClass().getSimpleName() + " " + portName + " " + socket.getRemoteSocketAddress() + ", " + version
      + (stopped.get() ? ", stopped" : "");
  }
}
