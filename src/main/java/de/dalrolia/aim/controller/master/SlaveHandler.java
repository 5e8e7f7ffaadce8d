/*
 * Runs one dispatching thread per slave. A managed thread calls slaveRun, which waits for the
 * dispatcher's health status and for the slave to answer ping, then calls processNextJob over and
 * over. processNextJob reserves a slot on the slave, takes the next executable from the RunQueue
 * and hands it to a JobRunner on the dispatcher's thread pool. Subclasses supply the transport:
 * runJob, checkFc, killFc, rmFiles and ping. Threads share the shutdown/down/started flags, the
 * waitJob and waitConnect monitors, and the runningJobs map. A handler from createSlaveHandler
 * only runs after restart, and shutdown stops it and waits until all of its pool jobs are gone.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.aim.controller.master.queue.RunQueue;
import de.dalrolia.aim.controller.master.slave.BuiltinSlaveHandler;
import de.dalrolia.aim.controller.master.slave.LogprotSlaveHandler;
import de.dalrolia.lib.util.runner.ManagedRunnableImpl;
import de.dalrolia.lockDaemon.DBLockException;
import de.dalrolia.lockDaemon.LockDaemon;
import de.dalrolia.lockDaemon.LockException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handlers are ordered by their slave's own ordering.
 */
public abstract class SlaveHandler extends Appl implements Comparable<SlaveHandler> {
    static private Log log = LogFactory.getLog("master.SlaveHandler");

    /**
     * Results that checkFc and killFc report for a function call.
     */
    static public enum FcStat {WAIT4RESULT, EMERGENCY, ZOMBIE, KILLED};

    /**
     * shutdown starts true because restart refuses to run unless it is true, so a new handler must
     * be started through restart.
     */
    private boolean shutdown = true;
    /**
     * down is true until restart and is set again when slaveRun ends; shutdown() waits for it.
     */
    private boolean down = true;
    /**
     * Set by the thread once it is running; restart polls it and shutdown clears it.
     */
    private boolean started = false;
    private Object downSync = new Object();

    protected CtrlSlave slave;
    private RunQueue queue = null;

    /**
     * Monitor for the idle wait in processNextJob. wait4Job is true only while the thread is
     * blocked there, and newJob is the wake-up flag set by newJob().
     */
    private Object waitJob = new Object();
    private boolean newJob = false;
    private boolean wait4Job = false;

    /**
     * Monitor for the reconnect wait in slaveRun. connected starts true, so the first pass skips
     * ping and goes straight to a job.
     */
    private Object waitConnect = new Object();
    private boolean connected = true;
    /** remember first connect error for showing */
    private boolean firstError = true;

    /**
     * Lock daemon taken from the dispatcher at creation; it releases each job's global lock.
     */
    private LockDaemon ld = null;

    // statistic
    /** Number of Function Calls run since last call of
     * SlaveHandler.getClearFcCount() */
    static private int fcsPer5Minutes = 0;

    /**
     * Job id to the JobRunner handed to the pool for it. All access synchronizes on the map
     * itself, and shutdown waits until it is empty.
     */
    private HashMap<Long, JobRunner> runningJobs =
            new HashMap<Long, JobRunner>();

    /**
     * Taken from the dispatcher at creation and fetched again on each restart.
     */
    private Executor threadPool;

    /**
     * Nothing happens in stopIt; stopping works through the shutdown flag and the thread interrupt
     * in shutdown().
     */
    private ManagedRunnableImpl thread = new ManagedRunnableImpl() {
        @Override
        public void doRun() {
            log.info("SlaveHandler " + slave.getName() + " start");
            // Set before slaveRun so the polling loop in restart can return.
            started = true;
            try {
                slaveRun();
            } finally {
                log.info("SlaveHandler " + slave.getName() + " end");
            }
        }

        @Override
        public void stopIt() {
        }
    };

    protected SlaveHandler() {
        super("SLAVE");
    }

    /**
     * Marks the slave unreachable, so the next loop pass pings before taking a job. Only the first
     * error after a reset reaches the Logbook; restart, newConnect and a successful ping reset it.
     */
    protected void logError(String msg) {
        connected = false;
        if (firstError) {
            firstError = false;
            Logbook.getLogbook().error(getSlave().getName() + ": " + msg);
        }
    }

    @Override
    public int compareTo(SlaveHandler sh) {
        return slave.compareTo(sh.slave);
    }

