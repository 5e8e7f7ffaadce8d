/*
 * Holds an application's name and the id it gets from the dispatcher; the id is -1 until setId
 * runs.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;

/**
 * Application wrapping class
 */
public class Appl {
	protected CtrlDispAppl dispatcher;

	private long id;

	private String name;

	/**
	 * Leaves the dispatcher unset, so setDispatcher must run before setId.
	 */
	protected Appl(String name) {
		this.name = name;
		id = -1;
	}

	public Appl(CtrlDispAppl dispatcher, String name) {
		this.name = name;
		setDispatcher(dispatcher);
	}

	public String getStatus() {
		return name + ": " + id;
	}

	public long getId() {
		return id;
	}

	protected void setDispatcher(CtrlDispAppl dispatcher) {
		this.dispatcher = dispatcher;
	}

	/**
	 * Draws the next id from the dispatcher, which must already be set.
	 */
	protected void setId() throws SQLException, LockException {
		id = dispatcher.getNextApplId();
	}

	public void shutdown() throws LockException {
	}
}
