/*
 * An unchecked Error for logbook failures, optionally wrapping an Exception as its cause.
 */
package de.dalrolia.aim.controller.master.log;

public class LogbookError extends Error {
	private static final long serialVersionUID = -8418475929053869146L;

	public LogbookError(String msg) {
		super(msg);
	}
	public LogbookError(String msg, Exception e) {
		super(msg, e);
	}
}
