// Stand-in for the maker's lockDaemon library (de.dalrolia.lockDaemon): the lock daemon. It keeps the
// locks in memory (the maker's library mirrored them in the database) and watches the database.
package de.dalrolia.lockDaemon;

import de.dalrolia.lockDaemon.notify.EventType;
import de.dalrolia.lockDaemon.notify.LockDaemonEventListener;
import de.dalrolia.lockDaemon.notify.LockDaemonEventObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lock daemon. A lock is keyed by the value of a SyncObject and has as many slots as the key's
 * capacity (1 = mutex). Locks are counting, not reentrant and not bound to the locking thread: any
 * thread may release a slot, a count never goes below zero. A watchdog checks the database every
 * waitTime seconds; while it is not reachable the daemon is not running, lock calls fail with a
 * DBLockException and the listeners get a DATABASE_DOWN event.
 */
public class LockDaemon
{
  private static final Log log = LogFactory.getLog("lockDaemon.LockDaemon");

  /** one slot taken: by whom, when and where */
  private static class Holder
  {
    final Thread thread = Thread.currentThread();
    final String threadName = thread.getName();
    final long since = System.currentTimeMillis();
    final Throwable where;

    Holder(String how)
    {
      where = new Throwable(how);
    }
  }

  /** the slots of one key */
  private static class Entry
  {
    final SyncObject key;
    int max;
    int waiting = 0;
    final List<Holder> holders = new ArrayList<Holder>();

    Entry(SyncObject key)
    {
      this.key = key;
      this.max = key.getMax();
    }
  }

  private final Map<SyncObject, Entry> locks = new HashMap<SyncObject, Entry>();
  private final List<LockDaemonEventListener> listeners = new CopyOnWriteArrayList<LockDaemonEventListener>();
  /** the application using the locks; its cleanup callbacks are not needed by this daemon */
  private final LockHandler handler;
  /** seconds between two database checks */
  private final int waitTime;
  private final int mode;
  private volatile DataSource dataSource;
  private boolean running = false;
  private boolean dbDown = false;
  private int waiting = 0;
  private Thread watchdog = null;

  /**
   * @param ds the database to watch
   * @param handler the application using the locks
   * @param waitTime seconds between two database checks
   * @param mode instance mode, reported in the status
   * @throws DBLockException if the database is not reachable
   */
  public LockDaemon(DataSource ds, LockHandler handler, int waitTime, int mode) throws DBLockException
  {
    this.dataSource = ds;
    this.handler = handler;
    this.waitTime = waitTime;
    this.mode = mode;
    checkDatabase(ds);
    synchronized (locks)
    {
      running = true;
    }
    startWatchdog();
    log.info("LockDaemon started, check every " + waitTime + " s, mode " + mode);
  }

  /**
   * Takes a slot of the key. A blocking key waits for a free slot, a non-blocking one does not.
   * 
   * @return true if the slot is taken, false if the key is non-blocking and all slots are taken
   * @throws DBLockException if the database is not reachable
   * @throws LockException if the daemon is not running or the wait was interrupted
   */
  public boolean globalLock(SyncObject o) throws LockException
  {
    return lock(o, -1);
  }

  /**
   * Takes a slot of the key, waiting at most timeoutMillis.
   * 
   * @throws LockTimeoutException if no slot was free in time
   */
  public boolean globalLock(SyncObject o, long timeoutMillis) throws LockException
  {
    return lock(o, Math.max(0, timeoutMillis));
  }

  /**
   * Frees a slot of the key: the one of the calling thread if it holds one, else the oldest. Works
   * while the daemon is down, so that the locks can drain.
   * 
   * @throws LockException if the key is not locked
   */
  public void globalUnLock(SyncObject o) throws LockException
  {
    synchronized (locks)
    {
      Entry e = locks.get(o);
      if (e == null || e.holders.isEmpty())
      {
        throw new LockException("not locked: " + o.getName());
      }
      Holder h = e.holders.get(0);
      for (Holder x : e.holders)
      {
        if (x.thread == Thread.currentThread())
        {
          h = x;
          break;
        }
      }
      e.holders.remove(h);
      cleanUp(o, e);
      locks.notifyAll();
    }
    if (log.isTraceEnabled())
      log.trace("unlocked " + o.getName());
  }

