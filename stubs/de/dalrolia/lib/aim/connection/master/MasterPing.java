// Stand-in for the maker's AIM library (de.dalrolia.lib.aim.connection.master): the ping the master
// sends to a registered (non-JOSE) application; on the line it is a LogProt "Ping" message.
package de.dalrolia.lib.aim.connection.master;

import de.dalrolia.lib.message.Message;

/**
 * A ping to an application.
 */
public class MasterPing {
  public MasterPing() { }

  Message toMessage() {
    return new Message("Ping");
  }
}
