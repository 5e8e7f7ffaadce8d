/*
 * Lock daemon that times every global lock call and adds the elapsed milliseconds to
 * WorkerThread's lock time, so waits for locks show up in worker statistics.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lockDaemon.DBLockException;
import de.dalrolia.lockDaemon.LockDaemon;
import de.dalrolia.lockDaemon.LockException;
import de.dalrolia.lockDaemon.LockHandler;
import de.dalrolia.lockDaemon.SyncObject;

import javax.sql.DataSource;

public class CtrlLockDaemon extends LockDaemon
{

  public CtrlLockDaemon(DataSource ds, LockHandler lh, int waitTime) throws DBLockException
  {
    super(ds, lh, waitTime, 1);
  }

  @Override
  public boolean globalLock(SyncObject syncObject) throws LockException
  {
    long start = System.currentTimeMillis();
    boolean ret;
    try
    {
      ret = super.globalLock(syncObject);
    }
    finally
    {
      // The time is added in finally, so it is counted even when the lock call throws.
      WorkerThread.addLockTime(System.currentTimeMillis() - start);
    }

    return ret;
  }

}
