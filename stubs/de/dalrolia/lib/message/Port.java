// Stand-in for the maker's message library (de.dalrolia.lib.message): a named end of one connection
// over which messages are sent (de.dalrolia.lib.logprot.LogProtRecvPort and LogProtSendPort).
package de.dalrolia.lib.message;

import java.io.IOException;

/**
 * One end of a message connection.
 */
public interface Port {
  /**
   * Sends a message.
   * @return the answer, for ports that wait for one; otherwise null
   */
  Message send(Message msg) throws MessageEncodingException, IOException, InterruptedException;

  /** Registers the port at its controller. */
  void startPort();

  /** Ends the port and closes its connection. */
  void stopPort();

  String getPortName();
}
