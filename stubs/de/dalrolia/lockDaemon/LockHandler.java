// Stand-in for the maker's lockDaemon library (de.dalrolia.lockDaemon): callbacks of the lock user.
package de.dalrolia.lockDaemon;

import java.sql.Connection;

/**
 * Callbacks of the application that owns a LockDaemon.
 */
public interface LockHandler
{
  /** Cleaning up after an error of the lock daemon. */
  void cleaningUp(Connection con, LockDaemon ld);

  /** Cleaning up the locks held for the given id. */
  void unlockAllSyncObjects(long id);
}
