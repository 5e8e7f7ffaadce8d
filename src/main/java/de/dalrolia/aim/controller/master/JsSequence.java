/*
 * Creates a Sequence on the given lock daemon and connection, passing the fixed value 5 to its
 * constructor.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lockDaemon.LockDaemon;

import java.sql.Connection;
import java.sql.SQLException;

public class JsSequence extends Sequence {

	public JsSequence(LockDaemon ld, Connection con) throws SQLException {
		super(ld, 5, con);
	}
}
