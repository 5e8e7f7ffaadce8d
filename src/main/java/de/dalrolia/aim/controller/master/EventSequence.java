/*
 * Specialises Sequence by fixing its second constructor argument to 1 and passing the lock daemon
 * and connection through.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lockDaemon.LockDaemon;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * sequence for jobid
 */
public class EventSequence extends Sequence {

    public EventSequence(LockDaemon ld, Connection con) throws SQLException {
        super(ld, 1, con);
    }
}
