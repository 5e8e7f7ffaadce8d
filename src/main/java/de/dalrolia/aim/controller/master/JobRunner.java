package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.lib.message.MessageEncodingException;
import de.dalrolia.lockDaemon.DBLockException;
import de.dalrolia.lockDaemon.LockDaemon;
import de.dalrolia.lockDaemon.LockException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Führt einen Job in einem separaten Thread aus, wobei zunächst sichergestellt wird,
 * dass kein anderer Thread den Job ausführt.
 */
class JobRunner extends WorkerThread {
	private static Log log = LogFactory.getLog("master.SlaveHandler");
	/**
	 * At most 25 calls per second: minTime is 1000 / 25 = 40 ms, the smallest gap between two job
	 * starts that doRun enforces in single-thread mode.
	 */
	private static final int maxCalls = 25; // Max. Anzahl der Calls, die nahe
											// aufeinander folgen
	private static final long minTime = 1000 / maxCalls; // Zeit eines Calls in
															// ms
	private static long lastCall = 0; // Zeit des letzten Calls in ms

	private IExecutable executable;
	private SlaveHandler sh;
	private LockDaemon ld;
	private String myName;
	protected boolean isRunning = false;

	/**
	 * Instanziert einen neuen JobRunner.
	 * 
	 * @param sh
	 *            Der SlaveHandler.
	 * @param job
	 *            Der auszuführende Job.
	 */
	public JobRunner(SlaveHandler sh, IExecutable job) {
		super(1);
		executable = job;
		this.sh = sh;
		ld = sh.getLockDaemon();
		// The thread name and toString use the step name current at construction, so they do not
		// follow later step changes.
		myName = job.getName() + "/" + job.getCurrentStepName() + "/" + job.getId();
	}

