/*
 * Checked exception for conversion failures, carrying a message, a cause or both, which callers
 * must declare or catch.
 */
package de.dalrolia.aim.controller.master.convert;

public class ConvertException extends Exception {

	private static final long serialVersionUID = 2975126203761349846L;

	public ConvertException(String message) {
		super(message);
	}

	public ConvertException(Throwable cause) {
		super(cause);
	}

	public ConvertException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
