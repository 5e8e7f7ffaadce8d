/*
 * Exception that carries, next to its message, the version value it was raised for, which
 * getVersion returns.
 */
package de.dalrolia.aim.controller.master.convert;

public class WrongVersionException extends Exception {

	private static final long serialVersionUID = 4516183644776789431L;

	private final String fieldVersion;

	public WrongVersionException(String version, String message) {
		super(message);
		this.fieldVersion = version;
	}

	public String getVersion() {
		return fieldVersion;
	}
	
}