  /**
   * Takes a slot of the key without waiting and without regard to its capacity, e.g. for work found
   * running after a restart.
   */
  public void addLock(SyncObject o)
  {
    synchronized (locks)
    {
      entry(o).holders.add(new Holder("addLock " + o.getName()));
    }
    if (log.isTraceEnabled())
      log.trace("added lock " + o.getName());
  }

  /**
   * @return number of slots of the key in use
   */
  public int getCurrent(SyncObject o)
  {
    synchronized (locks)
    {
      Entry e = locks.get(o);
      return e == null ? 0 : e.holders.size();
    }
  }

  /**
   * @return number of slots in use over all keys
   */
  public int getLocks()
  {
    synchronized (locks)
    {
      int n = 0;
      for (Entry e : locks.values())
        n += e.holders.size();
      return n;
    }
  }

  /**
   * @return all held locks with their holders and the stack at locking time
   */
  public String getLockStacks()
  {
    StringBuilder buf = new StringBuilder();
    synchronized (locks)
    {
      buf.append(locks.isEmpty() ? "no locks\n" : "");
      for (Entry e : locks.values())
      {
        buf.append(e.key.getName()).append(": ").append(e.holders.size()).append('/').append(e.max)
            .append(" locked, ").append(e.waiting).append(" waiting\n");
        appendHolders(buf, e);
      }
    }
    return buf.toString();
  }

  /**
   * @return one status line of the daemon
   */
  public String getStatus()
  {
    synchronized (locks)
    {
      int n = 0;
      for (Entry e : locks.values())
        n += e.holders.size();
      return "LockDaemon: " + (dbDown ? "database down" : running ? "running" : "stopped") + ", locks: " + n
          + ", keys: " + locks.size() + ", waiting: " + waiting + ", check every " + waitTime + " s, mode " + mode;
    }
  }

  public boolean isRunning()
  {
    synchronized (locks)
    {
      return running && !dbDown;
    }
  }

  /**
   * Stops the daemon. Waiting lock calls fail. The locks are kept for a reconfig, else dropped.
   */
  public void shutdown(boolean reconfig)
  {
    stopWatchdog();
    synchronized (locks)
    {
      running = false;
      if (!reconfig)
        locks.clear();
      locks.notifyAll();
    }
    log.info("LockDaemon shut down" + (reconfig ? " for reconfig" : ""));
  }

  /**
   * Starts the daemon again on the given database; the locks held are kept.
   * 
   * @throws DBLockException if the database is not reachable
   */
  public void reStart(DataSource ds) throws DBLockException
  {
    stopWatchdog();
    dataSource = ds;
    checkDatabase(ds);
    synchronized (locks)
    {
      running = true;
      dbDown = false;
    }
    startWatchdog();
    log.info("LockDaemon restarted");
  }

  public void addListener(LockDaemonEventListener l)
  {
    listeners.add(l);
  }

