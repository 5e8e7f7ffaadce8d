/*
 * Keeps runnable jobs in two maps: each job to the slave handlers it names, and each slave handler
 * to a sorted set of jobs waiting for it. runJob files a job under every one of its slaves and
 * calls newJob on each handler. getNext, called per slave, walks that slave's set in order and
 * takes the first job for which the lock daemon grants both a sync lock and a job lock. It then
 * calls remove, which drops the job from every slave's set and from the job map, and only after
 * that releases the sync lock. Code that reads or changes a slave's set synchronizes on its
 * handler, and code that walks all of a job's slaves also holds the job's monitor. After shutdown
 * both maps are empty, and runJob and getNext hand out or add nothing more.
 */
package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.aim.controller.master.IExecutable;
import de.dalrolia.aim.controller.master.IJob;
import de.dalrolia.aim.controller.master.IJobStep;
import de.dalrolia.aim.controller.master.LockJob;
import de.dalrolia.aim.controller.master.SlaveHandler;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.lockDaemon.LockDaemon;
import de.dalrolia.lockDaemon.LockException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queue for runable jobs
 * 
 * 
 */
public class RunQueue implements JobQueue {
	/**
	 * Static, so all instances share it; code reaches it both directly and through getLog.
	 */
	private static Log log = LogFactory.getLog("master.queue.Run");
	/**
	 * Filled from job.getSlaves() in runJob and emptied by remove; a second put for a job already
	 * present is treated as a configuration error.
	 */
	private Map<IExecutable, List<SlaveHandler>> jobSlavelist = new Hashtable<IExecutable, List<SlaveHandler>>();
	/**
	 * Sets are TreeSets, so jobs are ordered by the natural ordering of IExecutable; a slave's set
	 * is created on its first job in runJob and is only discarded by shutdown.
	 */
	private Hashtable<SlaveHandler, SortedSet<IExecutable>> slaveJoblist = new Hashtable<SlaveHandler, SortedSet<IExecutable>>();
	/**
	 * Set once and never reset; runJob and getNext read it while holding the handler's monitor.
	 */
	private boolean shutdown = false;
	private LockDaemon ld;
	private CtrlDispAppl dispatcher;

	/**
	 * @param dispatcher
	 */
	public RunQueue(LockDaemon ld, CtrlDispAppl dispatcher) {
		getLog().debug("created");
		this.ld = ld;
		this.dispatcher = dispatcher;
	}

	/**
	 * Each given handler's set is cleared under that handler's monitor, so a getNext already
	 * inside it finishes before the clear; the maps are emptied afterwards.
	 */
	public void shutdown(Set<SlaveHandler> shl) {
		shutdown = true;
		getLog().debug("start:");
		Iterator<SlaveHandler> it = shl.iterator();
		while (it.hasNext()) {
			SlaveHandler sh = it.next();
			synchronized (sh) {
				SortedSet<IExecutable> jobs = slaveJoblist.get(sh);
				if (jobs != null) {
					jobs.clear();
				}
			}
		}
		jobSlavelist.clear();
		slaveJoblist.clear();
		getLog().debug("end:");
	}

	/**
	 * Returns false when the job has no current step or is not in jobSlavelist; otherwise true if
	 * it was in at least one slave's set. Unlike remove, it keeps the jobSlavelist entry so addJob
	 * can queue the job again.
	 */
	public boolean removeJob(IJob job) {
		IJobStep js;
		js = (IJobStep) job.getCurrentStep();
		if (js == null) {
			return false;
		}
		List<SlaveHandler> shl = jobSlavelist.get(job);
		if (shl == null || shl.size() < 1) {
			return false;
		}
		boolean remove = false;
		synchronized (job) {
			Iterator<SlaveHandler> it = shl.iterator();
			while (it.hasNext()) {
				SlaveHandler sh = it.next();
				synchronized (sh) {
					SortedSet<IExecutable> jobs = slaveJoblist.get(sh);
					if (jobs != null && jobs.size() > 0) {
						// The call comes before "|| remove" so the job is taken out of every
						// slave's set, not only up to the first hit.
						remove = jobs.remove(job) || remove;
					}
				}
			}
			return remove;
		}
	}

