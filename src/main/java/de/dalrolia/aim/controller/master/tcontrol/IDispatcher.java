package de.dalrolia.aim.controller.master.tcontrol;

import de.dalrolia.aim.controller.master.IExecutable;
import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.lockDaemon.LockException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The dispatcher as seen by time control and by the job select entries: event ids,
 * database connections, the configuration and the hand-over of new jobs.
 */
public interface IDispatcher {

	/**
	 * @return the next event id
	 */
	long getNextEventId() throws SQLException, LockException;

	/**
	 * @return a database connection (autocommit off)
	 */
	Connection getConnection() throws SQLException;

	/**
	 * Hands a new job to the dispatcher.
	 * @param job the job
	 * @return successful
	 */
	boolean newJob(IExecutable job) throws SQLException, LockException;

	/**
	 * @return the Ediboss configuration
	 */
	Ediboss getEdiboss();

	/**
	 * Writes the accounting start message of a job.
	 * @param job the job
	 * @param con the database connection
	 */
	void accountingStartMsg(IExecutable job, Connection con) throws SQLException;
}
