/*
 * Gives master commands their own database sequence by fixing the base Sequence's second argument
 * to 2.
 */
package de.dalrolia.aim.controller.master.command;

import de.dalrolia.aim.controller.master.Sequence;
import de.dalrolia.lockDaemon.LockDaemon;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Database sequence for master commands.
 */
public class CmdSequence extends Sequence {

  public CmdSequence(LockDaemon ld, Connection con) throws SQLException {
    // The lock daemon and connection pass straight through, and any SQLException from the base
    // constructor propagates to the caller.
    super(ld, 2, con);
  }
}