	/**
	 * Puts a job back into the sets of the slaves it is still mapped to, which requires a
	 * jobSlavelist entry as removeJob leaves one; slaves without a set are skipped, and handlers
	 * get no newJob call.
	 */
	public void addJob(IJob job) {
		IJobStep js;
		js = (IJobStep) job.getCurrentStep();
		if (js == null) {
			return;
		}
		List<SlaveHandler> shl = jobSlavelist.get(job);
		if (shl == null || shl.size() < 1) {
			return;
		}
		synchronized (job) {
			Iterator<SlaveHandler> it = shl.iterator();
			while (it.hasNext()) {
				SlaveHandler sh = it.next();
				synchronized (sh) {
					SortedSet<IExecutable> jobs = slaveJoblist.get(sh);
					if (jobs != null) {
						jobs.add(job);
					}
				}
			}
		}
		return;
	}

	public int getSize(SlaveHandler sh) {
		synchronized (sh) {
			SortedSet<IExecutable> jobs = slaveJoblist.get(sh);
			if (jobs == null) {
				return 0;
			}
			return jobs.size();
		}
	}

	/**
	 * @see de.dalrolia.aim.controller.master.queue.JobQueue#runJob(de.dalrolia.aim.controller.master.IExecutable)
	 */
	@Override
	public void runJob(IExecutable job) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("start: job: " + job);
		} else if (getLog().isDebugEnabled()) {
			getLog().debug("start: ID: " + job.getId());
		}
		// If the slave list cannot be read, the dispatcher stops the job with that exception and
		// nothing is queued.
		List<SlaveHandler> fh = null;
		try {
			fh = job.getSlaves();
		} catch (CfgException e) {
			dispatcher.stopJob(job, e);
			return;
		}
		// A null or empty slave list falls through to the final stopJob with "no functionhandler
		// defined".
		if (fh != null && fh.size() >= 1) {
			// put returns the previous mapping, so a non-null result means the job was already
			// queued; the new list has still replaced the old one when stopJob is called.
			if (jobSlavelist.put(job, fh) != null) {
				dispatcher.stopJob(job, new CfgException("Job " + job.getId() + " is already in jobSlavelist!!!"));
				return;
			} else {
				synchronized (job) {
					Iterator<SlaveHandler> it = fh.iterator();
					while (it.hasNext()) {
						SlaveHandler sh = it.next();
						// A null slave name is only logged with a stack dump; the job is still
						// queued for that slave.
						if (sh.getSlave().getName() == null) {
							log.error("slave name for job " + job.getId() + " is null");
							Thread.currentThread();
							Thread.dumpStack();
						}
						synchronized (sh) {
							// Checked under the handler's monitor so it cannot race with shutdown
							// clearing this slave; remaining slaves get neither the job nor a
							// newJob call.
							if (shutdown) {
								if (getLog().isDebugEnabled()) {
									getLog().debug("runJob ends because of shutdown: " + true);
								}
								return;
							}
							SortedSet<IExecutable> joblist;
							// Locking the table makes the get-then-put of a new set one step for
							// any other code that locks the table.
							synchronized (slaveJoblist) {
								joblist = slaveJoblist.get(sh);
								if (joblist == null) {
									joblist = new TreeSet<IExecutable>();
									if (slaveJoblist.put(sh, joblist) != null) {
										getLog().error("Create new TreeSet for slave " + sh.getSlave().getName() + ", but already exists");
									} else {
										getLog().info("Create new TreeSet for slave " + sh.getSlave().getName());
									}
								}
							}
							if (!joblist.add(job)) {
								getLog().error("Job " + job.getId() + " is already in List for " + sh.getSlave().getName());
							}
						}
						if (getLog().isDebugEnabled()) {
							getLog().debug("newJob for " + sh.getName());
						}
						// Called after the handler's monitor is released, once per slave that got
						// the job.
						sh.newJob();
					}
				}
				if (getLog().isDebugEnabled()) {
					getLog().debug("end: true");
				}
				return;
			}
		}
		if (getLog().isDebugEnabled()) {
			getLog().debug("end: " + job.getId());
		}
		dispatcher.stopJob(job, new CfgException("no functionhandler defined"));
	}

	/**
	 * Returns null when the slave has no set, after shutdown, or when no job can be locked. Jobs
	 * are tried in set order; for each, a SyncJob lock is asked for first and, only if granted, a
	 * LockJob lock for the job ID. The first job that gets both is chosen and keeps its LockJob
	 * lock. Every job not chosen has its SyncJob released in the finally block, even if the lock
	 * call threw, in which case the exception propagates after the release.
	 */
	public IExecutable getNext(SlaveHandler sh) throws LockException {
		long tStart, tGetJobTemp, tGetRemoveTemp, tGetSyncTemp;
		if (getLog().isTraceEnabled()) {
			getLog().trace("RunQueue:getNext[slave=" + sh.getSlave().getName() + "]");
		}
		Set<IExecutable> joblist = slaveJoblist.get(sh);
		if (joblist == null) {
			if (getLog().isDebugEnabled()) {
				getLog().debug("No joblist for SlaveHandler " + sh.getName());
			}
			return null;
		}
		IExecutable nextJob = null;
		tStart = System.currentTimeMillis();
		boolean syncLockAquired = false;
		if (getLog().isTraceEnabled()) {
			getLog().trace("RunQueue:getNext[slave=" + sh.getSlave().getName() + "]: Wait to enter synchronized (sh)");
		}
		synchronized (sh) {
			try {
				if (getLog().isTraceEnabled()) {
					getLog().trace("RunQueue:getNext[slave=" + sh.getSlave().getName() + "]: Entered synchronized (sh)");
				}
				if (shutdown)
					return null;
				tGetSyncTemp = System.currentTimeMillis();
				// Adds the milliseconds spent waiting for the handler's monitor; for example,
				// entering after 5 ms adds 5 to tGetSync.
				tGetSync = tGetSync + (tGetSyncTemp - tStart);
				if (getLog().isTraceEnabled()) {
					getLog().trace("RunQueue:getNext[slave=" + sh.getSlave().getName() + "]: joblist.size=" + joblist.size());
				}
				Iterator<IExecutable> itJoblist = joblist.iterator();
				// The loop ends as soon as a job is chosen.
				while (itJoblist.hasNext() && nextJob == null) {
					IExecutable job = itJoblist.next();
					try {
						syncLockAquired = ld.globalLock(new SyncJob(job));
						if (syncLockAquired) {
							if (getLog().isTraceEnabled()) {
								getLog().trace(
										"RunQueue:getNext[job=" + job.getId() + ", slave=" + sh.getSlave().getName() + "]: sync locked job.");
							}
							if (ld.globalLock(new LockJob(job.getId(), false))) {
								nextJob = job;
							}
						}
					} finally {
						if (nextJob == null) {
							try {
								if (getLog().isTraceEnabled()) {
									getLog().trace(
											"RunQueue:getNext[job=" + job.getId() + ", slave=" + sh.getSlave().getName() + ", syncLockAquired="
													+ syncLockAquired + "]: sync unlocked job.");
								}
								ld.globalUnLock(new SyncJob(job));
							} catch (LockException le) {
								getLog().error(
										"RunQueue:getNext[job=" + job.getId() + ", slave=" + sh.getSlave().getName() + ", syncLockAquired="
												+ syncLockAquired + "]: Failed to sync unlock job.", le);
							}
						}
					}
				}
			} finally {
				if (getLog().isTraceEnabled()) {
					getLog().trace("RunQueue:getNext[slave=" + sh.getSlave().getName() + "]: Exit synchronized (sh)");
				}
			}
		}
		tGetJobTemp = System.currentTimeMillis();
		tGetJob = tGetJob + (tGetJobTemp - tGetSyncTemp);
		if (nextJob != null) {
			// Runs outside the handler's monitor; remove takes the job and handler monitors
			// itself. The chosen job's SyncJob lock is held until it is gone from every slave's
			// set.
			remove(nextJob);
			try {
				if (getLog().isTraceEnabled()) {
					getLog().trace(
							"RunQueue:getNext[job=" + nextJob.getId() + ", slave=" + sh.getSlave().getName() + ", syncLockAquired="
									+ syncLockAquired + "]: sync unlocked job.");
				}
				ld.globalUnLock(new SyncJob(nextJob));
			} catch (LockException le) {
				getLog().error(
						"RunQueue:getNext[job=" + nextJob.getId() + ", slave=" + sh.getSlave().getName() + ", syncLockAquired=" + syncLockAquired
								+ "]: Failed to sync unlock job.", le);
			}
		}
		tGetRemoveTemp = System.currentTimeMillis();
		tGetRemove = tGetRemove + (tGetRemoveTemp - tGetJobTemp);
		return nextJob;
	}

	/**
	 * Running millisecond totals over all getNext calls, written only by getNext.
	 */
	private long tGetJob = 0;
	private long tGetRemove = 0;
	private long tGetSync = 0;

	/**
	 * First removes the job from each slave's set listed in jobSlavelist, logging when a set or
	 * the job is missing, then drops the map entry. The delQueuedJob calls use a fresh getSlaves
	 * list and run even when the job was not in jobSlavelist.
	 */
	public void remove(IExecutable job) {
		List<SlaveHandler> fh;
		List<SlaveHandler> jsh;

		if (getLog().isTraceEnabled()) {
			getLog().trace("start job: " + job);
		} else if (getLog().isDebugEnabled()) {
			getLog().debug("start ID: " + job.getId());
		}
		fh = jobSlavelist.get(job);
		if (fh != null) {
			synchronized (job) {
				Iterator<SlaveHandler> itHandler = fh.iterator();
				while (itHandler.hasNext()) {
					SlaveHandler sh = itHandler.next();
					synchronized (sh) {
						SortedSet<IExecutable> lex = slaveJoblist.get(sh);
						if (lex != null) {
							if (!lex.remove(job)) {
								getLog().error("Cannot remove Job " + job.getId() + " from " + sh.getName() + ", job not found in slaveJobList");
							}
						} else {
							getLog().error("Cannot remove Job " + job.getId() + " from " + sh.getName() + ", no slaveJobList");
						}
					}
				}
			}
			if (jobSlavelist.remove(job) == null) {
				getLog().error("RunQueue.remove: Cannot remove job " + job.getId() + " from jobSlavelist");
			}
		}
		jsh = null;
		try {
			jsh = job.getSlaves();
		} catch (CfgException e) {
			// A configuration error here stops the job through the dispatcher and skips the
			// delQueuedJob calls.
			dispatcher.stopJob(job, e);
			jsh = null;
		}
		if (jsh != null) {
			Iterator<SlaveHandler> it = jsh.iterator();
			while (it.hasNext()) {
				SlaveHandler sh = it.next();
				sh.delQueuedJob(job.getId());
			}
		}
		getLog().debug("end: ");
	}

	/**
	 * @see de.dalrolia.aim.controller.master.queue.JobQueue#getStatus()
	 */
	@Override
	public String getStatus() {
		return getStatus(false);
	}

	/**
	 * @see de.dalrolia.aim.controller.master.queue.JobQueue#getStatus(boolean)
	 */
	@Override
	public String getStatus(boolean verbose) {
		Iterator<IExecutable> jobs = null;
		IExecutable job = null;
		StringBuffer buf = new StringBuffer();
		try {
			buf.append("Jobs: ");
			buf.append(jobSlavelist.size());
			Enumeration<SlaveHandler> sh = slaveJoblist.keys();
			while (sh.hasMoreElements()) {
				SlaveHandler slave = sh.nextElement();
				synchronized (slave) {
					buf.append("\n    Slave name: ");
					buf.append(slave.getSlave().getName());
					buf.append(", size: ");
					buf.append((slaveJoblist.get(slave)).size());
					buf.append(" jobs");
					if (verbose) {
						if ((slaveJoblist.get(slave)).size() != 0) {
							buf.append(String.format("\n    %10s | %32s | %32s | %4s", "Job ID", "Job name", "Step name", "Prio"));
							// The precision in each specifier cuts the long dash strings to the
							// column widths, which draws the separator line.
							buf.append(String.format("\n----%10.10s-+-%32.32s-+-%32.32s-+-%4.4s", "--------------------------------",
									"--------------------------------", "--------------------------------", "--------------------------------"));
							jobs = (slaveJoblist.get(slave)).iterator();
							while (jobs.hasNext()) {
								job = jobs.next();
								buf.append(String.format("\n    %10s | %32s | %32s | %4s", job.getId(), job.getName(), job.getCurrentStepName(),
										job.getPrio()));
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			// Any error is logged at info, and whatever was built so far is returned.
			log.info("getStatus", e);
		}
		return buf.toString();
	}

	public Log getLog() {
		return log;
	}
}
