// Stand-in for the maker's lockDaemon library (de.dalrolia.lockDaemon): a lock operation failed.
package de.dalrolia.lockDaemon;

/**
 * A lock could not be taken or released.
 */
public class LockException extends Exception
{
  private static final long serialVersionUID = 1L;

  public LockException(String msg)
  {
    super(msg);
  }

  public LockException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
