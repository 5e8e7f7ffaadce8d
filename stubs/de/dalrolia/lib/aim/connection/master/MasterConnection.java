// Stand-in for the maker's AIM library (de.dalrolia.lib.aim.connection.master): the master's
// connection to the listen socket a non-JOSE application named in ConnectMaster. The constructor checks
// that the application listens; each send opens a LogProt line, sends the ping and waits for the answer
// ("PingAnswer" with answer 0), like the master's own Ping handling.
package de.dalrolia.lib.aim.connection.master;

import de.dalrolia.lib.logprot.LogProtSendPort;
import de.dalrolia.lib.logprot.LogProtVersion;
import de.dalrolia.lib.message.Message;
import de.dalrolia.lib.message.MessageEncodingException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connection from the master to an application.
 */
public class MasterConnection {
  /** the LogProt version the master speaks (master Globals.getLogProtVersion()) */
  private static final LogProtVersion LPV = new LogProtVersion(3805);

  private final String host;
  private final int port;

  /**
   * @throws IOException if the application does not listen on host:port
   */
  public MasterConnection(String host, int port) throws IOException {
    this.host = host;
    this.port = port;
    new Socket(host, port).close();
  }

  /**
   * Pings the application.
   * @param timeout seconds for connecting and for the answer
   * @throws IOException if the application cannot be reached or does not answer 0 in time
   */
  public void send(MasterPing ping, int timeout) throws IOException {
    Socket line = new Socket();
    LogProtSendPort lpsp = null;
    try {
      line.connect(new InetSocketAddress(host, port), timeout * 1000);
      line.setSoTimeout(timeout * 1000);
      lpsp = new LogProtSendPort("MasterConnection", null, LPV, line.getInputStream(), line.getOutputStream(), line);
      lpsp.startPort();
      Message answer = lpsp.send(ping.toMessage());
      Object rc = answer.get("answer");
      if (!(rc instanceof Integer) || ((Integer) rc).intValue() != 0)
        throw new IOException("ping of " + host + ":" + port + " failed: " + answer);
    } catch (MessageEncodingException e) {
      throw new IOException("ping of " + host + ":" + port + " failed: " + e, e);
    } catch (InterruptedException e) {
      throw new InterruptedIOException("ping of " + host + ":" + port + " interrupted");
    } finally {
      if (lpsp != null)
        lpsp.stopPort();
      else
        line.close();
    }
  }

  @Override
  public String toString() {
    return "MasterConnection " + host + ":" + port;
  }
}
