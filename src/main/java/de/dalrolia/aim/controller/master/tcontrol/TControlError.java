/*
 * An Error, and so unchecked, built from either a message or a wrapped cause.
 */
package de.dalrolia.aim.controller.master.tcontrol;

public class TControlError
	extends Error
{
	private static final long serialVersionUID = 8950394606456474412L;

	public TControlError(String message)
	{
		super(message);
	}

	public TControlError(Throwable cause)
	{
		super(cause);
	}
}
