/*
 * Supplies the next id using a pooled data source; the call may fail with an SQL or lock error.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;

import javax.sql.DataSource;

public interface ISequence {
	int getNextId(DataSource dbmsPool) throws SQLException, LockException; 
}
