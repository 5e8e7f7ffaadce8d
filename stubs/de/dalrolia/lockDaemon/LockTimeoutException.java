// Stand-in for the maker's lockDaemon library (de.dalrolia.lockDaemon): a timed lock was not granted in time.
package de.dalrolia.lockDaemon;

/**
 * A timed lock was not granted in time. Carries the holders of the lock.
 */
public class LockTimeoutException extends LockException
{
  private static final long serialVersionUID = 1L;

  private final String blockingStackTrace;

  public LockTimeoutException(String msg, String blockingStackTrace)
  {
    super(msg);
    this.blockingStackTrace = blockingStackTrace;
  }

  /**
   * @return the threads holding the lock and where they took it
   */
  public String getBlockingStackTrace()
  {
    return blockingStackTrace;
  }
}
