// Stand-in for the maker's lockDaemon library (de.dalrolia.lockDaemon): the database behind the locks is gone.
package de.dalrolia.lockDaemon;

/**
 * A lock operation failed because the database is not reachable.
 */
public class DBLockException extends LockException
{
  private static final long serialVersionUID = 1L;

  public DBLockException(String msg)
  {
    super(msg);
  }

  public DBLockException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