    /**
     * Picks the subclass by connection type and returns null for any type other than LOGPROT or
     * BUILTIN. It then wires in the slave, queue, dispatcher, thread pool and lock daemon. The
     * thread is not started, and shutdown stays true, so restart must follow.
     */
    static public SlaveHandler createSlaveHandler(CtrlSlave slave,
            RunQueue queue, CtrlDispAppl dispatcher) {
        SlaveHandler sh;
        switch (slave.getConnectionType()) {
        case LOGPROT:
            sh = new LogprotSlaveHandler();
            break;
        case BUILTIN:
            sh = new BuiltinSlaveHandler();
            break;
        default:
            return null;
        }
        sh.slave = slave;
        sh.queue = queue;
        sh.setDispatcher(dispatcher);
        sh.threadPool = dispatcher.getThreadPool();
        sh.ld = dispatcher.getLockDaemon();
        return sh;
    }

    /**
     * Synchronized so two callers cannot start the thread twice. It throws unless the handler is
     * shut down, then resets the flags, starts the thread and polls every 100 ms, logging a
     * warning each time, until doRun has set started.
     */
    public synchronized void restart(RunQueue queue) throws Exception {
        if (!shutdown)
            throw new Exception("Slavehandler ist not down");
        this.queue = queue;
        threadPool = dispatcher.getThreadPool();
        shutdown = false;
        down = false;
        firstError = true;
        thread.start();
        while (!started) {
            log.warn("not started, sleeping");
            Thread.sleep(100);
        }
    }

    // all implemented by child classes

    abstract protected void runJob(CtrlFunctionCall job, Connection con)
        throws RunJobException;
    abstract public SlaveHandler.FcStat checkFc(CtrlFunctionCall job);
    abstract public SlaveHandler.FcStat killFc(CtrlFunctionCall job);

    abstract public int[] rmFiles(String[] files);
    /** test if the Slave is accessible */
    abstract public boolean ping();

    /**
     * Throws CfgException unless a subclass overrides it.
     */
    protected void execBuiltin(JslBuiltin builtin) throws CfgException {
        throw new CfgException("not implemented");
    }

    /**
     * Throws IOException unless a subclass overrides it.
     */
    public File getRemoteFile(String filename) throws Exception {
        throw new IOException("not implemented");
    }

    /**
     * Name of the managed thread, which slaveRun sets from the slave's name.
     */
    public String getName() {
        return thread.getName();
    }