	public void doRun() {
		try {
			// setName can throw SecurityException; the runner works the same without the name.
			setName(myName);
		} catch (Exception e) {
			// possible SecurityException (no importance)
		}
		// This one lock object serves globalLock and every unlock path, including the outer
		// finally.
		LockJob lj = new LockJob(executable.getId());

		CtrlSlave slave = sh.getSlave();
		try {
			if (log.isTraceEnabled()) {
				log.trace("JobRunner:doRun[job=" + executable.getId() + ", slave=" + slave.getName() + "]");
			}

			// Abort if system is unhealthy (i.e. the DB is not reachable).
			// Remove it from queuedJobs and restore the job -> rerun the job
			if (!sh.dispatcher.getHealthStatus().proceed(false)) {
				if (log.isTraceEnabled()) {
					// prevent message contruction in critical path
					log.trace("JobRunner:doRun[job=" + executable.getId() + ", slave=" + slave.getName()
							+ "]: stopped processing. Workflow " + executable.getId()
							+ " has been reset and rescheduled to be rerun when the system has recovered from the temporary database failure.");
				}
				// Restore original job that should be reexecuted
				sh.getQueue().runJob(executable);
				// free the job
				sh.delQueuedJob(executable.getId(), this);
				// The outer finally still runs and calls globalUnLock for lj, although no lock was
				// taken on this path.
				return;
			}

			try {
				// A false result means the lock is held elsewhere: the job goes back to the run
				// queue, its queued entry and slave slot are released, and nothing is logged as an
				// error.
				if (!ld.globalLock(lj)) {
					// resubmit the job to the list
					sh.getQueue().runJob(executable);
					sh.delQueuedJob(executable.getId(), this);
					try {
						slave.delRunningJob();
					} catch (LockException ee) {
						log.error("remove slave slot", ee);
						Logbook.getLogbook().error("remove slave slot: " + ee);
					}
					return;
				}
				if (log.isTraceEnabled()) {
					log.trace("JobRunner:doRun[job=" + executable.getId() + ", slave=" + slave.getName()
							+ "]: locked job.");
				}

				// Only a runner still registered for this job id may run it; if it was removed
				// while waiting for the lock, the lock and slot are given up.
				if (!sh.runningJobsContains(executable.getId(), this)) {
					// der JobRunner wurde gesperrt, man hat die gelockte Job
					// schon
					// freigegeben - Job nicht ausfuehren

					try {
						ld.globalUnLock(lj);
					} catch (LockException ee) {
						log.error("JobRunner:doRun - lockException at unlocking job id=" + executable.getId()
								+ ", slave=" + slave.getName(), ee);
					}

					try {
						slave.delRunningJob();
					} catch (LockException ee) {
						log.error("remove slave slot  .", ee);
						Logbook.getLogbook().error("remove slave slot: " + ee);
					}
					if (log.isTraceEnabled()) {
						log.trace("JobRunner:doRun[job=" + executable.getId() + ", slave=" + slave.getName()
								+ "]: unlocked slave.");
					}
					return; // Unlocked job, so we are fine.
				}
			} catch (Exception e) {
				// Any failure while locking ends the run. DB-related failures mark the health
				// status and requeue the job; all others send it back through dispatch. Both
				// release the queued entry and the slave slot.
				String errormsg = "JobRunner:doRun[job=" + executable.getId() + ", slave=" + slave.getName()
						+ "]: lock failed";
				log.debug(errormsg + ".", e);
				Logbook.getLogbook().error(errormsg + ": " + e);
				sh.delQueuedJob(executable.getId(), this);
				if (e instanceof DBLockException || e instanceof SQLException) {
					sh.dispatcher.getHealthStatus().signalRecoverableRuntimeException(
							new RecoverableRuntimeException(errormsg + ".", e));
					// Restore original job that should be reexecuted
					sh.getQueue().runJob(executable);
				}
				else {
					sh.getDispatcher().dispatch(executable);
				}
				try {
					slave.delRunningJob();
				} catch (LockException ee) {
					log.error("remove slave slot", ee);
					Logbook.getLogbook().error("remove slave slot: " + ee);
				}
				return;
			}
			// Set only once the lock is held and the registration check has passed.
			isRunning = true;
			// Throttling applies only without multi-thread support. The class monitor makes all
			// runners share lastCall. Example: lastCall 1000, minTime 40, now 1015 gives a wait of
			// 25 ms.
			if (!sh.getEdiboss().hasMultiThread()) {
				synchronized (getClass()) {
					// Sicherstellen, dass pausen zwichen jobs eingehalten
					// werden.
					long wait = lastCall + minTime - System.currentTimeMillis();
					if (wait > 0) {
						if (log.isTraceEnabled()) {
							log.trace("JobRunner:doRun[job=" + executable.getId() + ", slave=" + slave.getName()
									+ "]: wait for " + wait + " milliseconds.");
						}
						try {
							// An interrupt is swallowed, so the gap can come out shorter than
							// minTime.
							Thread.sleep(wait);
						} catch (InterruptedException e) {
						}
					}
					// Taken after the sleep, so the next runner measures its gap from this start.
					lastCall = System.currentTimeMillis();
				}
			}

			// JobStep may be a builtin function call?
			if (executable instanceof JslBuiltin) {
				// Any Throwable from a builtin is only logged; the slot and queued entry are
				// released regardless.
				try {
					sh.execBuiltin((JslBuiltin) executable);
				} catch (Throwable e) {
					Logbook.getLogbook()
							.error(sh.getName() + " execute builtin " + executable.getId() + ": " + e);
				}
				try {
					sh.getSlave().delRunningJob();
				} catch (LockException e) {
					log.error("remove slave slot", e);
					Logbook.getLogbook().error("remove slave slot: " + e);
				}
				sh.delQueuedJob(executable.getId(), this);
				return;
			}

			// Every executable that is not a JslBuiltin must be a CtrlJob; anything else fails
			// this cast with ClassCastException.
			CtrlJob job = (CtrlJob) executable;

			try {
				processRegularFunctioncall(job, slave, lj);
			} finally {
				// The queued entry is removed whatever processRegularFunctioncall does or throws.
				sh.delQueuedJob(executable.getId(), this);
			}
		} finally { // finally for the outer try block
			try {
				if (log.isTraceEnabled()) {
					log.trace("JobRunner:doRun[job=" + executable.getId() + ", slave=" + slave.getName()
							+ "]: unlocked job.");
				}
				// Runs on every exit from doRun; any Throwable here is logged and not rethrown.
				ld.globalUnLock(lj);
			} catch (Throwable e) {
				log.error("remove lock in finally block ", e);
				Logbook.getLogbook().error("Cannot unlock job " + executable.getId() + ": " + e);
			}

			if (log.isTraceEnabled()) {
				log.trace("JobRunner:doRun[job=" + executable.getId() + ", slave=" + slave.getName()
						+ "]: Exit doRun.");
			}
		}
	}

