/*
 * Creates a Sequence on the given lock daemon and connection, passing the fixed value 4 to its
 * constructor.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lockDaemon.LockDaemon;

import java.sql.Connection;
import java.sql.SQLException;

public class JslSequence extends Sequence {

	public JslSequence(LockDaemon ld, Connection con) throws SQLException {
		super(ld, 4, con);
	}
}
