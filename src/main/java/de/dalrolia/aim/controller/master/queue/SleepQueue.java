/*
 * Holds jobs whose next exec time is still in the future. runJob passes due jobs straight to the
 * wrapped JobQueue; otherwise it marks an IJob as delayed and registers a SleepJob whose wait date
 * is that exec time. When exec is called for such an entry, an IJob is handed to a SleepThread on
 * the dispatcher's thread pool, which clears the delayed flag and passes the job to the wrapped
 * queue. execThreads maps each job to its pending thread so remove can take it back from the pool
 * or wait for it; each access to that map is synchronized on it.
 */
package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.aim.controller.master.CtrlJobStep;
import de.dalrolia.aim.controller.master.IExecutable;
import de.dalrolia.aim.controller.master.IJob;
import de.dalrolia.aim.controller.master.IJobStep;
import de.dalrolia.aim.controller.master.WorkerThread;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the queue for jobs with next exec date > now.<br/>
 * Every job will be executed with an own thread prior to insertion into run queue.
 * 
 * 
 */
public class SleepQueue extends WaitQueue implements JobQueue {
	/**
	 * The wait date is the job's next exec time in milliseconds.
	 */
	private class SleepJob extends IWait {

		/**
		 * @param job
		 */
		public SleepJob(IExecutable job) {
			super(job);
		}

		/**
		 * @see IWait#getWaitDate()
		 */
		@Override
		public long getWaitDate() {
			return ((IExecutable) getJob()).getNextExecTime();
		}

	}

	private class SleepThread extends WorkerThread {

		private IJob ijob;

		public SleepThread(IJob ijob) {
			// Runs one step above the lowest thread priority.
			super(Thread.MIN_PRIORITY + 1);
			this.ijob = ijob;
		}

		/**
		 * 
		 * @see de.dalrolia.aim.controller.master.WorkerThread#doRun()
		 */
		@Override
		public void doRun() {
			try {
				setDelayed(ijob, false);
				queue.runJob(ijob);
			} finally {
				// Always drops its own execThreads entry, even if runJob throws.
				synchronized (execThreads) {
					if (execThreads.remove(ijob) == null) {
						log.warn("can not remove exec thread for job " + ijob.getId());
					}
				}
			}
		}

	}

	private Log log = LogFactory.getLog("master.queue.Sleep");
	private JobQueue queue;
	private CtrlDispAppl dispatcher;
	/**
	 * Holds a job only between exec scheduling its thread and that thread finishing.
	 */
	private Map<IJob, WorkerThread> execThreads = new Hashtable<IJob, WorkerThread>();

	/**
	 * Constructor
	 * 
	 * @param dispatcher
	 */
	public SleepQueue(JobQueue queue, CtrlDispAppl dispatcher) {
		if (getLog().isTraceEnabled()) {
			getLog().debug("created, JobQueue: " + queue);
		} else if (getLog().isDebugEnabled()) {
			getLog().debug("created");
		}
		try {
			setName("SleepQueue");
		} catch (Exception e) {
			//ignore
		}
		this.queue = queue;
		this.dispatcher = dispatcher;
		// start() is called only after queue and dispatcher are set, since exec uses both.
		start();
	}

	/**
	 * @see de.dalrolia.aim.controller.master.queue.JobQueue#runJob(de.dalrolia.aim.controller.master.IExecutable)
	 */
	@Override
	public void runJob(IExecutable job) {
		long delay;

		if (getLog().isTraceEnabled()) {
			getLog().trace("start job:" + job);
		} else if (getLog().isDebugEnabled()) {
			getLog().debug("start: job name/ID: " + job.getName() + "/" + job.getId());
		}
		// Example: a job due 10,000 ms from now gives delay 10000; a job due in the past gives a
		// negative delay and is run at once.
		delay = job.getNextExecTime() - System.currentTimeMillis();
		// job schould be runned
		if (delay <= 0) {
			if (getLog().isDebugEnabled()) {
				getLog().debug("not sleeping, runqueue");
			}
			queue.runJob(job);
			if (getLog().isDebugEnabled()) {
				getLog().debug("end");
			}
			if (job instanceof IJob) {
				setDelayed((IJob) job, false);
			}
			return;
		}

		// sleep the job
		if (job instanceof IJob) {
			setDelayed((IJob) job, true);
		}
		newWaitJob(new SleepJob(job));
		// Job shrink
		if (job instanceof IJob) {
			// Whole seconds are compared, so with a hold time of 5 a delay of 10000 ms (10)
			// shrinks the job but 5999 ms (5) does not.
			if (delay / 1000L > dispatcher.getEdiboss().getTimeHoldJobRam()) {
				((IJob) job).shrink();
			}
		}
		if (getLog().isDebugEnabled()) {
			getLog().debug("end true");
		}
	}

