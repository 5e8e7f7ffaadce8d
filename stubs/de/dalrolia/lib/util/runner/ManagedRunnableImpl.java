// Stand-in for the maker's utility library (de.dalrolia.lib.util.runner): a runnable that runs its
// doRun() in a thread of its own. It is not a Thread and declares no member that its subclasses'
// bodies use by simple name for their enclosing class (getId, shutdown, getStatus, status, isAlive, ...).
package de.dalrolia.lib.util.runner;

/**
 * Base of the master's background workers: {@link #start()} runs {@link #doRun()} in a new thread.
 */
public abstract class ManagedRunnableImpl implements Runnable {
  private volatile Thread worker;
  private volatile String runnerName;

  public ManagedRunnableImpl() {
  }

  /** The work; runs in the thread made by {@link #start()}. */
  public abstract void doRun();

  public void run() {
    doRun();
  }

  /**
   * Starts a new thread running {@link #doRun()}; may be called again after the last run ended.
   */
  public void start() {
    Thread t = runnerName == null ? new Thread(this) : new Thread(this, runnerName);
    worker = t;
    t.start();
  }

  /** Asks the worker to stop: interrupts it. */
  public void stopIt() {
    interrupt();
  }

  /** Interrupts the thread of the last start, if any. */
  public void interrupt() {
    Thread t = worker;
    if (t != null) {
      t.interrupt();
    }
  }

  /** Names the worker; renames its thread when it is running. */
  public void setName(String name) {
    runnerName = name;
    Thread t = worker;
    if (t != null && name != null) {
      t.setName(name);
    }
  }

  /** @return the name given, else the name of the thread, else null */
  public String getName() {
    String n = runnerName;
    Thread t = worker;
    return n != null || t == null ? n : t.getName();
  }

  public static void sleep(long millis) throws InterruptedException {
    Thread.sleep(millis);
  }
}
