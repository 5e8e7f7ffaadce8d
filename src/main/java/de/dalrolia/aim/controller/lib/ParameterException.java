/*
 * Checked exception, thrown by JslEntry.setJobNPar for a missing or unknown job name, so callers
 * must catch or declare it.
 */
package de.dalrolia.aim.controller.lib;

/**
 * An invalid parameter or configuration value.
 */
public class ParameterException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ParameterException(String msg)
  {
    super(msg);
  }

  /**
   * The message becomes cause.toString(), or null when cause is null.
   */
  public ParameterException(Exception cause)
  {
    super(cause);
  }

  public ParameterException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
