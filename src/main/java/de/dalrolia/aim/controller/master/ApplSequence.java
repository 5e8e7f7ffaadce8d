package de.dalrolia.aim.controller.master;

import de.dalrolia.lockDaemon.LockDaemon;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Sequence for application ids
 */
public class ApplSequence extends Sequence {

	/**
     * Constructor ApplSequence
     * 
     * @param ld 
     * @param con 
     * @throws SQLException 
     */
    public ApplSequence(LockDaemon ld, Connection con) throws SQLException {
	    // Key 3 selects the counter used for application ids; changing it changes where the ids
	    // come from.
	    super(ld, 3, con);
    }
}