	/**
	 * Reads bit 0x40 of the current step's status, so the step must not be null, and does nothing
	 * if the flag already matches. The new flag is written and committed through a database
	 * connection; on an SQLException only the in-memory flag is set. Either way the dispatcher is
	 * sent an update afterwards, and errors on close are ignored.
	 */
	private void setDelayed(IJob job, boolean delayed) {
		IJobStep js = (IJobStep) job.getCurrentStep();
		// status bit 0x40 marks a delayed step
		boolean isDelayed = (js.getStatus() & 0x40) == 0x40;
		if (isDelayed == delayed) {
			return;
		}
		Connection con = null;
		try {
			con = dispatcher.getConnection();
			((CtrlJobStep) js).setDelayed(con, delayed);
			con.commit();
		} catch (SQLException e) {
			getLog().warn("can not update jobstep status", e);
			js.setDelayed(delayed);
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
		}
		dispatcher.sendUpdateJob(job);
	}

	/**
	 * Removes the waiting entry by job ID, then handles a pending thread. If the thread is still
	 * in the pool's queue it is pulled out and run on the caller's thread, so the job still
	 * reaches the wrapped queue. If it is not in the queue it is already running or done, and the
	 * caller polls isReady every 100 ms. Without a thread, the delayed flag is cleared only when
	 * kill is false.
	 */
	public void remove(IJob job, boolean kill) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("start job: " + job);
		} else if (getLog().isDebugEnabled()) {
			getLog().debug("start job name/ID: " + job.getName() + "/" + job.getId());
		}
		if (remove(job.getId()) != null) {
			getLog().debug("job " + job.getId() + " removed");
		}
		// check for a job running in a thread
		WorkerThread thread = null;
		boolean wait = false;
		synchronized (execThreads) {
			thread = execThreads.get(job);
			if (thread != null) {
				getLog().info("job " + job.getId() + " has thread");
				Queue queue = dispatcher.getThreadPool().getQueue();
				if (!queue.remove(thread)) {
					wait = true;
				}
			}
		}
		if (wait) {
			while (!thread.isReady()) {
				try {
					sleep(100);
				} catch (InterruptedException ie) {
				}
			}
		} else if (thread != null) {
			thread.run();
		} else if (!kill) {
			// the job has no thread, so clear its delayed flag here
			setDelayed(job, false);
			synchronized (execThreads) {
				execThreads.remove(job);
			}
		} else {
			synchronized (execThreads) {
				execThreads.remove(job);
			}
		}
		if (getLog().isDebugEnabled()) {
			getLog().debug("end");
		}
	}

	/**
	 * @see de.dalrolia.aim.controller.master.queue.WaitQueue#exec(IWait)
	 */
	@Override
	public boolean exec(IWait job) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("start job: " + job);
		} else if (getLog().isDebugEnabled()) {
			getLog().debug("start job ID: " + job.getId());
		}
		if (((SleepJob) job).getJob() instanceof IJob) {
			IJob ijob = (IJob) ((SleepJob) job).getJob();
			SleepThread thread = new SleepThread(ijob);
			synchronized (execThreads) {
				// Checking under the execThreads lock means a concurrent remove either finds the
				// thread registered or has already removed the entry, and in that case the thread
				// is killed without running.
				if (contains(job.getId())) {
					execThreads.put(ijob, thread);
					dispatcher.getThreadPool().execute(thread);
				} else {
					getLog().warn("exec thread for job " + job.getId() + " was removed");
					thread.kill();
				}
			}
		} else {
			// Executables that are not IJob are passed to the wrapped queue on the calling thread
			// without a delayed flag. The method returns true in every case.
			queue.runJob((IExecutable) job.getJob());
		}
		return true;
	}

	/**
	 * @see de.dalrolia.aim.controller.master.queue.WaitQueue#getLog()
	 */
	@Override
	protected Log getLog() {
		return log;
	}
}