	// Do the real work here:
	private void processRegularFunctioncall(CtrlJob job, CtrlSlave slave, LockJob lj) {
		CtrlFunctionCall fc = null;
		Connection con = null;

		CtrlJobStep js = null;
		boolean realFunctioncallExecuted = false;

		try {
			long startTime;

			// Startzeit liegt noch in der Zukunft
			if ((startTime = job.getNextExecTime()) > System.currentTimeMillis()) {
				if (log.isDebugEnabled()) {
					// prevent message contruction in critical path
					log.debug("Job step start outside Time window: ID: " + job.getId()
							+ ": next start time: " + new Date(startTime));
				}
				// Too early to run: the job goes back to the dispatcher and the slot is freed,
				// with no database work done.
				sh.getDispatcher().sleepAgain(job);
				try {
					if (log.isTraceEnabled()) {
						log.trace("JobRunner:processRegularFunctioncall[job=" + job.getId() + ", slave="
								+ slave.getName() + "]: unlocked slave.");
					}
					slave.delRunningJob();
				} catch (LockException e) {
					log.error("remove slave slot", e);
					Logbook.getLogbook().error("remove slave slot: " + e);
				}
				return;
			}

			CtrlJob savedJobState = null;

			try {
				// Snapshot taken before unsetRunJs and createFc change the job; resheduleJob
				// restores the job to it.
				savedJobState = new CtrlJob(job);

				try {
					// Read before unsetRunJs so createFc still receives the original flag.
					boolean wasRunJs = job.isRunJs();
					try {
						if (wasRunJs) {
							job.unsetRunJs();
						}
						js = job.getCurrentStep();
						con = sh.getConnection();
						// Function call is persisted in the database.
						fc = js.createFc(con, wasRunJs);
					} catch (SQLException sqle) {
						// The function call could not be persisted; system is
						// offline.
						// Reinsert the job to the normal queue, so the job will
						// be rerun later on.
						log.error("Failed to createFc for workflow " + job.getId() + ".", sqle);
						Logbook.getLogbook().error(
								"Failed to createFc for workflow " + job.getId() + ": " + sqle);
						sh.dispatcher.getHealthStatus().signalRecoverableRuntimeException(
								new RecoverableRuntimeException("Failed to createFc for workflow "
										+ job.getId() + ".", sqle));
						resheduleJob(job, savedJobState);
						// We have to roll back the job
						if (con != null) {
							try {
								con.rollback();
							} catch (SQLException ex) {
								log.error("Failed to rollback database for workflow " + job.getId() + ".", ex);
								sh.getDispatcher().sendDisconnectObjBwr();
							}
						}
						try {
							slave.delRunningJob();
						} catch (LockException e) {
							log.error("remove slave slot...", e);
							Logbook.getLogbook().error("remove slave slot: " + e);
						}
						return;
					}
				} catch (Throwable e) {
					// Write the status of the job: E

					log.error("createFc", e);
					Logbook.getLogbook()
							.error("createFc for job " + job.getId() + ": " + e);
					
					// try to write the Status of the job (error)
					// necessary if e.g. fcmapping() throws the exception

					job.setStatus(2);

					// Non-SQL failure in createFc: status 2 is written and committed together with
					// accWriteEnd. If that write fails, the job is reset and requeued.
					boolean stateSaved = false;
					if (con != null) {
						long start = System.currentTimeMillis();
						try {
							// All OK; write the Status to the database
							job.update(con);
							// Runs in the same transaction as job.update, before the commit.
							sh.getDispatcher().accWriteEnd(job, con);
							// con.commit wird direkt danach ausgeführt
							con.commit();

							addDbTime(System.currentTimeMillis() - start);
							stateSaved = true;
						} catch (SQLException sqle) {
							addDbTime(System.currentTimeMillis() - start);
							log.error("Failed to update workflow " + job.getId() + ".", sqle);
							Logbook.getLogbook().error(
									"Failed to update workflow " + job.getId() + ": " + sqle);
							try {
								con.rollback(); // We have to roll back the job
							} catch (SQLException ex) {
								log.error("Failed to rollback database for workflow " + job.getId() + ".", ex);
								sh.getDispatcher().sendDisconnectObjBwr();
							}
						}
					}

					// Failed to save state; we have no other mean than retry
					// the workflow (risk of running it multi times)
					if (!stateSaved) {
						sh.dispatcher.getHealthStatus().signalRecoverableRuntimeException(
								new RecoverableRuntimeException("Failed to update job " + job.getId()
										+ " after createFc has failed.", e));
						resheduleJob(job, savedJobState);
						return;
					}

					if (sh.getDispatcher().rcbIsActive()) {
						sh.getDispatcher().rcbWriteJobFailure(job);
					}

					Logbook.getLogbook().retryfullJS(
							job.getName(),
							job.getId(),
							job.getCurrentStepName(),
							job.getId() + "." + js.getStepNo() + "." + js.getRetry(),
							slave.getName(), js.getCmdLine());

					// release the job. However it is persisted on database as
					// failed.
					sh.getDispatcher().unqueue(job, false);

					try {
						if (log.isTraceEnabled()) {
							log.trace("JobRunner:processRegularFunctioncall[job=" + job.getId()
									+ ", slave=" + slave.getName() + "]: unlocked slave.");
						}
						slave.delRunningJob();
					} catch (LockException le) {
						log.error("remove slave slot", le);
						Logbook.getLogbook().error("remove slave slot: " + le);
					}
					sh.getDispatcher().sendUpdateJob(job);
					return;
				}

				fc.setSlave(slave.getName());

				// The watchdog runs only for a positive maximum execution time; zero or less means
				// no watch.
				int monitorTimeout = js.getMaxExecTime();
				if (monitorTimeout > 0)
					sh.getDispatcher().watchJob(job, monitorTimeout);

				// Workflow wird gestartet
				job.setStatus(5);
				js.setActive(con, true);
				js.setSlaveExecution(slave.getName());
				long start = System.currentTimeMillis();
				job.update(con);
				addDbTime(System.currentTimeMillis() - start);

				// increase count of function calls
				SlaveHandler.incFcCount();

				sh.getDispatcher().sendUpdateJob(job);
				try {
					// und eigentlicher Aufruf
					sh.runJob(fc, con);
				} catch (RunJobException ex) {
					// Records whether the call reached the slave, so the SQLException branch can
					// warn that it will be rerun.
					realFunctioncallExecuted = ex.isRealFcExecuted();
					throw ex.getCause();
				}
				fc.shrink(); // free some memory
			} catch (Throwable e) {
				if (log.isTraceEnabled()) {
				log.trace("JobRunner:processRegularFunctioncall[job=" + job.getId() + ", slave="
						+ slave.getName() + "]: Failed.", e);
				}

				try {
					con.rollback();
				} catch (SQLException ie) {
					// Rollback failed: send a message to disconnect from the BWR
					sh.getDispatcher().sendDisconnectObjBwr();
				}

				// Transport and encoding failures unqueue the job and dispatch it again.
				if (e instanceof IOException || e instanceof MessageEncodingException) {
					Logbook.getLogbook().error(
							"" + job.getId() + "." + job.getActiveStep()
									+ "." + js.getRetry()
									+ (fc != null ? fc.getSeqNo() + "." + fc.getSeqRetry() : "")
									+ " | Cannot execute " + job.getCurrentStepName()
									+ " | slave: " + slave + " | " + e);

					sh.getDispatcher().unqueue(job, false);
					sh.getDispatcher().dispatch(job);
				} else if (e instanceof SQLException) { // reschedule the
														// workflow
					sh.dispatcher.getHealthStatus().signalRecoverableRuntimeException(
							new RecoverableRuntimeException("Failed to executeFc for workflow "
									+ job.getId() + ".", e));
					// Database failure: the job is reset to the snapshot and requeued, and the
					// slot is freed.
					resheduleJob(job, savedJobState);
					try {
						slave.delRunningJob();
					} catch (LockException e1) {
						e1.printStackTrace();
					}
					// The call already reached the slave, so the rerun after recovery executes it
					// a second time.
					if (realFunctioncallExecuted) {
						// Log to error and logbook so the user can see the job
						// will also be retried if the system recovers.
						log.warn("Workflow "
								+ job.getId()
								+ " has successfully transmitted the function call to the slave. The function call will be rerun when the system has recovered anyhow!");
						Logbook.getLogbook()
								.error("Workflow "
										+ job.getId()
										+ " has successfully transmitted the function call to the slave. The function call will be rerun when the system has recovered anyhow!");
					}
				} else {
					// Any other failure is only written to the logbook.
					Logbook.getLogbook().error("SlaveHandler doRun killed " + e);
				}
			}
		} finally {
			// closes any connection
			if (con != null) {
				try {
					// The connection is closed on every path; close errors are ignored.
					con.close();
				} catch (SQLException e) {
				}
			}
		}

	}

	/**
	 * Restore the savedJobState to the job and place it in the running queue
	 * for rerun
	 * 
	 * @param job
	 * @param savedJobState
	 */
	private void resheduleJob(CtrlJob job, CtrlJob savedJobState) {
		// The job is reset to the snapshot first, so the rerun starts from the state it had before
		// createFc.
		job.rollback(savedJobState);
		sh.getQueue().runJob(job);
		log.error("Workflow "
				+ job.getId()
				+ " has been reset and rescheduled to be rerun when the system has recovered from the temporary database failure.");
		Logbook.getLogbook()
				.error("Workflow "
						+ job.getId()
						+ " has been reset and rescheduled to be rerun when the system has recovered from the temporary database failure.");
	}

	public String toString() {
		return "JobRunner:  " + myName;
	}
}