    public void setName(String name) {
        thread.setName(name);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns only "<slave> down" while down. Otherwise the id is padded to three digits (id 7
     * gives "007)"), and the slave text's line breaks are indented by five spaces to line up. A
     * negative slave size shows as "Info not available!". An idle wait for jobs is reported ahead
     * of the connection state.
     */
    @Override
    public String getStatus() {
        if (down) return slave.getName() + " down";
        int rj = -1;
        rj = slave.size();
        return String.format("%03d) %s\n     running FCs: %s, Status: %s",
                getId(), slave.toString().replace("\n", "\n     "),
                rj>=0? rj: "Info not available!",
                wait4Job?
                    "No jobs waiting.":
                    connected?
                        "Slave is running.":
                        "Slave is NOT connected.");
    }

    /**
     * Sets shutdown before taking waitJob and interrupting. The thread is then either already
     * waiting, and the interrupt wakes it, or it has not yet checked the wait condition and will
     * see shutdown there.
     */
    public void shutdown() {
        shutdown = true;
        started = false;

        synchronized (waitJob) {
            thread.interrupt();
        }
        // Waits in 1 s steps until slaveRun sets down, so a missed notifyAll costs at most a
        // second.
        synchronized (downSync) {
            while (!down) {
                try {
                    downSync.wait(1000);
                } catch (InterruptedException e) {}
            }
        }

        // Then polls every second, with no upper limit, until every JobRunner has left
        // runningJobs. After 60 s each poll logs the count and the name of each waiting runner.
        long startTime = System.currentTimeMillis();
        while (runningJobs.size() > 0) {
          synchronized (runningJobs) {
            if (System.currentTimeMillis() - startTime > 60000) {
              log.warn("Waiting for " + runningJobs.size() + " function calls");
              // dump all waiting calls
              try {
                Iterator<JobRunner> it = runningJobs.values().iterator();
                while (it.hasNext()) {
                  JobRunner jr = it.next();
                  log.warn("Waiting for " + jr.getName());
                }
              } catch (Exception xx) {
                log.error("Cannot dump running JobRunner!", xx);
              }
            }
          }
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {}
        }
        // Runs only after the last pool job has left the map.
        slave.removeAllJobLocks();
    }

    /**
     * Wakes the idle wait only when the thread is blocked in it. The flag lets the wait end even
     * if queue.getSize still reports 0. If the thread is not waiting, nothing happens, because the
     * wait loop checks the queue size before it blocks.
     */
    public void newJob() {
        synchronized (waitJob) {
            if (wait4Job) {
                newJob = true;
                waitJob.notify();
            }
        }
    }

    public void addActiveJob() {
        slave.addActiveJob();
    }

    /**
     * Marks the slave reachable, re-enables first-error logging and ends the 60 s reconnect wait
     * early.
     */
    public void newConnect() {
        synchronized (waitConnect) {
            connected = true;
            firstError = true;
            waitConnect.notify();
        }
    }

    /**
     * Ends the reconnect wait without changing connected, so the loop pings again at once.
     */
    public void rePing() {
        synchronized (waitConnect) {
            waitConnect.notify();
        }
        return;
    }

    /** looks for new Jobs when MaxJsDisp > RunJobs*/
    public void slaveRun() {
        // A failure to set the name is ignored; the handler still runs.
        try {
            setName("SlaveHandler " + slave.getName());
        } catch (Exception e) {}

        // retry until the id is set
        while (getId() == -1) {
            try {
                // Retries every 10 s until an id is assigned; getStatus prints this id.
                setId();
            } catch (Exception e) {
                log.error("set slave id", e);
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e1) {}
            }
        }

        /* without max_js_dispatch this thread stops, but leaves *shutdown*
        * untouched, so that a restart stays possible.
        */

        if (dispatcher.getEdiboss().getMaxJsDispatch() <= 0) {
            Logbook.getLogbook().warning(
                    "max_js_dispatch=" +
                    dispatcher.getEdiboss().getMaxJsDispatch() +
                    " slaveHandler " + slave.getName() + " exit");
            // down is set so a later shutdown() does not wait for a loop that never ran.
            down = true;
            return;
        }

        // Each pass checks the health status, makes sure the slave is reachable and then handles
        // at most one job.
        while (!shutdown) {
            if (log.isTraceEnabled()) {
                log.trace("SlaveHandler:slaveRun[slave=" + slave.getName() + "]");
            }
            // Should we proceed to process the job?
            if (!dispatcher.getHealthStatus().proceed(true)) {
                if (log.isTraceEnabled()) {
                    log.trace("SlaveHandler:slaveRun[slave=" + slave.getName()
                            + "]: stopped processing. "
                            + "Waiting to recover from recoverable error.");
                }
                // While the health status refuses, the loop sleeps 10 s and starts over without
                // touching the slave, so shutdown is checked again after each sleep.
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ie) {}
                continue;
            }

            // Pings until the slave answers or shutdown is set. After each failed ping it waits up
            // to 60 s, and newConnect, rePing or the interrupt from shutdown can end that wait
            // early.
            while (!connected && !shutdown) {
                connected = ping();
                if (!connected && !shutdown) {
                    synchronized (waitConnect) {
                        try {
                            waitConnect.wait(60 * 1000);
                        } catch (InterruptedException e) {
                            if (log.isTraceEnabled()) {
                                log.trace("SlaveHandler:slaveRun[slave="
                                        + slave.getName()
                                        + "]: stopped processing. Waiting "
                                        + "to recover from recoverable error.");
                            }
                        }
                    }
                } else {
                   // A successful ping re-enables logging of the next connect error.
                   if (connected) firstError = true;
                }
            }
            // get next job to run on slave
            try {
                // A RecoverableRuntimeException is passed to the health status, which the next
                // pass asks through proceed before touching the slave.
                processNextJob();
            } catch (RecoverableRuntimeException rex) {
                // got a recoverable exception i.e. when lock was not possible
                log.error("SlaveHandler:slaveRun[slave="
                        + slave.getName() + "]", rex);
                dispatcher.getHealthStatus().signalRecoverableRuntimeException(rex);
            }

        } // while not shutdown

