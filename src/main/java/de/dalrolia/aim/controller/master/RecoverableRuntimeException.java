/*
 * A checked exception that wraps an error message and its cause.
 */
package de.dalrolia.aim.controller.master;

public class RecoverableRuntimeException extends Exception {
	static final long serialVersionUID = 1;
	
	public RecoverableRuntimeException(String errmsg,Throwable cause) {
		super(errmsg,cause);
	}

}