  private boolean lock(SyncObject o, long timeout) throws LockException
  {
    long end = System.currentTimeMillis() + timeout;
    synchronized (locks)
    {
      while (true)
      {
        if (dbDown)
          throw new DBLockException("database not reachable, cannot lock " + o.getName());
        if (!running)
          throw new LockException("LockDaemon not running, cannot lock " + o.getName());
        Entry e = entry(o);
        e.max = o.getMax();
        if (e.holders.size() < e.max)
        {
          e.holders.add(new Holder("locked " + o.getName()));
          if (log.isTraceEnabled())
            log.trace("locked " + o.getName());
          return true;
        }
        if (!o.isBlocking())
        {
          cleanUp(o, e);
          return false;
        }
        long wait = 0;
        if (timeout >= 0)
        {
          wait = end - System.currentTimeMillis();
          if (wait <= 0)
          {
            StringBuilder buf = new StringBuilder(o.getName()).append(" held by:\n");
            appendHolders(buf, e);
            cleanUp(o, e);
            throw new LockTimeoutException("timeout after " + timeout + " ms locking " + o.getName(), buf.toString());
          }
        }
        e.waiting++;
        waiting++;
        try
        {
          locks.wait(wait);
        }
        catch (InterruptedException ie)
        {
          Thread.currentThread().interrupt();
          throw new LockException("interrupted while locking " + o.getName(), ie);
        }
        finally
        {
          e.waiting--;
          waiting--;
          cleanUp(o, e);
        }
      }
    }
  }

  /** the entry of the key, created if missing; caller holds the monitor */
  private Entry entry(SyncObject o)
  {
    Entry e = locks.get(o);
    if (e == null)
    {
      e = new Entry(o);
      locks.put(o, e);
    }
    return e;
  }

  /** drops an entry nobody holds or waits for; caller holds the monitor */
  private void cleanUp(SyncObject o, Entry e)
  {
    if (e.holders.isEmpty() && e.waiting == 0 && locks.get(o) == e)
      locks.remove(o);
  }

  private static void appendHolders(StringBuilder buf, Entry e)
  {
    for (Holder h : e.holders)
    {
      buf.append("  ").append(h.where.getMessage()).append(" by thread ").append(h.threadName).append(" since ")
          .append(new Date(h.since)).append('\n');
      for (StackTraceElement el : h.where.getStackTrace())
      {
        if (!el.getClassName().startsWith(LockDaemon.class.getName()))
          buf.append("\tat ").append(el).append('\n');
      }
    }
  }

  private void checkDatabase(DataSource ds) throws DBLockException
  {
    try
    {
      Connection con = ds.getConnection();
      try
      {
        if (!con.isValid(waitTime))
          throw new SQLException("connection not valid");
      }
      finally
      {
        con.close();
      }
    }
    catch (SQLException e)
    {
      throw new DBLockException("database not reachable: " + e.getMessage(), e);
    }
  }

  private void startWatchdog()
  {
    Thread w = new Thread("LockDaemon.watchdog")
    {
      public void run()
      {
        watch(this);
      }
    };
    w.setDaemon(true);
    synchronized (locks)
    {
      watchdog = w;
    }
    w.start();
  }

  private void stopWatchdog()
  {
    Thread w;
    synchronized (locks)
    {
      w = watchdog;
      watchdog = null;
    }
    if (w != null)
      w.interrupt();
  }

  /** the watchdog loop: checks the database until this watchdog is stopped */
  private void watch(Thread me)
  {
    while (true)
    {
      try
      {
        Thread.sleep(Math.max(1, waitTime) * 1000L);
      }
      catch (InterruptedException e)
      {
        return;
      }
      DBLockException failure = null;
      try
      {
        checkDatabase(dataSource);
      }
      catch (DBLockException e)
      {
        failure = e;
      }
      boolean wentDown;
      synchronized (locks)
      {
        if (watchdog != me)
          return;
        wentDown = failure != null && !dbDown;
        if (failure == null && dbDown)
          log.info("LockDaemon: database reachable again");
        dbDown = failure != null;
        if (wentDown)
          locks.notifyAll();
      }
      if (wentDown)
      {
        log.error("LockDaemon: database down", failure);
        LockDaemonEventObject event = new LockDaemonEventObject(this, EventType.DATABASE_DOWN);
        for (LockDaemonEventListener l : listeners)
        {
          try
          {
            l.handleEvent(event);
          }
          catch (RuntimeException e)
          {
            log.error("LockDaemon: listener " + l + " failed", e);
          }
        }
      }
    }
  }
}