        // down is set before notifyAll so the waiting shutdown() sees it when it wakes.
        down = true;
        synchronized (downSync) {
            downSync.notifyAll();
        }
    }

    /**
       Process the next job from the queue.
     */
    private void processNextJob()
        throws RecoverableRuntimeException {

        // Reserves a slot on the slave, takes one job and handles one of three cases: a stale
        // CtrlJob, an empty queue, or a job for the pool. The finally block frees the slot unless
        // the job reached the pool or the slot was already freed.
        IExecutable job = null;
        /** determine if slave slot is locked */
        boolean haveSlot = false;
        String jobId = "no job";
        boolean jobSuccessfullyPassedToThreadPool = false;

        // A DBLockException is thrown before any slot is held. Any other LockException is only
        // logged, and with haveSlot false the method returns so slaveRun tries again on its next
        // pass.
        try {
            slave.addRunningJob();
            if (log.isTraceEnabled()) {
                log.trace("SlaveHandler:slaveRun[slave=" + slave.getName()
                        + "]: locked slave.");
            }
            haveSlot = true;
        } catch (DBLockException dbex) {
            log.error("Error slaveHandler, slave=" + slave.getName()
                      + ". Failed to lock SlaveHandler.", dbex);
            // DB down, this prevents a busy cycle
            throw new RecoverableRuntimeException("SlaveHandler:slaveRun["
                    + "slave=" + slave.getName() + "]: Failed to lock "
                    + "SlaveHandler.", dbex);
        } catch (LockException e) {
            log.error("get slave slot", e);
            Logbook.getLogbook().error("get slave slot: " + e);
        }

        if (haveSlot) {
            try {
                // get next job from the queue
                try {
                    // A DBLockException here is thrown as recoverable, and the finally frees the
                    // slot. Any other LockException leaves job null, so the empty-queue branch
                    // runs.
                    job = queue.getNext(this);
                    if (job != null) {
                        jobId = "" + job.getId();
                    }
                    if(log.isTraceEnabled()) {
                        log.trace("SlaveHandler:slaveRun[job=" + jobId
                                + ", slave=" + slave.getName()
                                + "]: Got next job.");
                    }
                } catch (DBLockException dbex) {
                    log.error("Error slaveHandler, slave=" + slave.getName()
                            + ". Failed to get next job.", dbex);
                    throw new RecoverableRuntimeException("SlaveHandler:"
                                                          + "slaveRun[slave="
                            + slave.getName() + "]: Failed to get next job.",
                            dbex);
                } catch (LockException e) {
                    log.error("get next job", e);
                    Logbook.getLogbook().error("get next job: " + e);
                }

                try {
                    // A CtrlJob the dispatcher no longer knows is not run; only its global lock is
                    // released, and the finally frees the slot.
                    if (job != null && job instanceof CtrlJob
                            && dispatcher.getJob(job.getId()) == null) {
                        // job no longer known to the dispatcher: only release its lock
                        try {
                            ld.globalUnLock(new LockJob(job.getId()));
                        } catch (LockException e) {
                            log.error("unlock job=" + jobId, e);
                            Logbook.getLogbook().error("unlock job: " + e);
                        }
                    } else if (job == null) {
                        // haveSlot is cleared first so the finally does not free the slot a second
                        // time.
                        haveSlot = false;
                        try {
                            if(log.isTraceEnabled()) {
                                log.trace("SlaveHandler:slaveRun[job=" + job
                                        + ", slave=" + slave.getName()
                                        + "]: unlocked slave.");
                            }
                            slave.delRunningJob();
                        } catch (LockException e) {
                            log.error("remove slave slot", e);
                            Logbook.getLogbook().error(
                                    "remove slave slot: " + e);
                        }
                        // sonst warte auf neuen job
                        synchronized (waitJob) {
                            // Waits until newJob() sets the flag, shutdown is set, or this
                            // handler's queue is not empty. The flag is cleared afterwards so each
                            // wake-up is used once.
                            while (!newJob && !shutdown
                                    && queue.getSize(this) == 0) {
                                wait4Job = true;
                                try {
                                    waitJob.wait();
                                } catch (InterruptedException e) {
                                } finally {
                                    wait4Job = false;
                                }
                            }
                            newJob = false;
                        }
                    } else {
                        /*
                         * Start running the executable job on the thread pool
                         */
                        try {
                            // The runner is put in the map before execute, so the entry already
                            // exists when the pool can start it, and shutdown counts it.
                            JobRunner jr = new JobRunner(this, job);
                            synchronized (runningJobs) {
                                runningJobs.put(job.getId(), jr);
                            }
                            threadPool.execute(jr);
                            // Set right after execute so the catch and finally below know the pool
                            // now owns the job.
                            jobSuccessfullyPassedToThreadPool = true;
                            // We did get the Runnable JobRunner into the thread pool,
                            // so the lock on the job can now safely be released...
                            ld.globalUnLock(new LockJob(job.getId()));
                            if(log.isTraceEnabled()) {
                                log.trace("SlaveHandler:slaveRun[job=" + job
                                        + ", slave=" + slave.getName()
                                        + "]: unlocked job.");
                                log.trace("SlaveHandler:slaveRun[job=" + job
                                        + ", slave=" + slave.getName()
                                        + "]: Job added to the threadPool.");
                                log.trace("Started running job ID: "
                                        + job.getId() + " by " + jr);
                            }
                        } catch (Throwable e) {
                            // the job could not be started: release it and dispatch it again,
                            // unless it was handed to the thread pool already
                            log.error("Error starting new JobRunner", e);
                            Logbook.getLogbook().error("Cannot execute: " + e);
                            try {
                                ld.globalUnLock(new LockJob(job.getId()));
                            } catch (LockException le) {
                                log.error("unlock job", le);
                                Logbook.getLogbook().error("unlock job: " + le);
                            }
                            // When the failure came after execute, such as the unlock throwing,
                            // the job stays with the pool and is not dispatched again. Otherwise
                            // its map entry goes (unless it is marked running) and the dispatcher
                            // places it again.
                            if (!jobSuccessfullyPassedToThreadPool) {
                                delQueuedJob(job.getId());
                                dispatcher.dispatch(job);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Only logged; the finally still decides whether the slot is freed.
                    Logbook.getLogbook().warning(
                        "slave " + getName() + " interrupted, shutdown?");
                }
            } finally {
                // A job was not successfully added to the threadpool for execution, delete the job lock from the slave.
                if(!jobSuccessfullyPassedToThreadPool && haveSlot) {
                    try {
                        if(log.isTraceEnabled()) {
                            log.trace("SlaveHandler:slaveRun[job=" + jobId
                                    + ", slave=" + slave.getName()
                                    + "]: unlocked slave.");
                        }
                        // Every exception is caught so freeing the slot cannot replace an
                        // exception already on its way out.
                        slave.delRunningJob();
                    } catch (Exception le) {
                        log.error("", le);
                        Logbook.getLogbook().error("remove: " + le);
                    }
                }
            }
        }
    }

    public CtrlSlave getSlave() {
        return slave;
    }

    protected RunQueue getQueue() {
        return queue;
    }

    protected Ediboss getEdiboss() {
        return dispatcher.getEdiboss();
    }

    /**
     * Asks the dispatcher on each call instead of using the ld field fixed at creation.
     */
    protected LockDaemon getLockDaemon() {
        return dispatcher.getLockDaemon();
    }

    protected CtrlDispAppl getDispatcher() {
        return dispatcher;
    }

    protected Connection getConnection()
        throws SQLException {
        return dispatcher.getConnection();
    }

    /**
     * Read and reset under one class lock, so no increment is lost in between. After 12 calls of
     * incFcCount this returns 12, and the next call returns 0 if none followed.
     */
    static public int getClearFcCount() {
        int cnt;
        synchronized (SlaveHandler.class) {
            cnt = fcsPer5Minutes;
            fcsPer5Minutes = 0;
        }
        return cnt;
    }

    static public void incFcCount() {
        synchronized (SlaveHandler.class) {
            ++fcsPer5Minutes;
        }
    }

    /**
     * True only if the map holds this exact runner object, so an older runner whose id now maps to
     * a newer runner gets false.
     */
    public boolean runningJobsContains(long jobid, JobRunner jr) {
        synchronized (runningJobs) {
            JobRunner cjr = runningJobs.get(jobid);
            if (cjr != null && (cjr == jr))
                return true;
            else
                return false;
        }
    }

    /**
     * Removes the entry only while its runner is not marked running; a running entry stays in the
     * map, and shutdown keeps waiting for it.
     */
    public void delQueuedJob(long jobid) {
      synchronized (runningJobs) {
        JobRunner cjr = runningJobs.get(jobid);
        if (cjr != null) {
          if (! cjr.isRunning)
            runningJobs.remove(jobid);
        }
      }
    }

    /**
     * The identity check keeps a runner from removing a newer runner stored under the same id.
     */
    public void delQueuedJob(long jobid, JobRunner jr) {
      synchronized (runningJobs) {
        JobRunner cjr = runningJobs.get(jobid);
        if (cjr != null && (cjr == jr)) {
          runningJobs.remove(jobid);
        }
      }
    }

    // new handler for the modified slave, sharing queue and dispatcher

    public SlaveHandler modifySlaveHandler(CtrlSlave slave) {
        // Builds a new handler for the given slave through the factory, sharing this handler's
        // queue and dispatcher. It is not started, this handler is left unchanged, and the result
        // is null for a connection type the factory does not handle.
        return createSlaveHandler(slave, queue, dispatcher);
    }

}
