/*
 * Runs the master's central dispatcher: it holds the in-memory job table, slave handlers,
 * configuration and job queues, and routes each job to a queue by its numeric status in dispatch.
 * The constructor builds the lock daemon and id sequences, then startUp reads the configuration,
 * checks the license, rebuilds queues and slaves and reloads or restarts the jobs. Most commands
 * lock the job unless it issued the command itself (initJobId), change and persist it, notify
 * JoseAppl clients and dispatch it again. setResult applies only results that match the current
 * step and call. shutdown and reconfig tear everything down in a fixed order.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.lib.EdiComp;
import de.dalrolia.aim.controller.lib.IdSortedJob;
import de.dalrolia.aim.controller.lib.JobStep;
import de.dalrolia.aim.controller.lib.Result;
import de.dalrolia.aim.controller.master.account.DbAccounting;
import de.dalrolia.aim.controller.master.account.IAccounting;
import de.dalrolia.aim.controller.master.account.RcbAccount;
import de.dalrolia.aim.controller.master.account.StdAccount;
import de.dalrolia.aim.controller.master.account.Tsim2Sentinel;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.cfg.CfgFctn;
import de.dalrolia.aim.controller.master.cfg.CfgFctnEntry;
import de.dalrolia.aim.controller.master.cfg.CfgJSelect;
import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;
import de.dalrolia.aim.controller.master.cfg.CfgJobEntry;
import de.dalrolia.aim.controller.master.cfg.CfgRc;
import de.dalrolia.aim.controller.master.cfg.CfgSlave;
import de.dalrolia.aim.controller.master.cfg.CfgSlaveEntry;
import de.dalrolia.aim.controller.master.cfg.CfgTimeWindow;
import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.aim.controller.master.cfg.TextCfgFctn;
import de.dalrolia.aim.controller.master.cfg.TextCfgJSelect;
import de.dalrolia.aim.controller.master.cfg.TextCfgRc;
import de.dalrolia.aim.controller.master.cfg.TextCfgSlave;
import de.dalrolia.aim.controller.master.cfg.TextCfgTimeWindow;
import de.dalrolia.aim.controller.master.cfg.TextEdiboss;
import de.dalrolia.aim.controller.master.command.CmdSequence;
import de.dalrolia.aim.controller.master.command.MatchSpec;
import de.dalrolia.aim.controller.master.command.SetEvtStormWall;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.aim.controller.master.log.LogbookError;
import de.dalrolia.aim.controller.master.queue.ActivateQueue;
import de.dalrolia.aim.controller.master.queue.DumpableQueue;
import de.dalrolia.aim.controller.master.queue.FcGroupQueue;
import de.dalrolia.aim.controller.master.queue.FcKillQueue;
import de.dalrolia.aim.controller.master.queue.JobSeqQueue;
import de.dalrolia.aim.controller.master.queue.JobStepSeqQueue;
import de.dalrolia.aim.controller.master.queue.RemoveQueue;
import de.dalrolia.aim.controller.master.queue.RunQueue;
import de.dalrolia.aim.controller.master.queue.SleepQueue;
import de.dalrolia.aim.controller.master.tcontrol.CfgJSelectScheduler;
import de.dalrolia.aim.controller.master.tcontrol.IDispatcher;
import de.dalrolia.aim.controller.master.tcontrol.TimeEventEntry;
import de.dalrolia.aim.controller.master.tcontrol.Timer;
import de.dalrolia.common.api.IDBIPool;
import de.dalrolia.common.api.ILicRc;
import de.dalrolia.lib.license.LizCrypt;
import de.dalrolia.lib.util.ActisFile;
import de.dalrolia.lib.util.Logo;
import de.dalrolia.lib.util.runner.ManagedRunnableImpl;
import de.dalrolia.lockDaemon.LockDaemon;
import de.dalrolia.lockDaemon.LockException;
import de.dalrolia.lockDaemon.LockHandler;
import de.dalrolia.lockDaemon.notify.EventType;
import de.dalrolia.lockDaemon.notify.LockDaemonEventListener;
import de.dalrolia.lockDaemon.notify.LockDaemonEventObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

/**
 * This class contains implementation of a central dispatcher for all types of
 * events, building all necessary data for the event like JobSelect entry,
 * JobDef. If needed the job will be inserted in the execution queue.
 * <p>
 * Main dispatch mechanism is the method dispatch(). There can be two call to
 * this method: a) call with newly incoming event. b) call during
 * server-initialization, reading data from the persistence container. In the
 * latter case we have to ignore the currents state of the job object (e.g.
 * "sleeping") and base our decision only on the job-status field which is
 * stored in the persistence container.
 */
public final class CtrlDispAppl implements LockHandler, IDispatcher, LockDaemonEventListener {

	/**
	 * Revision text shown in the startup banner and handed to the file accounting object when it
	 * is opened.
	 */
	private static final String VERSION = "$Id: CtrlDispAppl.java 236886 2019-09-23 08:11:20Z jdoe $";

	/**
	 * Feature names checked against the license in checkLicense: the master feature must pass, the
	 * multithread feature only switches multithreading on or off, and the database interface
	 * feature is enforced unless the database is Derby.
	 */
	private static final String MASTER_LICENSE = "EDIMAN";
	private static final String DBIF_LICENSE = "DBIF";
	private static final String MT_LICENSE = "MULTITHREAD";

	/**
	 * Version argument sent along with the master feature check in checkLicense.
	 */
	private static final String LICENSE_COMPONENT_EDIMAN_VERSION = "v3901|3.9.1";

	/**
	 * Pattern for the last reconfig time in the uptime status, in the form
	 * year.month.day-hour:minute:second.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");
	
	public static final String SIGNAL_DB_ERROR_OBJECT_BROWSER = "ERROR: DataBase is down.";
	public static final int ID_SIGNAL_DB_ERROR_OBJECT_BROWSER = -15;

	/**
	 * Default retry count for getJob; while the master is starting, each retry sleeps 500 ms, so a
	 * lookup can wait up to 1800 × 0.5 s = 900 s for a job to reappear.
	 */
	public static final int MAX_RETRIES = 1800;

	private static Log log = LogFactory.getLog("master.CtrlDispAppl");
	private static Log dbLog = LogFactory.getLog("master.DB.CtrlDispAppl");
	private static Log logGrouping = LogFactory.getLog("master.grouping");
	/**
	 * Counts database-down notifications sent to JoseAppl clients after a failed result commit;
	 * sendDisconnectObjBwr stops at 3 and reconfig resets it to 0.
	 */
	private static int nbOfDisconnectObjBwrSent = 0;

	private DataSource dataSource;
	private IDBIPool dbiPool;
	/**
	 * Slave handlers by name; createSlaveHandler replaces this tree on every start and carries
	 * over handlers whose names are still configured.
	 */
	private TreeSlave slaves = new TreeSlave();
	/**
	 * In-memory job table keyed by job id. startUp and the loadData retries assign a fresh
	 * Hashtable, so blocks that synchronize on jobs lock whichever map is current, and a reference
	 * obtained through getJobs can go stale after a restart.
	 */
	private Map<Long, IJob> jobs = new Hashtable<Long, IJob>();
	/**
	 * Jobs in insertion order, used to give a newly connected JoseAppl a snapshot; cleared at each
	 * startUp, filled by newJob and emptied entry by entry through remove.
	 */
	private List<IJob> jobList = Collections.synchronizedList(new LinkedList<IJob>());
	/**
	 * Queues by name, read only by location to write one dump file per queue.
	 */
	private Map<String, DumpableQueue> queues = new Hashtable<String, DumpableQueue>();
	/**
	 * Connected applications keyed by id; every iteration over the values and every broadcast to
	 * them runs inside synchronized (appl).
	 */
	private Map<Long, Appl> appl = new Hashtable<Long, Appl>();
	private CfgRc cfgRc = null;
	private CfgFctn cfgFctn = null;
	private CfgTimeWindow cfgTimeWindow = null;
	private LockDaemon lockDaemon;
	private RunQueue runQueue;
	private RemoveQueue jobRemoveQueue;
	/**
	 * Created only when the runtime is read from the database and shut down only by a full
	 * shutdown, so a reconfig that keeps the runtime also keeps the pending event removals.
	 */
	private RemoveQueue eventRemoveQueue = null;
	private SleepQueue sleepQueue;
	private FcKillQueue fcKillQueue;
	private FcGroupQueue groupQueue;
	private JobSeqQueue jobSeqQueue;
	private JobStepSeqQueue jobStepSeqQueue;
	private ActivateQueue activateQueue;
	private Globals globals;
	/**
	 * Master port daemon; null until startPort and again after a successful shutdownPort. A
	 * reconfig only marks it stopped, and startUp unmarks it once the jobs are in place.
	 */
	private LogProtMsgDaemon lpmd = null;
	/**
	 * Id generators created once in the constructor on one committed connection and kept across
	 * reconfigs; each draws its ids through the current dataSource.
	 */
	private Sequence eventSequence;
	private Sequence cmdSequence;
	private Sequence applSequence;
	private Sequence jslSequence;
	private Sequence jsSequence;
	private Timer<TimeEventEntry> cfgJSelectSchedulerTimer;
	private Object jslSync = new Object();
	private Ediboss ediboss = null;
	/**
	 * Accounting sinks: the file and database ones are opened lazily by the accWrite methods, the
	 * RCB and Sentinel ones are created in startUp from the configuration, and shutdown closes and
	 * nulls all four.
	 */
	private IAccounting dbAccounting = null;
	private IAccounting fileAccounting = null;
	private RcbAccount rcbAccounting = null;
	private Tsim2Sentinel sentinelConn = null;
	private String version = "3.9-SNAPSHOT";
	/**
	 * Pools rebuilt by every startUp with sizes from the configuration and stopped with
	 * shutdownNow in shutdown.
	 */
	private ThreadPoolExecutor threadPool;
	private ThreadPoolExecutor removeThreadPool;
	private HealthStatus healthStatus;

	public enum Status {
		STARTING, RUNNING, DOWN
	};

	public enum PrioChType {
		DECREASE, SET, INCREASE
	};

	/**
	 * STARTING during startup and after a reconfig shutdown, RUNNING once jobs, queues and slaves
	 * are up, DOWN only after a full shutdown; getJobWithRetry waits while it is STARTING and
	 * throws InterruptedException when it is DOWN.
	 */
	private Status status = Status.STARTING;
	/**
	 * Non-null while a reconfig thread runs; reconfig refuses to start another one until that
	 * thread clears the field in its finally block.
	 */
	private ManagedRunnableImpl reconfigThread = null;

	/** time of the last started reconfig */
	private long lastReconfig = System.currentTimeMillis();

	/** next time when we should clear the stat table, same for all tables */
	private long statClearTime = 0;

	/** last time when we have written a JOE statistic entry */
	private int maxJoeStatTime = 0;

	/** to avoid the same msg every 5 min */
	private boolean dontWriteStatMsg = false;

	/**
	 * Created in startUp only when the globals enable time events; getStatus appends its status
	 * when present.
	 */
	private CfgJSelectScheduler cfgJSelectScheduler = null;
	private IStarter starter = null;

	/** joe statistic index for stat_table array */
	private static final int JOE_STAT_TABLE_FC = 0;
	private static final int JOE_STAT_TABLE_BUSY = 1;
	
	/**
	 * Set from the JDBC driver name in startUp before checkLicense reads isDerby, so that order
	 * has to stay.
	 */
	private boolean isDerby = false;
	private boolean isMySQL = false;

	private static final String[] STAT_TABLES = { "CTRL_STAT_FC", "CTRL_STAT_BUSY" };
	/**
	 * Delete statements indexed by the JOE_STAT_TABLE constants; the single parameter is a cutoff
	 * in epoch seconds and rows with an older REAL_TIME are removed.
	 */
	private static final String[] STAT_RM_STMT = { "delete from " + STAT_TABLES[JOE_STAT_TABLE_FC] + " "
				+ "where REAL_TIME <?",
				"delete from " + STAT_TABLES[JOE_STAT_TABLE_BUSY] + " "
				+ "where REAL_TIME < ?"
		};

	/**
	 * Builds the long-lived parts in dependency order: the lock daemon first, because the
	 * sequences and Globals take it, then the five id sequences on one connection committed
	 * together, then startUp with the runtime read from the database. Any failure, even a
	 * non-Exception Throwable, is logged, shutdown(false) releases what was built, and the error
	 * is rethrown so no half-started dispatcher is returned.
	 */
	public CtrlDispAppl(IDBIPool dbiPool, IStarter starter) throws Exception {
		this.dataSource = dbiPool.getDataSource();
		if (log.isDebugEnabled()) {
			log.debug("dataSource: " + dataSource);
		}
		this.dbiPool = dbiPool;
		this.starter = starter;

		try {
			// The dispatcher is both lock handler and event listener, so a DATABASE_DOWN event
			// from the lock daemon reaches handleEvent and triggers a reconfig.
			lockDaemon = new CtrlLockDaemon(dataSource, this, 60);
			lockDaemon.addListener(this);
			healthStatus = new HealthStatus(this);
			Connection con = getConnection();
			try {
				eventSequence = new EventSequence(lockDaemon, con);
				cmdSequence = new CmdSequence(lockDaemon, con);
				applSequence = new ApplSequence(lockDaemon, con);
				jslSequence = new JslSequence(lockDaemon, con);
				jsSequence = new JsSequence(lockDaemon, con);
				con.commit();
			} finally {
				con.close();
			}
			globals = new Globals(lockDaemon);
			// Registered before startUp so that jobs loaded or restarted during startup can
			// already reach this dispatcher.
			JBpmJobStep.setDispatcher(this);

			startUp(true, false);
			SetEvtStormWall.setDispatcher(this);
		} catch (Throwable e) {
			log.fatal("Cannot startup Java Master!", e);
			try {
				Logbook.getLogbook().error("start failed: " + e.getMessage());
			} catch (LogbookError le) {
				System.out.println(le.getMessage());
			}
			shutdown(false);
			throw e;
		}
	}

	/**
	 * Registers a client application. An id failure is only logged, so the application is still
	 * stored under whatever getId returns. A JoseAppl then receives a snapshot of every CtrlJob,
	 * taken while holding the jobList lock so no job is added or removed during the copy; JBpmJob
	 * entries are left out.
	 */
	public void newAppl(Appl application) {
		try {
			application.setId();
		} catch (Exception e) {
			Logbook.getLogbook().error("start application failed: " + e);
			log.error("Appl.setId", e);
		}
		synchronized (appl) {
			appl.put(application.getId(), application);
		}
		if (application instanceof JoseAppl) {
			JoseAppl jose = (JoseAppl) application;
			synchronized (jobList) {
				// The TreeSet orders the snapshot by IdSortedJob's comparison before it is handed
				// over.
				Set<IdSortedJob> j = new TreeSet<IdSortedJob>();
				Iterator<IJob> it = jobList.iterator();
				while (it.hasNext()) {
					IJob job = it.next();
					if (job instanceof CtrlJob) {
						j.add(new IdSortedJob(job));
					}
				}
				jose.newJob(j);
			}
		}
	}

	/**
	 * Drops the application under the appl lock but calls its shutdown after releasing the lock,
	 * so a slow JoseAppl shutdown does not block broadcasts; other application types are only
	 * removed, and an unknown id does nothing.
	 */
	public void removeAppl(long id) {
		JoseAppl app = null;
		synchronized (appl) {
			Appl application = appl.remove(id);
			if (application != null) {
				if (application instanceof JoseAppl) {
					app = (JoseAppl) application;
				}
			}
		}
		if (app != null) {
			app.shutdown();
		}
	}

	/**
	 * change the priority of a job
	 */
	public boolean jobChangePrio(long id, int prio, long initJobId, PrioChType type) throws InterruptedException,
			LockException, SQLException {
		// The lock is skipped when the job changes its own priority (id equals initJobId), because
		// that job's own processing already holds it; then only the in-memory priority changes,
		// with no database write and no requeue. A missing job is not an error and the result is
		// still true.
		if (log.isDebugEnabled()) {
			log.debug("jobChangePrio start: Job: " + id + ", prio: " + prio + ", chType: " + type);
		}
		IJob job = getJob(id);
		boolean ret = true;
		LockJob lj = new LockJob(id);

		// lock job
		if (id != initJobId) {
			lockDaemon.globalLock(lj);
		}
		try {
			if (job != null) {

				// Example: current priority 5 and prio 3 give 3 for SET, 8 for INCREASE and 2 for
				// DECREASE.
				int newPrio = 0;
				switch (type) {
				case SET:
					newPrio = prio;
					break;
				case INCREASE:
					newPrio = job.getPrio() + prio;
					break;
				case DECREASE:
					newPrio = job.getPrio() - prio;
					break;
				default:
					throw new IllegalArgumentException("unknow type in change prio: " + type);
				}

				if (log.isDebugEnabled()) {
					log.debug("jobChangePrio: ID: " + job.getId() + ": " + job.getPrio() + " -> " + newPrio);
				}
				if (id != initJobId) {
					// save new status
					Connection con = getConnection();
					try {
						// The job leaves the group and run queues before its priority changes and
						// is put back afterwards, only into the queues it was actually in, so
						// those queues see it again with the new priority.
						boolean removedFromGroup = groupQueue.removeWaitingJob(job);
						boolean removedFromRunqueue = runQueue.removeJob(job);
						job.setPrio(newPrio);
						job.update(con);
						con.commit();
						if (removedFromGroup) {
							groupQueue.addWaitingJob(job);
						}
						if (removedFromRunqueue) {
							runQueue.addJob(job);
						}
					} catch (SQLException e) {
						con.rollback();
						throw e;
					} finally {
						con.close();
					}
				} else {
					job.setPrio(newPrio);
				}
			}
		} finally {
			// unlock job
			if (id != initJobId) {
				try {
					lockDaemon.globalUnLock(lj);
				} catch (LockException e) {
					log.error("jobChangePrio: Unlock failed: ID:" + id, e);
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("jobChangePrio end: " + ret);
		}
		return ret;
	}

	public boolean jobstepChangeSequ(long id, int step, boolean flag, long initJobId) throws InterruptedException,
			LockException {
		getJob(id);

		boolean ret = true;
		LockJob lj = new LockJob(id);

		// lock job
		if (id != initJobId) {
			lockDaemon.globalLock(lj);
		}

		// unlock job
		if (id != initJobId) {
			try {
				lockDaemon.globalUnLock(lj);
			} catch (LockException e) {
				log.error("unlock", e);
			}
		}
		return ret;
	}

	/**
	 * Toggles the job's sequence flag only when flag differs from the current value; otherwise
	 * nothing happens. Unless the job issued the command itself, the change is persisted,
	 * committed and broadcast. Setting the flag registers the job with jobSeqQueue, clearing it
	 * reports the job as done there.
	 */
	public boolean jobChangeSequ(long id, boolean flag, long initJobId) throws InterruptedException, LockException,
			SQLException {
		IJob job = getJob(id);
		boolean ret = true;
		LockJob lj = null;

		// lock job
		if (id != initJobId) {
			lj = new LockJob(id);
			lockDaemon.globalLock(lj);
		}
		try {
			if (job != null) {
				if ((flag && !job.isSeq()) || (!flag && job.isSeq())) {
					// save new status
					job.setSeq(flag);
					if (id != initJobId) {
						Connection con = getConnection();
						try {
							job.update(con);
							con.commit();
							sendUpdateJob(job);
						} catch (SQLException e) {
							con.rollback();
							throw e;
						} finally {
							con.close();
						}
					}

					if (flag) {
						jobSeqQueue.newJob(job);
					} else {
						jobSeqQueue.jobDone(job);
					}
				}
			}
		} finally {
			// unlock job
			if (lj != null) {
				try {
					lockDaemon.globalUnLock(lj);
				} catch (LockException e) {
					log.error("unlock", e);
				}
			}
		}
		return ret;
	}

	/**
	 * Passes a workflow answer to the job's event without taking the job lock; initJobId and con
	 * are only logged. The result is true even when no job with this id exists.
	 */
	public boolean workflowResult(long id, boolean close, int answer, Attributes attr, long initJobId, Connection con)
			throws InterruptedException {

		IJob job = getJob(id);

		if (job != null) {
			if (log.isDebugEnabled()) {
				log.debug("start: id: " + id + ", close: " + close + ", answer: " + answer + ", initJobId: " + initJobId
						+ ", con: " + con);
				if (attr != null) {
					Iterator<Attribute> it = attr.get().iterator();
					while (it.hasNext()) {
						log.debug(it.next().toString());
					}
				}
			}
			((CtrlEvent) job.getEvt()).sendWorkflowResult(close, answer, attr);

		} else {
			if (log.isDebugEnabled()) {
				log.debug("No job with id " + id + " found!");
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("end: true");
		}
		return true;
	}

	/**
	 * Sets a job variable on the caller's connection and, unless the job itself issued the
	 * command, updates the job row and notifies clients. Nothing is committed here, so the caller
	 * owns the transaction; on an update failure the connection is rolled back before the
	 * exception is rethrown.
	 */
	public boolean assign(Connection con, long jobid, String name, String value, long initJobId) throws LockException,
			SQLException, InterruptedException {

		IJob job = getJob(jobid);
		LockJob lj = new LockJob(jobid);

		// lock job
		if (jobid != initJobId) {
			lockDaemon.globalLock(lj);
		}

		try {
			if (job != null) {
				((CtrlJob) job).setVar(con, name, value);
				if (jobid != initJobId) {
					try {
						job.update(con);
						sendUpdateJob(job);
					} catch (SQLException e) {
						try {
							con.rollback();
						} catch (SQLException e1) {
						}
						throw e;
					}
				}
			}
		} finally {
			// unlock job
			if (jobid != initJobId) {
				try {
					lockDaemon.globalUnLock(lj);
				} catch (LockException e) {
					log.error("assign, unlock", e);
				}
			}
		}
		return true;
	}

	// ----------------------------------- match ------------------------------
	private HashSet<Long> intersection(HashSet<Long> set1, HashSet<Long> set2) {
		// A null set means no restriction, so the result is a copy of the other set, or null when
		// both are null; an empty side gives an empty set. Example: {1,2,3} and {2,3,4} give
		// {2,3}; null and {5} give a copy of {5}. Copies leave the caller's sets unchanged.
		if (set1 == null) {
			if (set2 == null) {
				return null;
			}
			return (HashSet<Long>) set2.clone();
		} else if (set2 == null) {
			return (HashSet<Long>) set1.clone();
		}
		if (set1.size() == 0) {
			return new HashSet<Long>();
		}
		if (set2.size() == 0) {
			return new HashSet<Long>();
		}
		HashSet<Long> resultSet = new HashSet<Long>();
		Iterator<Long> it = set1.iterator();
		while (it.hasNext()) {
			Long o = it.next();
			if (set2.contains(o)) {
				resultSet.add(o);
			}
		}
		return resultSet;
	}

	/**
	 * Narrows the candidate job ids criterion by criterion: event reference, event attributes, job
	 * select name, then job fields. Once the set is empty the remaining queries are skipped. A set
	 * still null after every step yields an empty array, not all jobs; otherwise the ids come back
	 * in ascending order. The connection is only read from and is closed in every case.
	 */
	public Long[] executeMatch(MatchSpec matchSpecification) throws SQLException {
		HashSet<Long> jobIds = null;
		Long[] sortedJobIds = null;
		Connection con = getConnection();
		try {
			jobIds = CtrlEvent.matchEvent(matchSpecification.getRefNoSpec(), con);
			if (jobIds == null || jobIds.size() > 0) {
				jobIds = intersection(jobIds, CtrlEvent.matchEventAttr(matchSpecification.getPartnerSpec(),
						matchSpecification.getSenderSpec(), matchSpecification.getReceiverSpec(),
						matchSpecification.getObjClassSpec(), con));
			}
			if (jobIds == null || jobIds.size() > 0) {
				jobIds = intersection(jobIds, CfgJSelectEntry.matchName(matchSpecification.getJobNameSpec(), con));
			}
			if (jobIds == null || jobIds.size() > 0) {
				jobIds = intersection(jobIds, CtrlJob.matchJob(matchSpecification.getJobIdSpec(), matchSpecification
						.getJobStatus(), matchSpecification.getFromDate(), matchSpecification.getToDate(),
						matchSpecification.getSuspended(), con));
			}
			if (jobIds != null) {
				sortedJobIds = new Long[jobIds.size()];
				sortedJobIds = jobIds.toArray(sortedJobIds);
				Arrays.sort(sortedJobIds);
				return sortedJobIds;
			} else {
				return new Long[0];
			}
		} catch (SQLException e) {
			log.error("Error on job matching!", e);
			throw e;
		} finally {
			con.close();
		}
	}

	// ----------------------------------- logbook handling --------------------
	/**
	 * call new logbook
	 */
	public boolean newLogbook() {

		// Archives the current logbook; an IOException is logged to both logs and turns the result
		// into false.
		boolean ret = true;
		try {
			Logbook.archive();
		} catch (IOException e) {
			ret = false;
			log.error("NEW_LOGBOOK", e);
			Logbook.getLogbook().error("NEW_LOGBOOK: " + e);
		}
		return ret;
	}

	// ----------------------------------- checkAllBusyFc ----------------------
	/**
	 * check all active jobs. If slave died meanwhile, job will be marked as zombie.
	 */
	public int checkAllBusyFc() {
		// Status 5 jobs, counted as active in the summary line, are copied under the jobs lock and
		// checked afterwards, because checkBusyFc takes a global job lock and contacts the slave.
		// Example: 10 active jobs of which 7 still answer give "jobs active/zombie: 7/3" and a
		// return value of 7.
		int noOfReallyActive = 0;
		int total = 0;
		List<IJob> activeJobs = new ArrayList<IJob>();
		synchronized (jobs) {
			total = jobs.size();
			Iterator<IJob> it = jobs.values().iterator();
			while (it.hasNext()) {
				IJob job = it.next();
				if (job.getStatus() == 5) {
					activeJobs.add(job);
				}
			}
		}

		Iterator<IJob> it = activeJobs.iterator();
		while (it.hasNext()) {
			if (checkBusyFc(it.next())) {
				noOfReallyActive++;
			}
		}

		int noOfZombies = activeJobs.size() - noOfReallyActive;
		Logbook.getLogbook().info("jobs active/zombie: " + noOfReallyActive + "/" + noOfZombies + ", total: " + total);

		return noOfReallyActive;
	}

	/**
	 * check if a FC returns a result.
	 */
	public boolean checkBusyFc(IJob job) {
		// Asks the job's slave whether its last function call is still known. WAIT4RESULT and
		// EMERGENCY count as running; ZOMBIE takes the job out of its queues, sets status 6,
		// stamps the call with the current time and rc -1, saves and commits it and informs
		// clients. A failed lock, a failed check or any exception yields false, which
		// checkAllBusyFc counts as a zombie.
		LockJob lj = new LockJob(job.getId());
		Connection con = null;

		// lock job
		boolean isRunning = false;
		try {
			lockDaemon.globalLock(lj);
		} catch (LockException e) {
			Logbook.getLogbook().error("lock job " + e);
			return isRunning;
		}

		try {
			// The status is tested again under the lock because a result can change it between the
			// snapshot in checkAllBusyFc and this point.
			if (job.getStatus() == 5) {
				Logbook.getLogbook().info("Check Fc " + job.getId());
				CtrlFunctionCall fc = (CtrlFunctionCall) job.getLastFc();
				SlaveHandler sh = getSlaveHandler(fc.getSlave());
				SlaveHandler.FcStat answer = sh.checkFc(fc);
				switch (answer) {
				case WAIT4RESULT:
				case EMERGENCY:
					isRunning = true;
					break;
				case ZOMBIE:
					if (job instanceof CtrlJob) {
						con = getConnection();
						CtrlJob cJob = (CtrlJob) job;
						// unqueue runs while the status is still 5, so it releases the slave's
						// running-job slot before setStatus(6) changes the status.
						unqueue(job, false);
						cJob.setStatus(6);
						cJob.update(con);
						fc.setReadyDate(System.currentTimeMillis());
						fc.setRc(-1);
						fc.saveResult(con, this);
						con.commit();
						sendUpdateJob(cJob);
						Logbook.getLogbook().error("Function call " + fc.getInstanceName() 
								+ " of job " + job.getName() + "/" + job.getId() + " not found by " + sh.getSlave().getName());
					} else {
						log.debug("Job isn't CtrlJob, cannot work.");
					}
					break;
				default:
					throw new IllegalArgumentException("unknown answer on checkfc: " + answer);
				}
			}
		} catch (Exception e) {
			log.error("Cannot check running job: " + job, e);
			Logbook.getLogbook().error("Cannot check running job: " + job.getName() + "/" + job.getId() + " "
					+ e.toString());
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					log.warn("can not close db connection", e);
				}
			}

			// unlock job
			try {
				lockDaemon.globalUnLock(lj);
			} catch (LockException e) {
				Logbook.getLogbook().error("lock job " + e);
				return isRunning;
			}
		}

		return isRunning;
	}

	/**
	 * write an entry into the job step protocol file
	 */
	private void writeProtfile(CtrlFunctionCall fc, long maxExecEndTime, int maxExecTime) {
		// Appends a stop notice to the step's protocol file: the instance name, the stop time, the
		// step instance as job.step.retry (for example 42.3.1), the maximum duration and the
		// deadline. Any failure is only logged, so the kill still completes when the file cannot
		// be written.
		PrintWriter pw = null;
		CtrlJobStep step = null;
		String fn = null;

		try {
			step = (CtrlJobStep) fc.getJobStep();
			fn = step.getProtfileName();
			// FileOutputStream in append mode keeps the earlier protocol entries.
			pw = new PrintWriter(new FileOutputStream(fn, true));
			pw.println("# === Instance: " + fc.getInstanceNameWOL());
			pw.println(String.format(
					"|%1$tF %1$tT|Job \"%2$s\" is STOPPED|Instance of job step: %3$d.%4$d.%5$d"
					, new java.util.Date()
					, step.getName()
					, step.getJobId()
					, step.getStepNo()
					, step.getRetry()));
			pw.println(String.format(
					"  Max. duration of this %d seconds!"
					, maxExecTime));
			pw.println(String.format(
					"  Function call has to be finshed at %1$ta %1$tF %1$tT"
					, new Date(maxExecEndTime)));
			pw.println("  Function call has been KILLED!\n");
		} catch (Exception e) {
			log.error("Cannot access print writer of file " + fn, e);
		}	finally {
			if (pw != null) {
				try {
					pw.close();
				} catch (Exception e) {
					log.error("Cannot open print writer of file " + fn, e);
				}
			}
		}
	}
	
	/**
	 * kill FC
	 */
	public void killBusyFc(IJob job, long maxExecEndTime, int maxExecTime) {
		// Kills the running function call of a status 5 job through its slave handler; the logbook
		// reports it as a timeout. Only a KILLED answer changes the job: it is unqueued, set to
		// status 6 with rc -1, committed, noted in the protocol file and logbook and dispatched,
		// which for status 6 writes the stop entry. Any other answer leaves the job running and is
		// only logged. Dispatch happens while the global lock is still held.
		LockJob lj = new LockJob(job.getId());
		Connection con = null;

		if (log.isDebugEnabled()) {
			log.debug("killBusyFc: job: " + job.getId());
		}

		// lock job
		try {
			lockDaemon.globalLock(lj);
		} catch (LockException e) {
			Logbook.getLogbook().error("lock job " + e);
			return;
		}

		try {
			if (job.getStatus() == 5) {
				CtrlFunctionCall fc = (CtrlFunctionCall) job.getLastFc();
				SlaveHandler sh = getSlaveHandler(fc.getSlave());
				switch (sh.killFc(fc)) {
				case KILLED:
					if (job instanceof CtrlJob) {
						con = getConnection();
						CtrlJob cJob = (CtrlJob) job;
						// unqueue has to see status 5 to release the slave's running-job slot, so
						// it runs before setStatus(6).
						unqueue(job, false);
						cJob.setStatus(6);
						cJob.update(con);
						fc.setReadyDate(System.currentTimeMillis());
						fc.setRc(-1);
						fc.saveResult(con, this);
						con.commit();
						sendUpdateJob(cJob);
						writeProtfile(fc, maxExecEndTime, maxExecTime);
						Logbook.getLogbook().info(
								"Function call " + fc.getInstanceName() + " of job " + job.getName() + "/"
										+ job.getId() + " killed due to timeout: "
										+ fc.getJobStep().getMaxExecTime() + " sec.");
						dispatch(job);
					} else {
						log.debug("Job isn't CtrlJob, cannot work.");
					}
					break;
				default:
					if (log.isDebugEnabled()) {
						log.debug("Cannot kill function call after timeout: " + fc.getJobStep().getMaxExecTime()
								+ " sec., FC: " + fc.getInstanceName());
					}
					Logbook.getLogbook().info(
							"Unable to kill Function call " + fc.getInstanceName() + " of job " + job.getName() + "/"
									+ job.getId() + " after timeout has expired: " + fc.getJobStep().getMaxExecTime());
					break;
				}
			}
		} catch (Exception e) {
			log.error("Cannot kill running job step: " + job, e);
			Logbook.getLogbook().error(
					"Cannot kill running job step: " + job.getName() + "/" + job.getId() + " " + e.toString());
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					log.warn("can not close db connection", e);
				}
			}

			// unlock job
			try {
				lockDaemon.globalUnLock(lj);
			} catch (LockException e) {
				Logbook.getLogbook().error("lock job " + e);
				return;
			}
		}
	}

	/**
	 * stop job, exception occures before or in die dispatch method
	 */
	public void stopJob(IExecutable job, Exception e) {
		// Error path for jobs that failed before or during dispatch. For a CtrlJob it takes no job
		// lock, stops the job, writes and commits it, and dispatches it again even when the
		// database step failed. Other executables are only logged.
		Logbook.getLogbook().error("Cannot execute job " + job.getId() + ": " + e.getMessage());
		log.error("runjob " + job.getId(), e);
		if (job instanceof CtrlJob) {
			CtrlJob cjob = (CtrlJob) job;
			Connection con = null;
			try {
				con = getConnection();
				cjob.stopJob(con);
				cjob.update(con);
				sendUpdateJob(cjob);
				con.commit();
			} catch (Exception se) {
				Logbook.getLogbook().error("error: " + se.getMessage());
				log.error("stopJob " + job.getId(), se);
				if (con != null) {
					try {
						con.rollback();
					} catch (SQLException ex) {
						log.warn("can not close db connection", e);
					}
				}
			} finally {
				if (con != null) {
					try {
						con.close();
					} catch (SQLException ex) {
						log.warn("can not close db connection", e);
					}
				}
			}
			dispatch(job);
		}
	}

	/**
	 * master stop
	 * 
	 * @param con
	 */
	public boolean stopJob(long jobid, long initJobId, Connection con) throws InterruptedException, LockException,
			SQLException {

		// Stops a job on command; finished jobs (status 4) are left alone. The commit happens only
		// when this call took the lock; when the job stops itself (jobid equals initJobId) the
		// caller's transaction is used, the job is not unqueued and no dispatch follows. A failed
		// write is rolled back in either case.
		CtrlJob job = (CtrlJob) getJob(jobid);
		LockJob lj = null;

		// lock job
		if (jobid != initJobId) {
			lj = new LockJob(jobid);
			lockDaemon.globalLock(lj);
		}

		try {
			if (job != null && job.getStatus() != 4) {
				if (jobid != initJobId) {
					unqueue(job, false);
				}

				try {
					job.stopJob(con);
					job.update(con);
					sendUpdateJob(job);
				} catch (SQLException e) {
					con.rollback();
					throw e;
				}
			}
			if (lj != null) {
				con.commit();
			}
		} finally {
			// unlock job
			if (lj != null) {
				try {
					lockDaemon.globalUnLock(lj);
				} catch (LockException e) {
					log.error("jobExit, unlock", e);
				}
			}
		}
		if (job != null && jobid != initJobId) {
			dispatch(job);
		}
		return true;
	}

	/**
	 * Is the JOB_EXIT event
	 */
	public boolean jobExit(String[] par, long initJobId, Connection con) throws InterruptedException, LockException,
			SQLException {
		// par[0] is the job id and the optional par[1] the exit code, 0 when absent; for example
		// {"42", "3"} ends job 42 with code 3. CtrlJob.jobExit decides whether the row needs an
		// update. Commit and rollback happen only when this call holds the lock, and a number
		// format error in par propagates.
		long jobid = Long.parseLong(par[0]);
		LockJob lj = null;
		CtrlJob job = (CtrlJob) getJob(jobid);

		// lock job
		if (jobid != initJobId) {
			lj = new LockJob(jobid);
			lockDaemon.globalLock(lj);
		}

		try {
			if (job != null && job.getStatus() != 4) {
				if (jobid != initJobId) {
					unqueue(job, false);
				}

				int exitCode = (par.length > 1) ? Integer.parseInt(par[1]) : 0;

				try {
					if (job.jobExit(exitCode, con)) {
						job.update(con);
						sendUpdateJob(job);
					}
				} catch (SQLException e) {
					if (lj != null) {
						con.rollback();
					}
					throw e;
				}
			}
			if (lj != null) {
				con.commit();
			}
		} finally {
			// unlock job
			if (lj != null) {
				try {
					lockDaemon.globalUnLock(lj);
				} catch (LockException e) {
					log.error("jobExit, unlock", e);
				}
			}
		}
		if (job != null && jobid != initJobId) {
			dispatch(job);
		}
		return true;
	}

	/**
	 * is JS retry full
	 */
	public boolean isJsRetryFull(String[] par, long initJobId) throws SQLException, LockException, InterruptedException {
		// Returns true at the first checked step whose retries are exhausted. With only the job id
		// in par, steps 1 through getStepCount are tested; with more entries only those step
		// numbers, so {"42", "2", "5"} checks steps 2 and 5 of job 42. An unknown job gives false.
		// Unlike the other commands, an unlock failure here propagates as LockException.
		long jobid = Long.parseLong(par[0]);
		LockJob lj = null;
		CtrlJob job = (CtrlJob) getJob(jobid);

		// lock job
		if (jobid != initJobId) {
			lj = new LockJob(jobid);
			lockDaemon.globalLock(lj);
		}

		try {
			if (job != null) {
				if (par.length > 1) {
					for (int x = 1; x < par.length; x++) {
						int step = Integer.parseInt(par[x]);
						if (job.isJsRetryFull(step, this)) {
							if (log.isDebugEnabled()) {
								log.debug("IF_JS_RETRY_FULL: job " + jobid + "." + step + " is retry full");
							}
							return true;
						}
					}
					return false;
				} else {
					for (int x = 1; x <= job.getStepCount(); x++) {
						if (job.isJsRetryFull(x, this)) {
							if (log.isDebugEnabled()) {
								log.debug("IF_JS_RETRY_FULL: job " + jobid + "." + x + " is retry full");
							}
							return true;
						}
					}
					return false;
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("IF_JS_RETRY_FULL: job " + jobid + " not found");
				}
				return false;
			}
		} finally {
			// unlock job
			if (lj != null) {
				lockDaemon.globalUnLock(lj);
			}
		}
	}

	/**
	 * terminate the given job steps
	 */
	public boolean termJs(String[] par, long initJobId, Connection con) throws InterruptedException, LockException,
			SQLException {
		// Terminates each step number listed after the job id, then writes and broadcasts the job
		// once. The job is not dispatched here, and commit or rollback happen only when this call
		// holds the lock.
		long jobid = Long.parseLong(par[0]);
		LockJob lj = null;
		CtrlJob job = (CtrlJob) getJob(jobid);

		// lock job
		if (jobid != initJobId) {
			lj = new LockJob(jobid);
			lockDaemon.globalLock(lj);
		}
		try {
			if (job != null) {
				try {
					for (int x = 1; x < par.length; x++) {
						job.termJs(Integer.parseInt(par[x]), con);
					}
					job.update(con);
					sendUpdateJob(job);
					if (lj != null) {
						con.commit();
					}
				} catch (SQLException e) {
					if (lj != null) {
						con.rollback();
					}
					throw e;
				}
			}
		} finally {
			// unlock job
			if (lj != null) {
				try {
					lockDaemon.globalUnLock(lj);
				} catch (LockException e) {
					log.error("termjs, unlock", e);
				}
			}
		}
		return true;
	}

	/**
	 * run ALL job
	 */
	public boolean runAllJs(long initJobId, Connection con) throws InterruptedException, LockException, SQLException {

		// Ids are copied under the jobs lock and runJs is called afterwards with step -1, the
		// current step, so each call can take its own global lock without holding the table lock.
		long[] ids;

		int x;
		synchronized (jobs) {
			ids = new long[jobs.size()];
			x = 0;
			Iterator<IJob> it = jobs.values().iterator();
			while (it.hasNext()) {
				ids[x] = it.next().getId();
				x++;
			}
			x = 0;
		}
		for (; x < ids.length; x++) {
			runJs(ids[x], -1, initJobId, con);
		}

		return true;
	}

	/**
	 * run job step
	 */
	public boolean runJs(long id, int stepno, long initJobId, Connection con) throws InterruptedException,
			LockException, SQLException {

		// Restarts a step; a stepno below 1 means the current step. A status 5 job is skipped
		// unless it issued the command itself. When CtrlJob.runJs reports the step as runnable and
		// another job issued the command, the job goes to jobSeqQueue if the step has a non-empty
		// group name and straight to runQueue otherwise, after the lock is released.
		LockJob lj = null;

		IJob job = getJob(id);

		// lock job
		if (id != initJobId) {
			lj = new LockJob(id);
			lockDaemon.globalLock(lj);
		}

		boolean dispatch = false;
		try {
			if (job != null && (job.getStatus() != 5 || id == initJobId)) {

				if (id != initJobId) {
					unqueue(job, false);
				}

				try {
					if (((CtrlJob) job).runJs(stepno, con) && id != initJobId) {
						dispatch = true;
					}
				} catch (SQLException e) {
					try {
						con.rollback();
					} catch (SQLException e1) {
					}
					throw e;
				}
			}
			if (lj != null) {
				con.commit();
				sendUpdateJob(job);
			}
		} finally {
			// unlock job
			if (lj != null) {
				try {
					lockDaemon.globalUnLock(lj);
				} catch (LockException e) {
					log.error("runjs, unlock", e);
				}
			}
		}
		if (dispatch) {
			try {
				CtrlJobStep js = null;
				if (stepno < 1) {
					js = (CtrlJobStep) job.getCurrentStep();
				} else {
					js = (CtrlJobStep) job.getStep(stepno);
				}
				if (js != null && js.getGroupName() != null && !(js.getGroupName().length() == 0)) {
					jobSeqQueue.runJob(job);
				} else {
					runQueue.runJob(job);
				}
			} catch (CfgException e) {
				log.error("get group name exception, " + id, e);
			}
		}
		return true;
	}

	/**
	 * activate job with attribut
	 */
	public boolean activateJob(Attributes<String> attr, long initJobId, Connection con) throws InterruptedException,
			LockException, SQLException {
		// Collects suspended jobs for which every attribute in attr passes matchActivateAttr, so
		// an empty attr matches every suspended job. Matching runs under the jobs lock and
		// activation afterwards, so activateJob can lock each job; the selection text lists the
		// attributes.
		if (log.isDebugEnabled()) {
			log.debug("attr: " + attr.get(-1, ',') + ", initJiobId: " + initJobId);
		}

		Map<Long, Attributes<String>> id = new HashMap<Long, Attributes<String>>();
		synchronized (jobs) {
			Iterator<IJob> it = jobs.values().iterator();
			while (it.hasNext()) {
				IJob job = it.next();
				if (job.isSuspended()) {
					Iterator<Attribute<String>> ita;
					boolean matched = true;
					ita = attr.get().iterator();
					while (ita.hasNext() && matched) {
						if (!job.matchActivateAttr(ita.next())) {
							matched = false;
						}
					}
					if (matched) {
						id.put(job.getId(), attr);
					}
				}
			}
		}

		Iterator<Long> it = id.keySet().iterator();

		while (it.hasNext()) {
			Long jobid = it.next();
			activateJob(jobid.longValue(), initJobId, con, "Selected by ACTIVATE_ATTR=" + id.get(jobid).get(-1, ' '));
		}
		return true;
	}

	/**
	 * activate all jobs
	 */
	public boolean activateAllJobs(long initJobId, Connection con) throws InterruptedException, LockException,
			SQLException {
		// Ids are gathered under the jobs lock and activated after it is released, so each
		// activateJob call can take its own global lock.
		long[] ids;

		int x;
		synchronized (jobs) {
			ids = new long[jobs.size()];
			x = 0;
			Iterator<IJob> it = jobs.values().iterator();
			while (it.hasNext()) {
				IJob job = it.next();
				if (job.isSuspended()) {
					ids[x] = job.getId();
				}
				x++;
			}
			x = 0;
		}
		for (; x < ids.length; x++) {
			activateJob(ids[x], initJobId, con, "Selected by JOB_ID");
		}

		return true;
	}

	/**
	 * activate a job
	 */
	public boolean activateJob(long id, long initJobId, Connection con, String selection) throws InterruptedException,
			LockException, SQLException {

		// Activates a job unless it has status 4 or 2. It leaves activateQueue, is activated on
		// the given connection and, when this call holds the lock, committed and broadcast. If
		// activation leaves the job at status 4, the end accounting and the logbook end entry are
		// written at once. The job is dispatched afterwards unless it activated itself.
		if (log.isDebugEnabled()) {
			log.debug("Activate job ID: " + id + " from job ID: " + initJobId);
		}

		LockJob lj = null;

		IJob job = getJob(id);

		// lock job
		if (id != initJobId) {
			lj = new LockJob(id);
			lockDaemon.globalLock(lj);
		}

		try {
			if (job != null && job.getStatus() != 4 && job.getStatus() != 2) {
				JobStep js = job.getCurrentStep();
				Logbook.getLogbook().deSuspJob(job.getName(), job.getId(), js.getName(), js.getStepNo(), js.getRetry(),
						selection);
				try {
					// The job leaves activateQueue before activation, so that queue does not
					// activate it a second time.
					activateQueue.remove(id);
					job.activate(con);
					if (lj != null) {
						con.commit();
						sendUpdateJob(job);
					}
				} catch (SQLException e) {
					if (lj != null) {
						con.rollback();
					}
					throw e;
				}
				if (job.getStatus() == 4) {
					if (log.isDebugEnabled()) {
						log.debug("End job, ID: " + job.getId());
						log.debug("End job, getJsl: " + job.getJsl());
					}
					accWriteEnd((CtrlJob) job, con);
					Logbook.getLogbook().endJob(job.getName(), job.getId(), job.getEvt().getId(), job.getId(),
							((CtrlJob) job).getLastRc());
				}
			}
		} finally {
			// unlock job
			if (lj != null) {
				try {
					lockDaemon.globalUnLock(lj);
				} catch (LockException e) {
					log.error("activateJob, unlock", e);
				}
			}
		}

		if (job != null && id != initJobId) {
			dispatch(job);
		}
		return true;
	}

	/**
	 * suspend all jobs
	 */
	public boolean suspendAllJobs(Attributes<String> activateAttr, long time, long initJobId, Connection con)
			throws InterruptedException {
		// Ids are copied under the jobs lock and suspended one by one afterwards, each with its
		// own lock.
		long[] ids;
		int x;
		synchronized (jobs) {
			ids = new long[jobs.size()];
			x = 0;
			Iterator<IJob> it = jobs.values().iterator();
			while (it.hasNext()) {
				ids[x] = it.next().getId();
				x++;
			}
			x = 0;
		}

		for (; x < ids.length; x++) {
			suspendJob(ids[x], activateAttr, time, initJobId, con);
		}
		return true;
	}

	/**
	 * suspend job
	 */
	public boolean suspendJob(long id, Attributes<String> activateAttr, long time, long initJobId, Connection con)
			throws InterruptedException {

		// Only jobs with status 1, 3 or 5 are suspended; any other status leaves the job untouched
		// and skips the dispatch. A status 5 job is not unqueued. The logbook names the next step
		// or, if there is none, the current one. A lock failure returns false, and an SQLException
		// is rethrown wrapped in a RuntimeException.
		LockJob lj = null;
		JobStep suspStep = null;
		IJob job = getJob(id);

		// lock job
		if (id != initJobId) {
			lj = new LockJob(id);
			try {
				lockDaemon.globalLock(lj);
			} catch (LockException e) {
				log.error("suspendjob, lock", e);
				Logbook.getLogbook().error("Cannot lock job " + id + ": " + e.getMessage());
				return false;
			}
		}

		try {
			if (log.isTraceEnabled()) {
				log.trace("suspend job " + id + " from job " + initJobId);
			}

			if (job != null) {
				int status = job.getStatus();
				if (status == 1 || status == 3 || status == 5) {
					try {
						if (status != 5) {
							unqueue(job, false);
						}
						job.suspend(time, activateAttr, con);
						suspStep = job.getNextJs();
						if ((suspStep == null)) {
							suspStep = job.getCurrentStep();
						}
						if (job.getEvt().getAttr() == null && job.getEvt().getParams() == null
								&& job.getEvt().getRefNo() == "") {
							job.update(con);
						}

						Logbook.getLogbook().suspendJob(
								job.getName(),
								job.getId(),
								suspStep.getName(),
								job.getId() + "." + suspStep.getStepNo() + "." + suspStep.getRetry(),
								job.getActivateDate(), activateAttr);
						if (lj != null) {
							con.commit();
							sendUpdateJob(job);
						}
					} catch (SQLException e) {
						Logbook.getLogbook().error(
								"suspend job " + id + " attributes: " + activateAttr.get(-1, ','));
						log.error("suspend job " + id, e);
						throw new RuntimeException(e);
					}
				} else {
					job = null;
				}
			}
		} finally {
			// unlock job
			if (lj != null) {
				try {
					lockDaemon.globalUnLock(lj);
				} catch (LockException e) {
					log.error("suspendjob, unlock", e);
				}
			}
		}
		if (job != null && id != initJobId) {
			dispatch(job);
		}
		return true;
	}

	/**
	 * Kill ALL job and event
	 */
	public boolean killAllJobs(boolean kill, long initJobId) throws InterruptedException, SQLException, IOException {
		// Snapshots all ids under the jobs lock, then kills each job; with kill true their events
		// are deleted as well.
		long[] ids;
		int x;
		synchronized (jobs) {
			ids = new long[jobs.size()];
			x = 0;
			Iterator<IJob> it = jobs.values().iterator();
			while (it.hasNext()) {
				ids[x] = it.next().getId();
				x++;
			}
			x = 0;
		}
		for (; x < ids.length; x++) {
			killJob(ids[x], kill, initJobId);
		}
		return true;
	}

	/**
	 * Kill job and event
	 */
	public synchronized boolean killJob(long id, boolean kill, long initJobId) throws InterruptedException,
			SQLException, IOException {
		// Synchronized on the dispatcher, so kills run one at a time. The lock is taken before the
		// lookup, which retries only 20 times, about 10 s while the master restarts. A job still
		// in the table is removed from the database and the table, then from its queues; with kill
		// true its event is deleted and dropped from eventRemoveQueue too. Returns true when the
		// job was found, false when locking failed or no job exists.
		log.trace("(" + initJobId + ") kill_job: " + id);
		LockJob lj = null;

		// lock job
		if (id != initJobId) {
			lj = new LockJob(id);
			try {
				lockDaemon.globalLock(lj);
			} catch (LockException e) {
				log.error("killjob, lock", e);
				Logbook.getLogbook().error("Cannot lock job " + id + ": " + e.getMessage());
				return false;
			}
		}

		IJob job = getJobWithRetry(id, 20);

		try {
			if (job != null && jobs.containsKey(id)) {
				boolean removed = remove(job, false);
				if (removed) {
					// unqueue gets kill true here, so the job and its sequenced steps are released
					// from the sequence queues as well.
					unqueue(job, true);
					if (kill) {
						IRemovable evt = (IRemovable) job.getEvt();
						eventRemoveQueue.remove(id);
						remove(evt, false);
					}
					return true;
				}
			}
			if (job != null) {
				return true;
			}
			return false;
		} finally {
			// unlock job
			if (lj != null) {
				try {
					lockDaemon.globalUnLock(lj);
				} catch (LockException e) {
					log.error("killjob, unlock", e);
				}
			}
		}
	}

	/**
	 * Remove job and event from queues.
	 */
	protected void unqueue(IJob job, boolean kill) {
		// The switch relies on fall-through: status 5 releases the slave's running-job slot and
		// continues into the handling for 1, 2 and 3; with kill the sequence queues are released;
		// jobs that were not active leave the sleep, run and activate queues; then the default
		// branch drops a grouped current step from groupQueue. Status 4 jumps to its own case and
		// only leaves jobRemoveQueue, since a case label matches wherever default stands.
		boolean active = false;
		switch (job.getStatus()) {
		case 5:
			try {
				if (log.isTraceEnabled()) {
					log.trace(">>> del job:" + job);
				} else if (log.isDebugEnabled()) {
					log.debug(">>> del job ID:" + job.getId());
				}
				if (log.isTraceEnabled()) {
					log.trace("CtrlDispAppl:unqueue[job=" + job.getId() + ", slave=" + 
									getSlave(job.getLastFc().getSlave()).getName() + 
									"]: unlocked slave.");
				}
				getSlave(job.getLastFc().getSlave()).delRunningJob();
			} catch (LockException e) {
				log.error("unlock slave", e);
			}
			active = true;
			// fall through
		case 1:
		case 2:
		case 3:
			if (kill) {
				if (job.isSeq()) {
					jobSeqQueue.jobDone(job);
				}
				Iterator<JobStep> it = job.getSeqSteps().iterator();
				while (it.hasNext()) {
					jobStepSeqQueue.jobStepDone((IJobStep) it.next());
				}
			}
			if (!active) {
				sleepQueue.remove(job, kill);
				runQueue.remove(job);
				if (job.isSuspended()) {
					activateQueue.remove(job.getId());
				}
			}
			// fall through
		default:
			if ((job.getVarTable() != null)) {
				CtrlJobStep js = (CtrlJobStep) job.getCurrentStep();
				if (js.isGrouped()) {
					groupQueue.removeJs(js);
				}
			}
			break;
		case 4:
			jobRemoveQueue.remove(job.getId());
			break;
		}
	}

	/**
	 * Starts a background reconfig only while RUNNING and when none is in progress: shutdown(true)
	 * keeps the client applications and the event removal queue, then startUp reads the new
	 * configuration. A failed startUp ends in a full shutdown. The finally block clears
	 * reconfigThread so a later reconfig can run, and the disconnect counter is reset so clients
	 * can be told again.
	 */
	public synchronized boolean reconfig() {
		if (status == Status.RUNNING && reconfigThread == null) {
			lastReconfig = System.currentTimeMillis();
			reconfigThread = new ManagedRunnableImpl() {
				public void doRun() {
					try {
						setName("reconfig." + System.currentTimeMillis());
						shutdown(true);
						try {
							// startUp takes readRuntime from the freshly read configuration when
							// reconfig is true, so the value passed here is replaced.
							startUp(ediboss.readRuntimeOnRcf(), true);
						} catch (Exception e) {
							Logbook.getLogbook().error("Reconfig failed: " + e.getMessage());
							log.error("Reconfig failed", e);
							shutdown(false);
						}
					} finally {
						reconfigThread = null;
					}
				}
			};
			reconfigThread.start();
			nbOfDisconnectObjBwrSent = 0;
			return true;
		}
		// The same message is logged when the master is simply not RUNNING.
		Logbook.getLogbook().error("reconfig: start already in progress");
		return false;
	}

	/**
	 * shutting down the server in a separate thread.
	 */
	public boolean shutdownThread() {
		// Returns at once and runs a full shutdown on its own thread.
		new ManagedRunnableImpl() {
			public void doRun() {
				setName("shutdown." + System.currentTimeMillis());
				shutdown(false);
			}
		}.start();
		return true;
	} // shutdownThread

	/**
	 * don't shutdown JoseAppl in case of reconfig
	 */
	public boolean shutdown(boolean rcf) {
		// With rcf true (reconfig) the port daemon is only marked stopped, JoseAppl clients stay
		// connected, log protocol applications are pinged and the event removal queue survives;
		// with rcf false the port closes, JoseAppls shut down and the final status is DOWN.
		// Accounting closes first, then the scheduler, run queue, slaves, queues, lock daemon and
		// pools; each accounting failure is logged without stopping the rest.
		log.info("Shutting down Java Master. Reconfig: " + rcf);
		Logbook.getLogbook().info("Shutting down Java Master. Reconfig: " + rcf);

		if (rcf) {
			lpmd.setStopped(true);
		} else {
			shutdownPort("Shutdown of CtrlDispAppl.");
		}
		if (fileAccounting != null) {
			log.info("Closing accounting file.");
			try {
				fileAccounting.close();
				fileAccounting = null;
			} catch (Exception e) {
				log.error("Cannot close accounting file: ", e);
				Logbook.getLogbook().error("Cannot close accounting file: " + e);
			}
		}

		if (dbAccounting != null) {
			log.info("Closing DB accounting.");
			try {
				dbAccounting.close();
				dbAccounting = null;
			} catch (Exception e) {
				log.error("Cannot close DB accounting : ", e);
				Logbook.getLogbook().error("Cannot close DB accounting : " + e);
			}
		}

		if (rcbAccounting != null) {
			log.info("Closing RCB accounting file.");
			try {
				rcbAccounting.close();
				rcbAccounting = null;
			} catch (Exception e) {
				log.error("Cannot close RCB accounting file: ", e);
				Logbook.getLogbook().error("Cannot close RCB accounting file: " + e);
			}
		}

		if (sentinelConn != null) {
			log.info("Closing Sentinel accounting connection.");
			try {
				sentinelConn.close();
				sentinelConn = null;
			} catch (Exception e) {
				log.error("Cannot close Sentinel accounting: ", e);
				Logbook.getLogbook().error("Cannot close Sentinel accounting: " + e);
			}
		}

		log.info("Shutting down Job Select time scheduler.");
		if (cfgJSelectSchedulerTimer != null) {
			cfgJSelectSchedulerTimer.stop();
		}

		// -- shutdown the run queue
		if (runQueue != null) {
			runQueue.shutdown(slaves);
		}

		// -- shutdown the slaves
		log.info("Shutting down Slave handler.");
		slaves.shutdown();

		// The status drops to STARTING before the queues go down, so concurrent job lookups wait
		// in getJobWithRetry instead of failing.
		status = Status.STARTING;

		// -- shutdown the OB Appls if not reconfig
		if (!rcf) {
			log.info("Shutting down Object Browser Applications.");
			shutdownJoseAppl();
		} else {
			pingLogprotAppl();
		}

		// -- shutdown the queues
		if (groupQueue != null) {
			log.info("Shutting down queues.");
			groupQueue.shutdown();
			log.info("GroupQueue down");
			jobSeqQueue.shutdown();
			log.info("JobSeqQueue down");
			jobStepSeqQueue.shutdown();
			log.info("JobStepSeqQueue down");
			sleepQueue.shutdown();
			log.info("SleepQueue down");
			if (!rcf) {
				eventRemoveQueue.shutdown();
				log.info("EventRemoveQueue down");
				eventRemoveQueue = null;
			}
			jobRemoveQueue.shutdown();
			log.info("JobRemoveQueue down");
			activateQueue.shutdown();
			log.info("ActivateQueue down");
			fcKillQueue.shutdown();
			log.info("FcKillQueue down");
		}

		// Lockdaemon may already be shutdown by database issues
		log.info("Shutting down lock daemon.");
		if (lockDaemon.isRunning()) {
			lockDaemon.shutdown(rcf);
		}

		if (threadPool != null) {
			log.info("Shutting down Runtime thread pool.");
			// shutdownNow interrupts running tasks and discards the queued ones.
			threadPool.shutdownNow();
			log.info("Shutting down Remove_jobs thread pool.");
			removeThreadPool.shutdownNow();
		}

		// -- clean the thread statistic
		WorkerThread.cleanStat();

		log.info("Shutting down Java Master done.");
		if (log.isTraceEnabled()) {
			log.trace("Remaining locks: " + lockDaemon.getLockStacks());
		}
		Logbook.getLogbook().info("Shutting down Java Master done.");
		if (!rcf) {
			status = Status.DOWN;
		}
		return true;
	} // shutdown

	public ThreadPoolExecutor getThreadPool() {
		return threadPool;
	}

	public ThreadPoolExecutor getRemoveThreadPool() {
		return removeThreadPool;
	}

	public CfgRc getCfgRc() {
		return cfgRc;
	}

	public CfgTimeWindow getCfgTimeWindow() {
		return cfgTimeWindow;
	}

	/**
	 * Ids come from sequences that use the current dataSource, so they follow a reconfig that
	 * replaced the pool.
	 */
	public long getNextApplId() throws SQLException, LockException {
		return applSequence.getNextId(dataSource);
	}

	/**
	 * Get the next sequence number for events
	 */
	@Override
	public long getNextEventId() throws SQLException, LockException {
		return eventSequence.getNextId(dataSource);
	}

	public long getNextCmdId() throws SQLException, LockException {
		return cmdSequence.getNextId(dataSource);
	}

	/**
	 * returns the jobs hashmap.
	 */
	public Map<Long, IJob> getJobs() {
		// Returns the live table, not a copy; iterate it only while synchronized on the returned
		// map, and expect a restart to replace it.
		return jobs;
	}

	// -- MAPPING TABLE HANDLING --

	public boolean eventExists(long id) throws InterruptedException {
		// An event counts as existing while its job is in the table or while it still waits in
		// eventRemoveQueue; getJob can block during a restart.
		if (getJob(id) != null) {
			return true;
		}
		return eventRemoveQueue.contains(id);
	}

	/**
	 * returns a list of all slave handlers
	 */
	public List<SlaveHandler> getSlaveList() {
		// Copies the handlers into a new list so callers can iterate without touching the tree.
		List<SlaveHandler> ret = new ArrayList<SlaveHandler>();
		Iterator<SlaveHandler> it = slaves.iterator();
		while (it.hasNext()) {
			ret.add(it.next());
		}
		return ret;
	}

	public SlaveHandler getSlaveHandler(String name) {
		// A null name yields null without a tree lookup.
		return (name == null) ? null : slaves.get(name);
	}

	/**
	 * Only handlers whose slave connection type is BUILTIN are returned; newJob hands this list to
	 * JslBuiltin jobs.
	 */
	public List<SlaveHandler> getBicSlaveHandler() {
		List<SlaveHandler> ret = new ArrayList<SlaveHandler>();
		Iterator<SlaveHandler> it = slaves.iterator();
		while (it.hasNext()) {
			SlaveHandler sh = it.next();
			if (sh.getSlave().getConnectionType() == CtrlSlave.ConnectionType.BUILTIN) {
				ret.add(sh);
			}
		}
		return ret;
	}

	/**
	 * returns slave object for a certain InetAddr.
	 */
	public SlaveHandler getSlaveHandler(InetAddress inetAddr) {
		// Linear scan that returns the first handler whose slave's address list contains inetAddr,
		// or null.
		CtrlSlave slave = null;
		SlaveHandler slaveHandler = null;
		if (log.isTraceEnabled()) {
			log.trace("getSlaveHandler start: " + inetAddr);
		}

		Iterator<SlaveHandler> it = slaves.iterator();
		while (it.hasNext()) {
			slaveHandler = it.next();
			slave = slaveHandler.getSlave();
			if (log.isDebugEnabled()) {
				log.debug("Check slave: " + slave.getName());
			}
			if (slave.containsIp(inetAddr)) {
				if (log.isTraceEnabled()) {
					log.trace("getSlaveHandler end:" + slave);
				}
				return slaveHandler;
			}
		}
		log.trace("getSlaveHandler end: <null>");
		return null;
	}

	/**
	 * returns slave object for a certain Name.
	 */
	public CtrlSlave getSlave(String name) {
		SlaveHandler sh;
		if ((sh = getSlaveHandler(name)) == null) {
			return null;
		}
		return sh.getSlave();
	}

	/**
	 * get slave from IP address
	 */
	public CtrlSlave getSlave(InetAddress inetAddr) {
		SlaveHandler sh;
		if ((sh = getSlaveHandler(inetAddr)) == null) {
			return null;
		}
		return sh.getSlave();
	}

	// -- GLOBAL_ATTR HANDLING --

	/**
	 * catch the $global(...) variables...
	 */
	public Globals getGlobals() {
		return globals;
	}

	/**
	 * add memory status to stringBuilder
	 * @param stat StringBuilder
	 */
	public void addMemStatus(StringBuilder stat) {
		MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
		MemoryUsage heap = mem.getHeapMemoryUsage();
		MemoryUsage nonHeap = mem.getNonHeapMemoryUsage();

		stat.append("Heap (MByte):       ");
		addMemData(stat, heap);
		stat.append('\n');

		stat.append("non Heap (MByte):   ");
		addMemData(stat, nonHeap);
		stat.append('\n');

		stat.append("loaded classes:     ");
		stat.append(ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());
		stat.append('\n');
	}

	/**
	 * Values are bytes divided by 1048576, so whole MiB with the remainder dropped; free is
	 * committed minus used. Example: used 314572800 and committed 524288000 give "used: 300/free:
	 * 200/total: 500". An undefined maximum, reported by the JVM as -1, prints as 0.
	 */
	public void addMemData(StringBuilder stat, MemoryUsage mem) {
		stat.append("used: ");
		stat.append(mem.getUsed() / 1048576);
		stat.append("/free: ");
		stat.append((mem.getCommitted() - mem.getUsed()) / 1048576);
		stat.append("/total: ");
		stat.append(mem.getCommitted() / 1048576);
		stat.append("/max: ");
		stat.append(mem.getMax() / 1048576);
	}

	/**
	 * add DB status to stringBuilder
	 * @param stat StringBuilder
	 */
	public void addDBStatus(StringBuilder stat) {
		stat.append("DBIPool:            used: ");
		stat.append(dbiPool.getInUse());
		stat.append('\n');
	}

	public void addUptimeStatus(StringBuilder stat) {
		// Uptime is converted from milliseconds to whole seconds before formatting.
		long uptime = ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
		stat.append("Uptime:             ");
		appendTimeString(stat, uptime);
		stat.append('\n');
		stat.append("Last Reconfig:      " + DATE_FORMAT.format(new Date(lastReconfig)));
		stat.append('\n');
	}

	public static void appendTimeString(StringBuilder stat, long time) {
		// Splits seconds into days, hours, minutes and seconds and pads the last three to two
		// digits; the day part appears only when non-zero. Example: 90061 gives "1d 01:01:01" and
		// 3725 gives "01:02:05".
		long uptimeS = time % 60;
		long uptimeM = (time / 60) % 60;
		long uptimeH = (time / 3600) % 24;
		long uptimeD = (time / 3600) / 24;
		stat.append(((uptimeD > 0) ? uptimeD + "d " : "") + ((uptimeH > 9) ? uptimeH : "0" + uptimeH) + ':'
				+ ((uptimeM > 9) ? uptimeM : "0" + uptimeM) + ':' + ((uptimeS > 9) ? uptimeS : "0" + uptimeS));
	}

	public void addThreadsStatus(StringBuilder stat) {
		// Reads both pools directly, so it expects startUp to have created them.
		stat.append("Threads:            " + Thread.activeCount() + "/peak: "
				+ ManagementFactory.getThreadMXBean().getPeakThreadCount() + '\n');
		stat.append("RuntimeThreadPool:         Complete: " + threadPool.getCompletedTaskCount() + ", CoreSize: "
				+ threadPool.getCorePoolSize() + ", Size: " + threadPool.getPoolSize() + ", Active: "
				+ threadPool.getActiveCount() + ", Queue: " + threadPool.getQueue().size() + '\n');
		stat.append("RemoveJobsThreadPool:         Complete: " + removeThreadPool.getCompletedTaskCount() + ", CoreSize: "
				+ removeThreadPool.getCorePoolSize() + ", Size: " + removeThreadPool.getPoolSize() + ", Active: "
				+ removeThreadPool.getActiveCount() + ", Queue: " + removeThreadPool.getQueue().size() + '\n');
		stat.append("WorkerThread:       " + WorkerThread.getStatus() + '\n');
	}

	public void addMasterPortStatus(StringBuilder stat) {
		stat.append("\nMaster Port Daemon: " + (lpmd != null ? lpmd.getStatus() : "-"));
		stat.append('\n');
	}

	public void addApplicationsStatus(StringBuilder stat) {
		// The count is read before taking the appl lock, so it can differ from the number of lines
		// listed.
		stat.append("\nApplications:    " + appl.size() + '\n');
		synchronized (appl) {
			Iterator<Appl> it = appl.values().iterator();
			while (it.hasNext()) {
				stat.append("    " + it.next().getStatus() + '\n');
			}
		}
		stat.append("\n");
	}

	/**
	 * to shutdown joseAppl in case of failure in reconfig
	 */
	public void shutdownJoseAppl() {
		// Shuts down each JoseAppl and logs failures one by one, so one failing client does not
		// stop the others; the applications remain registered in appl.
		if (log.isDebugEnabled()) {
			log.debug("shutdownJoseAppl start: ");
		}
		synchronized (appl) {
			Iterator<Appl> it = appl.values().iterator();
			while (it.hasNext()) {
				Appl appl = it.next();
				if (appl instanceof JoseAppl) {
					if (log.isDebugEnabled()) {
						log.debug("shutdown: " + appl.getStatus());
					}
					try {
						appl.shutdown();
					} catch (Exception e) {
						log.error("Cannot shutdown JoseAppl: " + appl.getStatus(), e);
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("ignore: " + appl.getStatus());
					}
				}
			}
		}
	}

	/**
	 * to ping the logprot applications in case of reconfig
	 */
	public void pingLogprotAppl() {
		// Hands every LogProtApp to PingThreads, waits until they are done, then unregisters each
		// application that ended up in toRemove; JoseAppl clients are skipped. The removal loop
		// holds the appl lock and removeAppl enters it again, which Java monitors allow.
		if (log.isDebugEnabled()) {
			log.debug("shutdownJoseAppl start: ");
		}
		List<Appl> toRemove = new LinkedList<Appl>();
		PingThreads pt = new PingThreads(this, toRemove);
		synchronized (appl) {
			Iterator<Appl> it = appl.values().iterator();
			while (it.hasNext()) {
				Appl appl = it.next();
				if (appl instanceof JoseAppl) {
					continue;
				}
				if (appl instanceof LogProtApp) {
					if (log.isDebugEnabled()) {
						log.debug("shutdown: " + appl.getStatus());
					}
					pt.newApp((LogProtApp) appl);
				}
			}
		}
		pt.wait4ready();
		synchronized (appl) {
			Iterator<Appl> it = toRemove.iterator();
			while (it.hasNext()) {
				removeAppl(it.next().getId());
			}
		}
	}

	/**
	 * generates a status String of the server.
	 */
	public String getStatus() {
		return getStatus(false);
	}

	public String getStatus(boolean verbose) {
		// Queue details are added only while RUNNING, because during startup or reconfig the queue
		// fields may belong to a shut-down or half-built set.
		StringBuilder stat = new StringBuilder("Jobs:               " + jobs.size() + '\n');
		addMemStatus(stat);
		addDBStatus(stat);
		addUptimeStatus(stat);
		addThreadsStatus(stat);
		if (status == Status.RUNNING) {
			stat.append("JobSeq queue:       " + jobSeqQueue.getStatus(verbose) + '\n');
			stat.append("JobStepSeq queue:   " + jobStepSeqQueue.getStatus(verbose) + '\n');
			stat.append("Sleeping queue:     " + sleepQueue.getStatus(verbose) + '\n');
			stat.append("FcGroup queue:      " + groupQueue.getStatus(verbose) + '\n');
			stat.append("Run queue:          " + runQueue.getStatus(verbose) + '\n');
			stat.append("Activate queue:     " + activateQueue.getStatus(verbose) + '\n');
			stat.append("Job Remove queue:   " + jobRemoveQueue.getStatus(verbose) + '\n');
			stat.append("Event Remove queue: " + eventRemoveQueue.getStatus(verbose) + '\n');
			stat.append("Fc Kill queue:      " + fcKillQueue.getStatus(verbose) + '\n');
		}

		addMasterPortStatus(stat);
		slaves.addSlavesStatus(stat);
		addApplicationsStatus(stat);
		stat.append(lockDaemon.getStatus());
		stat.append("\n\n");
		if (cfgJSelectScheduler != null) {
			stat.append(cfgJSelectScheduler.getStatus(verbose));
		}
		return stat.toString();
	}

	/**
	 * reads config, creates the necessary components and starts them.
	 */
	private void startUp(boolean readRuntime, boolean reconfig) throws Exception {

		// Runs on first start and on every reconfig. readRuntime selects between reloading all
		// jobs from the database and re-applying the new configuration to the job objects already
		// in memory; a reconfig also obtains a new connection pool and restarts the lock daemon on
		// it.
		LizCrypt license = null;

		log.info(" Master startUp begin");
		// A new configuration object is created on every call, so a reconfig sees the current
		// settings.
		ediboss = new TextEdiboss();

		if (reconfig) {
			readRuntime = ediboss.readRuntimeOnRcf();
		}

		if (log.isTraceEnabled()) {
			log.trace("ediboss:" + ediboss);
		}

		if (reconfig) {
			// The pool is replaced and the lock daemon restarted on the new data source before
			// anything below uses the database.
			dbiPool = starter.reconfig(ediboss);
			dataSource = dbiPool.getDataSource();
			lockDaemon.reStart(dataSource);
		}

		globals.setParEdiboss(ediboss);
		CtrlJob.setProtfileDir(ediboss.getProtfileDir());

		log.info("\n****************************************************\n" 
		+ "    "
				+ Logo.getCRString("Java Master", VERSION) 
				+ "\n\n" 
				+ "    Starting Java Master with configuration:\n" 
				+ "    slaveDclCfg     : "	+ ediboss.getSlavePath()
				+ "\n" 
				+ "    timeWindowCfg   : "	+ ediboss.getTimeWindowPath() 
				+ "\n" 
				+ "    rccPathCfg      : "	+ ediboss.getRccPath() 
				+ "\n" 
				+ "    fctnDclCfg      : "	+ ediboss.getFctnPath() 
				+ "\n" 
				+ "    jSelectCfg      : "	+ ediboss.getJslPath()
				+ "\n" 
				+ "    jobsDclCfg      : "	+ ediboss.getJobPath() 
				+ "\n" 
				+ "    logfilePath     : "	+ ediboss.getLogfilePath() 
				+ "\n\n" 
				+ "    accounting      : "	+ ediboss.getAccountingOn() 
				+ "\n" 
				+ "    accounting_in_db: " + ediboss.getAccountingInDb() 
				+ "\n" 
				+ "    rcbaccounting   : " + ediboss.getRcbAccountingOn() 
				+ "\n" 
				+ "    trkapipath      : " + ((null != ediboss.getTrkApiPath() 
						&& ediboss.getTrkApiPath().length() > 0)) 
				+ "\n\n" 
				+ "    masterServicePort: "	+ ediboss.getServerPort()
				+ "\n");
		log.info("\n****************************************************");
		// Derby or MySQL is recognized from the driver name; isDerby has to be set here because
		// checkLicense reads it further down.
		try (Connection con = getConnection()) {
			Logbook.configure(new ActisFile(ediboss.getLogfilePath()).toString(), con, ediboss.getServerPort());
			Logbook.getLogbook().start(version);
			String jdbcDriver = con.getMetaData().getDriverName();
			if (jdbcDriver.toUpperCase().contains("DERBY")) {
				log.info("db is derby: " + jdbcDriver);
				isDerby = true;
			} else if (jdbcDriver.toUpperCase().contains("MYSQL")) {
				isMySQL = true;
				log.info("db is not embedded derby: " + jdbcDriver);
			} else {
				log.info("db is not embedded derby: " + jdbcDriver);
			}
		}

		license = new LizCrypt(new ActisFile(ediboss.getLicensePath(), 1).toString());
		Logbook.getLogbook().license(license.getEntries());
		// RCB accounting and the Sentinel connection are created only when configured; without a
		// tracking path the Sentinel field is explicitly null.
		if (ediboss.getRcbAccountingOn()) {
			rcbAccounting = new RcbAccount(Logbook.getLogbook(), ediboss.getRcbAccountingOn(), ediboss
					.getRcbAccountfilePath());
		}

		if (ediboss.getTrkApiPath() != null) {
			sentinelConn = new Tsim2Sentinel(Logbook.getLogbook(), ediboss.getTrkApiPath());
		} else {
			sentinelConn = null;
		}

		if (log.isDebugEnabled()) {
			log.debug("RcbAccount object: " + rcbAccounting);
			log.debug("Tsim2Sentinel object: " + sentinelConn);
		}
		// A license violation throws IllegalAccessException here and aborts startUp before any
		// queue or slave is created.
		checkLicense(license);

		// Without the multithread license both pools shrink to one thread; a configured size of 8,
		// for example, becomes 1.
		if (!ediboss.hasMultiThread() && ediboss.getThreadPool() > 1) {
			log.info("no multithread license, set threadpool to 1");
			ediboss.setThreadPool(1);
			ediboss.setRemoveThreadPool(1);
		}
		// jobList is emptied here and refilled as jobs pass through newJob.
		jobList.clear();

		// Each queue is constructed with the queue created just before it (run, group, sleep, job
		// step sequence, job sequence), so this order cannot change.
		runQueue = new RunQueue(lockDaemon, this);
		groupQueue = new FcGroupQueue(runQueue, this);
		sleepQueue = new SleepQueue(groupQueue, this);
		jobStepSeqQueue = new JobStepSeqQueue(sleepQueue, this);
		jobSeqQueue = new JobSeqQueue(jobStepSeqQueue);
		jobRemoveQueue = new RemoveQueue(this, "jobRemoveQueue");
		// The event removal queue is replaced only when the runtime is reread; otherwise the
		// running one, which shutdown(true) left alive, keeps its entries.
		if (readRuntime) {
			if (eventRemoveQueue != null) {
				eventRemoveQueue.shutdown();
			}
			eventRemoveQueue = new RemoveQueue(this, "eventRemoveQueue");
		}
		activateQueue = new ActivateQueue(this);
		fcKillQueue = new FcKillQueue(this);
		// Core and maximum sizes are equal and core threads time out after 10 s, so idle pools
		// shrink to zero threads. The PriorityBlockingQueue is unbounded, so tasks are never
		// rejected for capacity, and it needs the submitted tasks to be mutually comparable.
		threadPool = new ThreadPoolExecutor(ediboss.getThreadPool(), ediboss.getThreadPool(), 10, TimeUnit.SECONDS,
				new PriorityBlockingQueue<Runnable>());
		threadPool.allowCoreThreadTimeOut(true);
		removeThreadPool = new ThreadPoolExecutor(ediboss.getRemoveThreadPool(), 
								ediboss.getRemoveThreadPool(), 10,TimeUnit.SECONDS,new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = Executors.defaultThreadFactory().newThread(r);
				// Threads of the removal pool run at priority 3, below the normal priority of 5.
				t.setPriority(3);
				return t;
			}
		});
		removeThreadPool.allowCoreThreadTimeOut(true);

		// Registered by name only for the dump files written by location.
		queues.put("runQueue", runQueue);
		queues.put("fcGroupQueue", groupQueue);
		queues.put("sleepQueue", sleepQueue);
		queues.put("jobStepSeqQueue", jobStepSeqQueue);
		queues.put("jobSeqQueue", jobSeqQueue);
		queues.put("jobRemoveQueue", jobRemoveQueue);
		queues.put("eventRemoveQueue", eventRemoveQueue);
		queues.put("activateQueue", activateQueue);
		queues.put("fcKillQueue", fcKillQueue);

		// Slaves are created before the function configuration because TextCfgFctn is built from
		// the slave tree.
		createSlaveHandler(new TextCfgSlave(ediboss.getSlaveFile()));
		cfgTimeWindow = new TextCfgTimeWindow(ediboss.getTimeWindowFile());
		// update the time windows of the existing job select config if the runtime is not re-read
		if (globals.getJSelect() != null && !readRuntime) {
			globals.getJSelect().updateTwCfg(cfgTimeWindow);
		}
		globals.setTimeWindow(cfgTimeWindow);
		cfgRc = new TextCfgRc(ediboss.getRccFile());

		// delete orphan cfgs from db <<
		try (Connection con = getConnection()) {
			ResultSet usedCfgjslResultSet;
			log.info("Executing 'select distinct x.id from ctrl_job j left join ctrl_cfgjsl x on x.id=j.jslid order by x.id' ...");
			// The left join yields SQL NULL for jobs whose jslid has no ctrl_cfgjsl row; getLong
			// reads that as 0, which only adds 0 to the used list.
			usedCfgjslResultSet = con.prepareStatement("select distinct x.id from ctrl_job j "
					+ "left join ctrl_cfgjsl x on x.id=j.jslid order by x.id").executeQuery();
			log.info("SELECT execution finished.");
			List<Long> usedCfgjsl = new LinkedList<Long>();
			while (usedCfgjslResultSet.next()) {
				usedCfgjsl.add(usedCfgjslResultSet.getLong(1));
			}
			log.info("Used cgfjsl: " + usedCfgjsl.size());

			ResultSet allCfgjslResultSet;
			log.info("Executing 'select id from ctrl_cfgjsl' ...");
			allCfgjslResultSet = con.prepareStatement("select id from ctrl_cfgjsl").executeQuery();
			log.info("SELECT execution finished.");

			List<Long> unusedCfgjsl = new LinkedList<Long>();
			while (allCfgjslResultSet.next()) {
				long l = allCfgjslResultSet.getLong(1);
				if (!usedCfgjsl.contains(l)) {
					unusedCfgjsl.add(l);
				}
			}
			log.info("Unused cgfjsl: " + unusedCfgjsl.size());

			PreparedStatement deleteStmtsCfgjobpar = con.prepareStatement("DELETE " + "FROM ctrl_cfgjobpar WHERE jslid = ?");
			PreparedStatement deleteStmtsCfgjsl = con.prepareStatement("DELETE " + "FROM ctrl_cfgjsl WHERE id = ?");
			log.info("Start deleting olg cfgjsl.");
			for (int i = 0; i < unusedCfgjsl.size(); i++) {
				long l = unusedCfgjsl.get(i);
				deleteStmtsCfgjobpar.setLong(1, l);
				deleteStmtsCfgjobpar.addBatch();
				deleteStmtsCfgjsl.setLong(1, l);
				deleteStmtsCfgjsl.addBatch();
				// Batches are flushed every 10000 ids and once more after the loop; 25000 unused
				// ids give flushes at 10000 and 20000 and a final one with 5000. In each flush
				// ctrl_cfgjobpar is executed before ctrl_cfgjsl.
				if ((i + 1) % 10000 == 0) {
					log.info("removing one batch of 10000 old cfgjsl ");
					deleteStmtsCfgjobpar.executeBatch();
					deleteStmtsCfgjsl.executeBatch();
					log.info("finished removing 10000 old cfgjsl ");
				}
			}
			log.info("removing one batch of less than 10000 old cfgjsl ");
			deleteStmtsCfgjobpar.executeBatch();
			deleteStmtsCfgjsl.executeBatch();
			log.info("finished removing old cfgjsl ");
			log.info("End deleting olg cfgjsl.");

			ResultSet usedCfgjobsResultSet;
			log.info("Executing 'select distinct x.id from ctrl_cfgjsl j left join ctrl_cfgjob x "
					+ "on x.id=j.jsid order by x.id' ...");
			usedCfgjobsResultSet = con.prepareStatement("select distinct x.id from ctrl_cfgjsl j left join "
					+ "ctrl_cfgjob x on x.id=j.jsid order by x.id").executeQuery();
			log.info("SELECT execution finished.");

			List<Long> usedCfgjobs = new LinkedList<Long>();
			while (usedCfgjobsResultSet.next()) {
				usedCfgjobs.add(usedCfgjobsResultSet.getLong(1));
			}
			log.info("Used cgfjobs: " + usedCfgjobs.size());

			ResultSet allCfgjobsResultSet;
			log.info("Executing 'select id from ctrl_cfgjob' ...");
			allCfgjobsResultSet = con.prepareStatement("select id from ctrl_cfgjob").executeQuery();
			log.info("SELECT execution finished.");

			List<Long> unusedCfgjobs = new LinkedList<Long>();
			while (allCfgjobsResultSet.next()) {
				if (!usedCfgjobs.contains(allCfgjobsResultSet.getLong(1))) {
					unusedCfgjobs.add(allCfgjobsResultSet.getLong(1));
				}
			}
			log.info("Unused cgfjobs " + unusedCfgjobs.size());

			PreparedStatement deleteStmtsCfgjspar = con.prepareStatement("DELETE " + "FROM ctrl_cfgjspar WHERE jsid = ?");
			PreparedStatement deleteStmtsCfgjsassign = con.prepareStatement("DELETE "
					+ "FROM ctrl_cfgjsassign WHERE jsid = ?");
			PreparedStatement deleteStmtsCfgjsrcreactionr = con.prepareStatement("DELETE "
					+ "FROM ctrl_cfgjsrcreaction WHERE jsid = ?");
			PreparedStatement deleteStmtsCfgjs = con.prepareStatement("DELETE " + "FROM ctrl_cfgjs WHERE id = ?");
			PreparedStatement deleteStmtsCfgjob = con.prepareStatement("DELETE " + "FROM ctrl_cfgjob WHERE id = ?");
			log.info("Start deleting olg cfgjobs.");
			for (int i = 0; i < unusedCfgjobs.size(); i++) {
				long cfgjobId = unusedCfgjobs.get(i);
				deleteStmtsCfgjspar.setLong(1, cfgjobId);
				deleteStmtsCfgjspar.addBatch();
				deleteStmtsCfgjsassign.setLong(1, cfgjobId);
				deleteStmtsCfgjsassign.addBatch();
				deleteStmtsCfgjsrcreactionr.setLong(1, cfgjobId);
				deleteStmtsCfgjsrcreactionr.addBatch();
				deleteStmtsCfgjs.setLong(1, cfgjobId);
				deleteStmtsCfgjs.addBatch();
				deleteStmtsCfgjob.setLong(1, cfgjobId);
				deleteStmtsCfgjob.addBatch();

				// Same flushing rule; in each flush the rows of the four tables keyed by jsid go
				// before the ctrl_cfgjob rows.
				if ((i + 1) % 10000 == 0) {
					log.info("removing one batch of 10000 old cfgjobs ");
					deleteStmtsCfgjspar.executeBatch();
					deleteStmtsCfgjsassign.executeBatch();
					deleteStmtsCfgjsrcreactionr.executeBatch();
					deleteStmtsCfgjs.executeBatch();
					deleteStmtsCfgjob.executeBatch();
					log.info("finished removing 10000 old cfgjobs ");
				}
			}
			log.info("removing one batch of less than 10000 old cfgjobs ");
			deleteStmtsCfgjspar.executeBatch();
			deleteStmtsCfgjsassign.executeBatch();
			deleteStmtsCfgjsrcreactionr.executeBatch();
			deleteStmtsCfgjs.executeBatch();
			deleteStmtsCfgjob.executeBatch();
			log.info("finished removing old cfgjobs ");
			log.info("End deleting olg cfgjobs.");
			// One commit covers both deletion passes, so the early flushed batches become
			// permanent together with the last ones.
			con.commit();
		} catch (Exception e) {
			log.error("marking of old cfg jobs/jsl failed", e);
		}

		// delete orphan cfgs from db >>
		globals.setJSelect(new TextCfgJSelect(ediboss.getJslFile(), ediboss.getJobFile(), cfgTimeWindow, cfgRc,
				globals.isClassic(), ediboss, jslSequence, dataSource, jsSequence));
		cfgFctn = new TextCfgFctn(slaves, cfgRc, ediboss.getFctnFile());
		// The scheduler timer is created here but started only after the jobs are in place.
		if (globals.startTimeEvents) {
			cfgJSelectScheduler = new CfgJSelectScheduler(globals.getJSelect(), this, new Date());
			cfgJSelectSchedulerTimer = new Timer<TimeEventEntry>(cfgJSelectScheduler);
		}

		// The port daemon is created now, or kept if it survived a reconfig; setStopped(false) is
		// called only after the jobs are loaded.
		startPort();
		if (readRuntime) {
			Logbook.getLogbook().info("startUp  | start read jobs");
			// Workflow result connections of the current events are saved by event id before the
			// table is replaced, so loadData can pass them on for the reloaded events.
			Hashtable<Long, WorkflowResultConnection> oldWfrConn = new Hashtable<Long, WorkflowResultConnection>();
			synchronized (jobs) {
				Iterator<IJob> it = jobs.values().iterator();
				while (it.hasNext()) {
					CtrlEvent event = (CtrlEvent) it.next().getEvt();
					if (event != null && event.getWFRConnection() != null) {
						oldWfrConn.put(event.getId(), event.getWFRConnection());
					}
				}
			}
			log.info("old wfr connections: " + oldWfrConn.size());

			// The table is replaced by an empty one sized from the configuration, and loading
			// continues on a separate thread, so startUp and the constructor return before the
			// jobs are available; the status stays STARTING until loading, port, scheduler and
			// slave handlers are done.
			jobs = new Hashtable<Long, IJob>(ediboss.getSizeJobHash());
			new ManagedRunnableImpl() {
				public void doRun() {
					try {
						setName("Job Loader");
					} catch (Exception e) {
						log.warn("can not set threat name", e);
					}

					int jobCnt = 0;
					try {
						jobCnt = loadData(reconfig, oldWfrConn);
						lpmd.setStopped(false);
						if (cfgJSelectSchedulerTimer != null) {
							cfgJSelectSchedulerTimer.start();
						}
						startSlaveHandler();
						status = Status.RUNNING;
					} catch (Throwable e) {
						Logbook.getLogbook().error("Loading data in startUp failed. : " + e);
						log.error("Loading data in startUp failed!", e);
						// A failed load triggers a full shutdown, so the status ends as DOWN.
						shutdown(false);
						return;
					}

					Logbook.getLogbook().info("startUp  | end read jobs: " + jobCnt);
				}
			}.start();
		} else {
			Logbook.getLogbook().info("startUp  | set new config to jobs");
			// Without a runtime reread the existing job objects are fed through StarterThreads
			// into a fresh table. With the system property reconfig.active.first set to true, jobs
			// other than status 4 go first and the status 4 jobs follow on a separate thread once
			// the master is RUNNING; when the property is absent, parseBoolean gives false and all
			// jobs go at once.
			boolean reconfigActiveFirst = Boolean.parseBoolean(System.getProperty("reconfig.active.first"));
			Map<Long, IJob> oldJobs = jobs;
			jobs = new Hashtable<Long, IJob>(ediboss.getSizeJobHash());
			StarterThreads st = new StarterThreads(this);
			{
				Iterator<IJob> it = oldJobs.values().iterator();
				while (it.hasNext()) {
					IJob job = it.next();
					if (reconfigActiveFirst) {
						if (job.getStatus() != 4) {
							st.newJob(job);
							it.remove();
						}
					} else {
						st.newJob(job);
					}
				}
			}
			// wait4ready blocks until the starter threads have handled every job, then
			// checkAllBusyFc asks the slaves about status 5 jobs before the queues start;
			// eventRemoveQueue is not started here because it kept running through the reconfig.
			st.wait4ready();
			checkAllBusyFc();

			groupQueue.start();
			jobSeqQueue.start();
			jobStepSeqQueue.start();
			jobRemoveQueue.start();
			activateQueue.start();

			lpmd.setStopped(false);
			if (cfgJSelectSchedulerTimer != null) {
				cfgJSelectSchedulerTimer.start();
			}
			startSlaveHandler();
			status = Status.RUNNING;
			if (reconfigActiveFirst) {
				log.info("Start not active jobs");
				// Exceptions while adding the status 4 jobs are ignored by this thread.
				Thread addOldJobs = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Iterator<IJob> it = oldJobs.values().iterator();
							while (it.hasNext()) {
								IJob job = it.next();
								st.newJob(job);
							}
						} catch (Exception e) {
						}
					}
				});
				addOldJobs.start();
			}
		}
	}

	/**
	 * check license
	 */
	private void checkLicense(LizCrypt license) throws IllegalAccessException {
		// The master feature is checked against the server port and version. Only if it passes are
		// the multithread feature, which sets the multithread flag either way, and the database
		// interface feature checked; the latter's result replaces the overall one when it passes
		// or when the database is not Derby, so on Derby a missing database interface license is
		// tolerated. A remaining non-zero code is logged and throws IllegalAccessException.
		ILicRc licRc = null;

		licRc = license.lizViolation(new String[] { MASTER_LICENSE }, "" + ediboss.getServerPort(),
				LICENSE_COMPONENT_EDIMAN_VERSION, true, true, 0);

		if (licRc.getLicRc() == 0) {
			ILicRc rcTmp = license.lizViolation(new String[] { MT_LICENSE }, null, null, true, true, 0);
			if (rcTmp.getLicRc() == 0) {
				ediboss.setMultiThread(true);
			} else {
				ediboss.setMultiThread(false);
			}
		}

		if (licRc.getLicRc() == 0) {
			ILicRc rcTmp = license.lizViolation(new String[] { DBIF_LICENSE }, null, null, true, true, 0);
			if (rcTmp.getLicRc() == 0 || !isDerby) {
				licRc = rcTmp;
			}
		}
		
		if (licRc.getLicRc() != 0) {
			log.error("License check failed with RC: " + licRc.getLicRc() + ", msg: " + licRc.getErrMsg());
			Logbook.getLogbook().error(
					"EDIMAN License problem: Stop" + "|" + "RC: " + licRc.getLicRc() + "|" + licRc.getErrMsg() + "|");

			throw new IllegalAccessException(licRc.getErrMsg());
		}
	} // checkLicense

	/***************************************************************************
	 * opens the DB accounting.
	 */
	private void openDbAccounting() {
		// Opens database accounting only when configured; a failure is logged and leaves the field
		// null, so the next accounting call tries again.
		try {
			if (ediboss.getAccountingInDb()) {
				dbAccounting = new DbAccounting(Logbook.getLogbook(), true, dataSource, ediboss);
			}

			if (log.isDebugEnabled()) {
				log.debug("Accounting object: " + dbAccounting);
			}
		} catch (Exception e) {
			log.error("Cannot open dbAccounting object!", e);
			Logbook.getLogbook().error("Cannot open dbAccounting object: " + e);
		}
	} // openDbAccounting

	/***************************************************************************
	 * opens the accounting file.
	 */
	private void openFileAccounting() {
		// Opens file accounting only when configured; a failure is logged and leaves the field
		// null, so the next accounting call tries again.
		try {
			if (ediboss.getAccountingInFile()) {
				fileAccounting = new StdAccount(Logbook.getLogbook(), true, ediboss.getAccountfileDir(), VERSION);
			}

			if (log.isDebugEnabled()) {
				log.debug("Accounting object: " + fileAccounting);
			}
		} catch (Exception e) {
			log.error("Cannot open fileAccounting object!", e);
			Logbook.getLogbook().error("Cannot open fileAccounting object: " + e);
		}
	} // openFileAccounting

	/**
	 * Announces a slave handler to every JoseAppl; the update and remove variants below follow the
	 * same pattern.
	 */
	public void sendNewSlave(SlaveHandler sh) {
		log.info("new Slave " + sh.getSlave().getName());
		synchronized (appl) {
			Iterator<Appl> ita = appl.values().iterator();
			while (ita.hasNext()) {
				Appl ap = ita.next();
				if (ap instanceof JoseAppl) {
					((JoseAppl) ap).newSlave(sh);
				}
			}
		}
	}

	public void sendUpdateSlave(SlaveHandler sh) {
		log.info("update Slave " + sh.getSlave().getName());
		synchronized (appl) {
			Iterator<Appl> ita = appl.values().iterator();
			while (ita.hasNext()) {
				Appl ap = ita.next();
				if (ap instanceof JoseAppl) {
					((JoseAppl) ap).updateSlave(sh);
				}
			}
		}
	}

	public void sendRemoveSlave(SlaveHandler sh) {
		log.info("remove Slave " + sh.getSlave().getName());
		synchronized (appl) {
			Iterator<Appl> ita = appl.values().iterator();
			while (ita.hasNext()) {
				Appl ap = ita.next();
				if (ap instanceof JoseAppl) {
					((JoseAppl) ap).removeSlave(sh);
				}
			}
		}
	}

	/**
	 * restarts all slave handlers.
	 */
	private void startSlaveHandler() {
		// Restarts each handler with the current run queue; a failing handler is logged and the
		// others still start.
		SlaveHandler sh;
		synchronized (slaves) {
			Iterator<SlaveHandler> it = slaves.iterator();
			while (it.hasNext()) {
				sh = it.next();
				try {
					sh.restart(runQueue);
				} catch (Exception e) {
					log.error("restartSlaveHandler", e);
					Logbook.getLogbook().error("could not start Slavehandler " + sh.getName() + ": " + e);
				}
			}
		}
	}

	/**
	 * creates all slavehandlers from the slave configuration.
	 */
	private void createSlaveHandler(CfgSlave cfgSlave) throws InterruptedException {
		// Builds a new slave tree from the configuration. Handlers whose name already exists are
		// kept and updated in place, new names get new handlers, and names left in oldSlaves are
		// announced to clients as removed. A handler whose update fails is left out of the new
		// tree and is therefore announced as removed too. The builtin registry is cleared first
		// and refilled through addSlaveHandler.
		SlaveHandler sh;
		synchronized (slaves) {
			TreeSlave oldSlaves = slaves;
			log.info("start slavehandler, old slaves: " + oldSlaves.size());
			slaves = new TreeSlave();
			// The outer lock is on the old tree, this one on the new tree while it is filled.
			synchronized (slaves) {
				CfgFctnEntry.removeBics();
				Iterator<CfgSlaveEntry> it = cfgSlave.getSlaves().iterator();
				while (it.hasNext()) {
					CfgSlaveEntry cse = it.next();
					if ((sh = oldSlaves.get(cse.getName())) != null) {
						try {
							sh.getSlave().updateSlave(cse);
							addSlaveHandler(sh);
							oldSlaves.remove(cse.getName());
							sendUpdateSlave(sh);
						} catch (UnknownHostException e) {
							Logbook.getLogbook().error(
									"unknown host <" + cse.getHost() + "> in slavedcl.cfg(" + cse.getName() + ')');
						} catch (Exception e) {
							log.error("updateSlave", e);
							Logbook.getLogbook().error("could not start Slavehandler " + cse.getName() + ": " + e);
						}
					} else {
						try {
							CtrlSlave slave = new CtrlSlave(cse, lockDaemon);
							sh = SlaveHandler.createSlaveHandler(slave, runQueue, this);
							addSlaveHandler(sh);
							sendNewSlave(sh);
						} catch (UnknownHostException e) {
							Logbook.getLogbook().error(
									"unknown host <" + cse.getHost() + "> in slavedcl.cfg(" + cse.getName() + ')');
						}
					}
				}
				Iterator<SlaveHandler> it1 = oldSlaves.iterator();
				while (it1.hasNext()) {
					sendRemoveSlave(it1.next());
				}
			}
		}
	}

	/**
	 * Insert a new slavehandler in slavelist.
	 * 
	 * @param sh
	 *            slave handler
	 */
	private void addSlaveHandler(SlaveHandler sh) throws InterruptedException {
		// BUILTIN handlers are also registered with CfgFctnEntry before they join the tree.
		if (sh.getSlave().getConnectionType() == CtrlSlave.ConnectionType.BUILTIN) {
			CfgFctnEntry.addBic(sh);
		}
		slaves.add(sh);
	}

	// - JOB HANDLING --------------------------------------------------------

	/**
	 * locate running job or return null
	 * 
	 * @param jobid
	 * @return job
	 */
	public IJob getJob(long jobid) throws InterruptedException {
		// Looks a job up with the default MAX_RETRIES.
		return getJobWithRetry(jobid, MAX_RETRIES);
	}

	public IJob getJobWithRetry(long jobid, int nrOfRetries) throws InterruptedException {
		// Id 0 is never looked up. A job found while RUNNING is returned at once, and one found
		// while not RUNNING is returned too. A missing job is looked for again up to nrOfRetries
		// times; getJobById sleeps 500 ms per attempt only while the status is STARTING, so a
		// RUNNING master returns null without waiting. If the status turned DOWN the lookup aborts
		// with InterruptedException. Example: during a reconfig a job that reappears after 3 s is
		// found on about the sixth attempt.
		if (jobid == 0) {
			log.info("jobid = 0, return null");
			return null;
		}
		IJob job;
		synchronized (jobs) {
			job = jobs.get(jobid);
		}
		if (job != null && status == Status.RUNNING) {
			return job;
		}
		if (job == null) {
			int i = 0;
			while (job == null && i < nrOfRetries) {
				job = getJobById(jobid);
				i++;
			}
			if (status == Status.DOWN) {
				throw new InterruptedException();
			}
			if (job == null) {
				log.warn("job " + jobid + " does not exist. Hint: could happened at master reconfig.");
			}
		}
		return job;
	}

	private IJob getJobById(long jobId) throws InterruptedException {
		IJob job = null;
		// if master is not running (reconfig event)
		if (!(status == Status.RUNNING || status == Status.DOWN)) {
			Thread.sleep(500);

			synchronized (jobs) {
				job = jobs.get(jobId);
			}
		}
		return job;
	}

	/**
	 * returns the instance of the LockDaemon.
	 */
	public LockDaemon getLockDaemon() {
		return lockDaemon;
	}

	/**
	 * Loads the stored job and job select configuration, then lets Loader rebuild the jobs; the
	 * loop repeats while the loader reports a negative count. On first start a failure is rethrown
	 * at once; during a reconfig up to five attempts run, each retry preceded by a 10 s pause and
	 * an empty job table. Afterwards status 5 jobs are checked with their slaves and the queues
	 * start. The result is the number of jobs in the table.
	 */
	private int loadData(boolean reconfig, Hashtable<Long, WorkflowResultConnection> oldWfrConn) throws Throwable {
		Map<Long, CfgJobEntry> oldJob = null;
		Map<Long, CfgJSelectEntry> oldJsl = null;
		int active = -1;
		int maxRetry = 4;
		int retryDelay = 10; // in sec
		int retry = 0;
		while (active < 0) {
			if (retry > 0) {
				Logbook.getLogbook().error("wait 10s to retry " + retry);
				try {
					// An interrupt during the pause is ignored and the retry goes ahead.
					Thread.sleep(1000 * retryDelay);
				} catch (InterruptedException e) {
				}
				// A fresh table discards jobs that a failed attempt may already have added.
				jobs = new Hashtable<Long, IJob>(ediboss.getSizeJobHash());
			}
			try {
				oldJob = CfgJobEntry.load(dataSource, cfgTimeWindow, getCfgRc());
				oldJsl = CfgJSelectEntry.load(dataSource, ediboss, cfgTimeWindow, oldJob);
				log.info("old cfgjob: " + oldJob.size());
				log.info("old cfgjsl: " + oldJsl.size());

				Logbook.getLogbook().info("Loading jobs.");
				active = Loader.loadJobs(this, oldJsl, eventRemoveQueue, oldWfrConn);
			} catch (Throwable e) {
				Logbook.getLogbook().error("load jobs: " + e.getMessage());
				log.error("load jobs", e);
				if (!(reconfig && retry < maxRetry)) {
					throw e;
				}
			}
			retry++;
		}
		checkAllBusyFc();

		groupQueue.start();
		jobSeqQueue.start();
		jobStepSeqQueue.start();
		activateQueue.start();
		eventRemoveQueue.start();
		jobRemoveQueue.start();

		return jobs.size();
	}

	private void updateUsedCfgJob(Map<Long, CfgJSelectEntry> oldJsl) {
		for (Map.Entry<Long, CfgJSelectEntry> entry : oldJsl.entrySet()) {
			CfgJSelectEntry cfgJSelectEntry = entry.getValue();
			CfgJobEntry cfgJobEntry = (CfgJobEntry) cfgJSelectEntry.getCfgJob();
			if (log.isDebugEnabled()) {
				log.debug("cfgJslEntry with id: " + cfgJSelectEntry.getId() + " is used by: "
						+ cfgJSelectEntry.getUsed() + " job(s)");
				log.debug("cfgJobEntry with id: " + cfgJobEntry.getId() + " is used by: " + cfgJobEntry.getUsed()
						+ " jslEntries");
			}
			if (!cfgJSelectEntry.isUsed()) {
				cfgJobEntry.setUsed(true);
			}
		}
	}

	/**
	 * pass a new job to the dispatcher. will start dispatching.
	 * 
	 * @param job
	 *            IExecutable
	 * @return successful
	 */
	@Override
	public boolean newJob(IExecutable job) throws SQLException, LockException {
		// Entry point for new jobs; they count as not loaded from the database, so accounting
		// start and client notification happen.
		return newJob(job, false);
	}

	/**
	 * A CtrlJob is entered under its global lock: a duplicate id keeps the existing job and
	 * returns false; a function configuration error sets and persists status 6; unfinished jobs
	 * join jobStepSeqQueue; new jobs write accounting start and are announced to JoseAppls; then
	 * the storm wall check runs and the job is dispatched while still locked. A JBpmJob is stored
	 * and signalled without locking, and a JslBuiltin gets the builtin slaves and is dispatched
	 * without being stored.
	 */
	protected boolean newJob(IExecutable job, boolean createdFromDB) throws SQLException, LockException {
		if (job instanceof CtrlJob) {
			CtrlJob cjob = (CtrlJob) job;
			LockJob lj = new LockJob(job.getId());
			lockDaemon.globalLock(lj);
			try {
				// put both inserts and returns a previous entry; a second job with id 7, for
				// example, finds the first one, which is put back so the original stays.
				IExecutable oldJob = jobs.put(job.getId(), cjob);
				if (oldJob != null) {
					jobs.put(job.getId(), (CtrlJob) oldJob);
					log.warn("CtrlDispAppl.newJob: job " + job.getId() + " already in hashtable!!!");
					return false;
				}
				jobList.add(cjob);
				try {
					cjob.setFctn(cfgFctn, dataSource);
				} catch (CfgException e) {
					Logbook.getLogbook().error("set fctn: " + e.getMessage());
					if (cjob.getStatus() != 6) {
						cjob.setStatus(6);
						Connection con = null;
						try {
							con = getConnection();
							cjob.update(con);
							con.commit();
						} finally {
							if (con != null) {
								con.close();
							}
						}
					}
				}
				if (cjob.getStatus() != 4) {
					// Jobs restored from the database that take part in sequences reload their
					// event attributes before joining jobStepSeqQueue when those attributes are
					// not in memory.
					if (createdFromDB && (cjob.isSeq() || cjob.getSeqSteps().size() > 0) && cjob.getEvt().getAttr() == null) {
						Connection con = getConnection();
						try {
							((CtrlEvent) cjob.getEvt()).reloadAttr(con);
						} finally {
							con.close();
						}
					}
					jobStepSeqQueue.newSeqJob(cjob);
				}
				if (!createdFromDB) {
					try {
						Connection con = getConnection();
						try {
							// Accounting start runs on a connection marked read-only and closed
							// without commit; a failure is only logged, so the job is still
							// dispatched.
							con.setReadOnly(true);
							accountingStartMsg(cjob, con);
						} finally {
							con.close();
						}
					} catch (Throwable e) {
						log.warn("error on write accounting start", e);
					}
					synchronized (appl) {
						Iterator<Appl> it = appl.values().iterator();
						while (it.hasNext()) {
							Appl ap = it.next();
							if (ap instanceof JoseAppl) {
								((JoseAppl) ap).newJob(cjob);
							}
						}
					}
				}
				SetEvtStormWall.doSuspStopJob(cjob, true);
				dispatch(cjob, createdFromDB);
			} finally {
				lockDaemon.globalUnLock(lj);
			}
		} else if (job instanceof JBpmJob) {
			jobs.put(job.getId(), (JBpmJob) job);
			jobList.add((IJob) job);
			((JBpmJob) job).signal();
		} else if (job instanceof JslBuiltin) {
			((JslBuiltin) job).setSlaves(getBicSlaveHandler());
			dispatch(job);
		} else {
			Logbook.getLogbook().error("unknown IExecutable: " + job.getClass());
		}
		return true;
	}

	/**
	 * dispatches the job of the process instance of this token.
	 * 
	 * @param token
	 *            Token
	 */
	protected void dispatch(Token token) throws InterruptedException {

		// The process instance id is used as the job id.
		if (log.isTraceEnabled()) {
			log.trace("dispatch start: " + token);
		} else if (log.isDebugEnabled()) {
			log.debug("dispatch start:");
		}

		ProcessInstance pi = token.getProcessInstance();
		IJob job = getJob(pi.getId());
		if (job == null) {
			Logbook.getLogbook().error("No job found: " + pi.getId());
		} else {
			dispatch(job);
		}
	}

	/**
	 * dispatches this executable.
	 * 
	 * @param executable
	 *            IExecutable
	 */
	public void dispatch(IExecutable executable) {
		// Live dispatch; createdFromDB false enables the side effects that a reload must not
		// repeat.
		dispatch(executable, false);
	}

	/**
	 * dispatches this job.
	 * 
	 * @param executable
	 *            IExecutable
	 */
	protected void dispatch(IExecutable executable, boolean createdFromDB) {
		// JslBuiltin goes straight to jobSeqQueue. A CtrlJob flagged by isRunJs goes to runQueue,
		// or to activateQueue when suspended. Otherwise the status decides: 1 and 3 run through
		// jobSeqQueue or wait in activateQueue when suspended; 5 waits for its result; 2 writes
		// retry-full records; 4 goes to jobRemoveQueue; 6 logs the stop. Since startUp creates
		// empty queues, several branches register restored sequence jobs with jobSeqQueue again
		// when createdFromDB is set.
		if (executable instanceof JslBuiltin) {
			jobSeqQueue.runJob(executable);
			return;
		}

		IJob job = (IJob) executable;
		if (log.isTraceEnabled()) {
			log.trace("dispatch start: job: " + job + ", createdFromDB: " + createdFromDB);
		} else if (log.isDebugEnabled()) {
			log.debug("dispatch start: job: " + job.getName() + "." + job.getId() + ", createdFromDB: " + createdFromDB);
		}
		Connection con = null;
		if (((CtrlJob) job).isRunJs()) {
			if (!job.isSuspended()) {
				if (log.isDebugEnabled()) {
					log.debug("call runQueue.startJob: " + job.getName() + "." + job.getId());
				} else if (log.isTraceEnabled()) {
					log.trace("call runQueue.startJob: " + job);
				}
				runQueue.runJob(job);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("job is suspended -> activateQueue.newJob");
				}
				if (createdFromDB && job.isSeq()) {
					jobSeqQueue.newJob(job);
				}
				activateQueue.newJob(job);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("current job status: " + job.getStatus());
			}
			switch (job.getStatus()) {
			case 1:
			case 3:
				if (job.isSuspended()) {
					if (log.isDebugEnabled()) {
						log.debug("job is suspended -> activateQueue.newJob");
					}
					if (createdFromDB && job.isSeq()) {
						jobSeqQueue.newJob(job);
					}
					activateQueue.newJob(job);
				} else {
					if (log.isDebugEnabled()) {
						log.debug("job isn't suspended -> jobSeqQueue.runJob: ID: " + job.getId());
					}
					jobSeqQueue.runJob(job);
				}
				break;
			case 5:
				// Only a reload rebuilds the bookkeeping of a running function call: sequence and
				// group membership, the slave's active-job count and, when the step has a maximum
				// execution time, the kill watch. A missing last call or slave stops the job. Live
				// dispatch leaves a status 5 job alone, as its result arrives through setResult.
				if (createdFromDB) {
					if (job.isSeq()) {
						jobSeqQueue.newJob(job);
					}
					CtrlJobStep js = (CtrlJobStep) job.getCurrentStep();
					if (js.isGrouped()) {
						groupQueue.addActive(job);
					}
					CtrlFunctionCall fc = js.getLastFc();
					if (fc == null) {
						stopJob(job, new CfgException("no last fc for " + job.getId() + '.' + job.getActiveStep()));
					} else {
						String slave = fc.getSlave();
						SlaveHandler sh = getSlaveHandler(slave);
						if (sh == null) {
							stopJob(job, new CfgException("no slave for " + job.getId() + '.' + job.getActiveStep()));
						} else {
							sh.addActiveJob();
							if (log.isTraceEnabled()) {
								log.trace("dispatch[job=" + executable.getId() + ", slave=" + sh.getName() + "]: locked slave.");
							}							
							if (js.getMaxExecTime() > 0) {
								fcKillQueue.watchJob(job, js.getMaxExecTime());
							}
							Logbook.getLogbook().warning(job.getId() + "|status active");						
						}
					}
				}
				if (log.isDebugEnabled()) {
					log.debug("Job is still/current active: " + job.getId());
				}
				break;
			case 2:
				if (createdFromDB && job.isSeq()) {
					jobSeqQueue.newJob(job);
				}
				if (log.isDebugEnabled()) {
					log.debug("Job step error, retry full: " + job.getId());
				}
				CtrlFunctionCall fc = (CtrlFunctionCall) job.getLastFc();
				// - write accounting stop message
				if (!createdFromDB) {
					if (log.isDebugEnabled()) {
						log.debug("End job, getJsl: " + job.getJsl());
					}
					try {
						con = getConnection();
						accWriteEnd((CtrlJob) job, con);
					} catch (Exception e) {
						Logbook.getLogbook().error("Error creating account entry: " + e.toString());
						log.error("Error creating account entry!", e);
					} finally {
						try {
							if (con != null) {
								con.close();
							}
						} catch (SQLException e) {
							log.warn("can not close db connection", e);
						}
					}
				}
				// - report object information to the error logbook
				CtrlSlave slave = (fc != null && fc.getSlave() != null) ? getSlave(fc.getSlave()) : null;
				Logbook.getLogbook().retryfullJS(job.getName(), job.getId(), job.getCurrentStepName(),
							fc != null ? fc.getInstanceName4Log() : "",
							(slave != null) ? slave.getHostname() : "undefined slave",
							(!createdFromDB && fc != null) ? fc.getReal() : "");
				// Accounting above, the RCB failure record and the retry-full command run only for
				// live dispatch, so restarting the master does not repeat them for jobs already at
				// status 2; the logbook entry is written in both cases.
				if (!createdFromDB) {
					rcbWriteJobFailure((CtrlJob) job);
					job.execOnRetryFull(ediboss.getMasterExecTimeout());
				}
				break;
			case 4:
				// - shrink job data in classic mode
				if (globals.isClassic()) {
					((CtrlJob) job).shrink();
				}
				if (log.isDebugEnabled()) {
					log.debug("jobRemoveQueue.newRemoveJob: " + job.getId());
				}
				jobRemoveQueue.newRemoveJob(job);
				break;
			case 6:
				if (createdFromDB && job.isSeq()) {
					jobSeqQueue.newJob(job);
				}
				Logbook.getLogbook().stopJob(job);
				break;
			default:
				if (log.isDebugEnabled()) {
					log.debug("Job " + job.getId() + "contains invalid status: " + job.getStatus());
				}
				Logbook.getLogbook().warning("Job " + job.getId() + " invalid status " + job.getStatus());
				break;
			}
		}
		log.debug("dispatch end:");
	} // dispatch

	// - RESULT HANDLING -----------------------------------------------------
	/**
	 * decides if a result of a FunctionCall is awaited by the dispatcher.
	 * 
	 * @param jobId
	 *            id of the job to query
	 * @return true if a result is awaited
	 */
	boolean isAwaitedResult(long jobId, int stepNo, int stepRetry, int stepLevel, int fcSeqNo, int fcSeqRetry,
			int fcLevel) throws InterruptedException {
		// Wraps the raw coordinates into a Result and checks it against the job in the table.
		IJob job = getJob(jobId);

		return isAwaitedResult(job, new Result(jobId, stepNo, stepRetry, stepLevel, fcSeqNo, fcSeqRetry, fcLevel));
	}

	/**
	 * decides if a FunctionCall answered with a result after it was addressed of something else.
	 * 
	 * @param job
	 *            to query
	 * @param res
	 *            to query
	 * @return true if a result is awaited
	 */
	boolean isAwaitedResult(IJob job, Result res) {
		// A negative field in the result means it is not compared. A positive step number must
		// equal the job's active step; zero or negative selects the current step. Then step
		// number, step retry, step level, call sequence number, its retry and its level must match
		// the step and its last call; a result 42.3.1 arriving while step 3 is at retry 2 is
		// rejected on the retry. A step ready to run but not processing is also rejected, and any
		// exception yields false.
		CtrlJobStep js = null;
		CtrlFunctionCall fc = null;

		if (log.isDebugEnabled()) {
			log.debug("fc instance: " + res.getJobId() + '.' + res.getStepNo() + '.' + res.getStepRetry() + '.'
					+ res.getStepLevel() + '.' + res.getFcSeqNo() + '.' + res.getFcSeqRetry() + '.' + res.getFcLevel());
		}
		try {
			if (job == null) {
				log.trace("fc: " + res.getJobId() + '.' + res.getStepNo() + " return: false because job is unknown.");
				return false;
			} else {
				if (res.getStepNo() > 0) {
					if (res.getStepNo() != job.getActiveStep()) {
						js = null;
						log.warn("Result ignored for jobid=" + res.getJobId() + " resultStepNr=" + res.getStepNo() + ".");
					} else {
						js = (CtrlJobStep) job.getStep(res.getStepNo());
					}
				} else {
					js = (CtrlJobStep) job.getCurrentStep();
				}
				if (js == null) {
					log
							.trace("fc: " + res.getJobId() + '.' + res.getStepNo()
									+ " return: false because current step is null.");
					return false;
				}
				fc = js.getLastFc();
				if (fc == null) {
					log.warn("fc: " + res.getJobId() + '.' + res.getStepNo()
							+ " return: false because last FC is null.");
					return false;
				}
				if (log.isDebugEnabled()) {
					log.debug("isAwaitedResult Check against last FC: " + fc);
				}
				if (res.getStepNo() >= 0) {
					if (res.getStepNo() != js.getStepNo()) {
						log.warn("fc: " + res.getJobId() + '.' + res.getStepNo()
								+ " return: false because current step is " + js.getStepNo() + " != " + res.getStepNo());
						return false;
					}
				}
				if (res.getStepRetry() >= 0) {
					if (res.getStepRetry() != js.getRetry()) {
						log.warn("fc: " + res.getJobId() + '.' + res.getStepNo()
								+ " return: false because current step retry is " + js.getRetry() + " != "
								+ res.getStepRetry());
						return false;
					}
				}
				if (res.getStepLevel() >= 0) {
					if (res.getStepLevel() != js.getLevel()) {
						log.warn("fc: " + res.getJobId() + '.' + res.getStepNo()
								+ " return: false because current step level is " + js.getLevel() + " != "
								+ res.getStepLevel());
						return false;
					}
				}
				if (res.getFcSeqNo() >= 0) {
					if (res.getFcSeqNo() != fc.getSeqNo()) {
						log.warn("fc: " + res.getJobId() + '.' + res.getStepNo()
								+ " return: false because fcSeqNo is " + fc.getSeqNo() + " != " + res.getFcSeqNo());
						return false;
					}
				}
				if (res.getFcSeqRetry() >= 0) {
					if (res.getFcSeqRetry() != fc.getSeqRetry()) {
						log.warn("fc: " + res.getJobId() + '.' + res.getStepNo()
								+ " return: false because fcSeqRetry is " + fc.getSeqRetry() + " != "
								+ res.getFcSeqRetry());
						return false;
					}
				}
				if (res.getFcLevel() >= 0) {
					if (res.getFcLevel() != fc.getLevel()) {
						log.warn("fc: " + res.getJobId() + '.' + res.getStepNo() + " return: false because fcLevel is "
								+ fc.getLevel() + " != " + res.getFcLevel());
						return false;
					}
				}
				// step is ready to run but neither processing nor running
				if ((js.getStatus() & 1) == 1
						&& (js.getStatus() & 2) == 0 && (js.getStatus() & 0x80) == 0) {
					log.warn("fc: " + res.getJobId() + '.' + res.getStepNo()
							+ " return: false because jobstep is readytorun, status: " + js.getStatus());
					return false;
				}
			}
		} catch (Exception e) {
			log.error("Cannot identify result: " + res.getJobId() + '.' + res.getStepNo() + '.' + res.getStepRetry()
					+ '.' + res.getFcSeqNo() + '.' + res.getFcSeqRetry(), e);
			return false;
		}
		if (log.isDebugEnabled()) {
			log.debug("fc end: true " + res.getJobId() + '.' + res.getStepNo() + '.' + res.getStepRetry() + '.'
					+ res.getStepLevel() + '.' + res.getFcSeqNo() + '.' + res.getFcSeqRetry() + '.' + res.getFcLevel());
		}
		return true;
	}

	/**
	 * Pushes the job's current state to every connected JoseAppl.
	 */
	public void sendUpdateJob(IJob job) {
		synchronized (appl) {
			Iterator<Appl> it = appl.values().iterator();
			while (it.hasNext()) {
				Appl ap = it.next();
				if (ap instanceof JoseAppl) {
					((JoseAppl) ap).updateJob(job);
				}
			}
		}
	}

	/**
	 * Tells JoseAppl clients that the database is down, at most three times until reconfig resets
	 * the counter; the static counter is changed only under the appl lock.
	 */
	public void sendDisconnectObjBwr() {
		synchronized (appl) {
			if (nbOfDisconnectObjBwrSent < 3) {
				Iterator<Appl> it = appl.values().iterator();
				while (it.hasNext()) {
					Appl ap = it.next();
					if (ap instanceof JoseAppl) {
						((JoseAppl) ap).disconnectObjBwrDbDown();
					}
				}
				nbOfDisconnectObjBwrSent ++;
				log.info("Sent " + nbOfDisconnectObjBwrSent + " disconnect notifications to ObjectBrowser");
			}
		}
	}

	/**
	 * function recv the result of a function call. decides if this result is
	 * awaited and merges this result with the current job status.
	 * 
	 * @param res
	 *            to set
	 * @return true if job was found in this instance
	 */
	public boolean setResult(Result res, Connection con) throws SQLException, InterruptedException, LockException,
			UnexpectedRuntimeException {
		// External results and results not matching the job's current step and call are only
		// logged and give false. For an awaited result the kill watch is removed, the job merges
		// the result on con and the commit follows; a copy taken beforehand replaces the job in
		// the table if the commit fails. Then the slave slot is released, sequence and group
		// entries updated, records written, and the job dispatched unless at status 6. con must
		// not be null and, for a CtrlJob, is closed here.
		boolean isOk = false;
		if (log.isDebugEnabled()) {
			log.debug("start: result: " + res);
		}
		if (con == null) {
			throw new UnexpectedRuntimeException("Illegal argument: setResult called with con=null.");
			
		}
		IJob job = getJob(res.getJobId());

		if (!res.isExtern() && isAwaitedResult(job, res)) {
			// The kill watch for the job is dropped before the result is applied.
			fcKillQueue.remove(job.getId());
			CtrlJobStep js = (CtrlJobStep) job.getStep(res.getStepNo());
			CtrlFunctionCall fc = js.getLastFc();
			// A builtin call or a status 5 job occupies a slave slot, which the finally block
			// below releases; with a null fc nothing is released.
			boolean jobWasActive = fc != null && (fc.isBuiltin() || job.getStatus() == 5);
			
			if (log.isTraceEnabled()) {
				log.trace("Function call for result: " + fc);
			}
			if (fc == null) {
				if (log.isDebugEnabled()) {
					log.debug("fc is null.");
				}
				Logbook.getLogbook().error("Last fc is null, jobid " + job.getId() + ", active step " + job.getActiveStep());
				if (log.isDebugEnabled()) {
					log.debug("setResult end: false");
				}
				return false;
			}
			try {
				if (job instanceof CtrlJob) {
					if (log.isDebugEnabled()) {
						log.debug("Job is a CtrlJob instance.");
					}

					// copy to restore the job if the DB update fails
					CtrlJob org = new CtrlJob((CtrlJob) job);
					try {
						try {
							SlaveHandler slave = getSlaveHandler(fc.getSlave());
							CtrlSlave newCompSlave = null;
							if (slave != null) {
								// The handler of the call's slave is pinged again; without a
								// handler the slave object is looked up by name instead.
								slave.rePing();
								newCompSlave = slave.getSlave();
							} else {
								newCompSlave = getSlave(fc.getSlave());
							}
							isOk = ((CtrlJob) job).setResult(res, con, newCompSlave, this);
						} catch (SQLException e) {
							try {
								con.rollback();
							} catch (SQLException e1) {
							}
							throw e;
						} catch (Exception e) {
							log.error("job.setResult error:", e);
							Logbook.getLogbook().error(e.toString());
						}
						long start = System.currentTimeMillis();
						con.commit();
						WorkerThread.addDbTime(System.currentTimeMillis() - start);
						sendUpdateJob(job);
					} catch (SQLException e) {
						// After a failed commit the slave slot is kept and the pre-result copy
						// goes back into the table, so memory matches what the database still
						// holds.
						jobWasActive = false;
						jobs.put(org.getId(), org);
						log.error("setResult: Cannot update DB", e);
						Logbook.getLogbook().error("Result |" + res.getJobId() + '.' + res.getStepNo() + '|' + e);
						sendDisconnectObjBwr();
						throw e;
					} finally {
						// con is closed here, so callers must not use it after setResult.
						if (con != null) {
							log.trace("setResult, free DBInterface");
							con.close();
							con = null;
						}
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("job isn't a CtrlJob instance!");
					}
				}
			} finally {
				try {
					if (jobWasActive) {
						if (log.isTraceEnabled()) {
							log.trace("CtrlDispAppl:setResult[job=" + job.getId() + ", slave=" + 
									getSlave(fc.getSlave()).getName() + 
									"]: unlocked slave.");
						}
						getSlave(fc.getSlave()).delRunningJob();
					}
				} catch (LockException e) {
					Logbook.getLogbook().error("Cannot unlock slave: " + e);
				}
			}

			// remove result from grouping registry
			if ((js.isGrouped()) || js.getFcGroup() != null) {
				logGrouping.debug("Will remove jobId=" + js.getJobId() + " step=" + js.getName() + " from grouping list");
				groupQueue.removeJs(js);
			}

			if (js.isSeq()) {
				// A step leaves its sequence only when the job is at status 1 or 4; any other
				// status logs a warning and keeps the entry.
				if ((job.getStatus() != 1) && (job.getStatus() != 4)) {
					Logbook.getLogbook().warning(
							"jobstep " + job.getId() + '.' + js.getStepNo() + " is in sequence " + js.getSeqName()
									+ " and status is " + job.getStatus() + ", not removed fom sequence");
				} else {
					jobStepSeqQueue.jobStepDone(js);
				}
			}
			if (job.isSeq() && job.getStatus() == 4) {
				jobSeqQueue.jobDone(job);
			}

			String action = "undefined";
			// The logbook action is STOP_STOP for status 6, otherwise the step's last rc and rc
			// class name.
			if (job.getStatus() == 6) {
				action = "STOP_STOP";
			} else {
				action = js.getLastRc().toString() + ", RcClass: <" + js.getLastRcName() + '>';
			}

			String protfile = js.getProtfileName();
			// A protocol file path is passed on only when that file exists.
			if (!new File(protfile).isFile()) {
				protfile = null;
			}
			Logbook.getLogbook().result(job.getName(), job.getId(),
						js.getName(), res.getInstanceName4Log(),
						getSlave(fc.getSlave()).getHostname(),
						res.getRc() + " FC: " + action,
						protfile);

			sentinelFcEndMsg(fc);
			if (isOk) {
				if (js.getRcbLog()) { // write to RCB logfile
					rcbWriteJsSuccess(fc);
				}

				if (js.getLogicalEndFlag()) {
					if (log.isDebugEnabled()) {
						log.debug("Logical end of job found at " + job.getName() + '/' + js.getName());
					}
					Connection myCon = null;
					try {
						myCon = getConnection();
						log.debug("got myCon, call accWriteLogicalEnd");
						accWriteLogicalEnd((CtrlJob) job, myCon);
						log.debug("accWriteLogicalEnd ended");
					} catch (Exception e) {
						log.error("Cannot access db connection for accWriteLogicalEnd!", e);
					} finally {
						if (myCon != null) {
							try {
								myCon.close();
							} catch (Exception e) {
								log.error("Cannot close temporary connection: ", e);
							}
						}
					}
				}
				// When the job continues, Sentinel gets the start message of the step that is now
				// current.
				if (job.getStatus() != 4 && job.getStatus() != 6
						&& job.getCurrentStep() != null) {
					sentinelJsStartMsg((CtrlJobStep) job.getCurrentStep());
				}
			} else {
				if (js.getRcbLog()) { // write to RCB logfile
					rcbWriteJsFailure(fc, protfile);
				}
				// A failed result calls execOnError with the configured master execution timeout.
				job.execOnError(ediboss.getMasterExecTimeout());
			}

			// - write accounting stop message
			if (job.getStatus() == 4) {
				if (log.isDebugEnabled()) {
					log.debug("End job, ID: " + job.getId());
					log.debug("End job, getJsl: " + job.getJsl());
				}
				Connection accCon = null;
				try {
					accCon = getConnection();
					accWriteEnd((CtrlJob) job, accCon);
				} catch (Exception e) {
					log.error("Error on writeing accounting record!", e);
				} finally {
					if (accCon != null) {
						accCon.close();
						accCon = null;
					}
				}
				Logbook.getLogbook().endJob(job.getName(), job.getId(), job.getEvt().getId(), job.getId(), ((CtrlJob) job)
						.getLastRc());
			}

			// dispatch unless the job is stopped
			if (job.getStatus() != 6) {
				dispatch(job);
			}
			if (log.isDebugEnabled()) {
				log.debug("end: true");
			}
			return true;
		}
		if (log.isDebugEnabled()) {
			if (res.isExtern()) {
				log.debug("Got external Result: " + res.getExternId());
			} else {
				log.debug("Got Result of unknown Job " + res.getJobId());
			}
		}
		// Unmatched results are logged with the external id, or an empty name for unknown jobs.
		Logbook.getLogbook().result(res.isExtern() ? res.getExternId() : "", res.getJobId(), "",
					res.getInstanceNameWOL(),
					res.getSenderHost() != null ? res.getSenderHost() : "<null host>",
							res.getRc() + "",
					res.getProtfile());

		if (log.isDebugEnabled()) {
			log.debug("end: false");
		}
		return false;
	}

	/***********************************************************************************************************************************************
	 * Remove EDI components from slave and write automatic log messages.
	 */
	private void removeEdiComps(CtrlJob cJob, Set<String> comps2Keep) throws SQLException {

		// Deletes a job's EDI component files except those named in comps2Keep; a null or empty
		// keep set removes all. On a local slave files are deleted with File.delete (rc 0 or -1),
		// otherwise through the slave handler. Every rc is logged per component; a count that does
		// not match the components only produces error lines. Exceptions are logged and not
		// rethrown.
		Collection<EdiComp> comps = cJob.getComps();
		CtrlSlave compSlave = null;
		SlaveHandler slaveHandler = null;
		EdiComp oneComp = null;

		try {
			if (log.isTraceEnabled()) {
				log.trace("removeEdiComps start: job: " + cJob);
			} else if (log.isDebugEnabled()) {
				log.debug("removeEdiComps start: job Id: " + cJob);
			}
			if (comps.size() == 0) {
				if (log.isDebugEnabled()) {
					log.debug("Job " + cJob.getId() + " has no EDI object components to remove.");
				}
				return;
			}

			compSlave = (CtrlSlave) cJob.getCompSlave();
			if (compSlave == null) {
				log.error("Job " + cJob.getId() + " does not contain EDI Object Slave."
						+ " Cannot remove  EDI Object components!");
				return;
			}

			slaveHandler = getSlaveHandler(compSlave.getName());
			// The TreeSet keeps the components in EdiComp's own order and drops entries that
			// compare as equal.
			Collection<EdiComp> comps2Remove = new TreeSet<EdiComp>();

			if (comps2Keep == null || comps2Keep.size() == 0) {
				comps2Remove.addAll(comps);
			} else {
				for (Iterator<EdiComp> it = comps.iterator(); it.hasNext();) {
					oneComp = it.next();
					if (!comps2Keep.contains(oneComp.getName())) {
						comps2Remove.add(oneComp);
					}
				}
			}

			String[] fileNames = new String[comps2Remove.size()];
			String[] compNames = new String[comps2Remove.size()];
			int[] compNums = new int[comps2Remove.size()];

			int i = 0;
			for (Iterator<EdiComp> it = comps2Remove.iterator(); it.hasNext();) {
				oneComp = it.next();
				fileNames[i] = oneComp.getFileName();
				compNames[i] = oneComp.getName();
				compNums[i] = oneComp.getNum();
				if (log.isDebugEnabled()) {
					log.debug("EDI Object component to delete: " + compNums[i] + "): " + compNames[i] + " = "
							+ fileNames[i]);
				}
				i++;
			}

			int[] rcs;
			if (slaveHandler.getSlave().isLocal()) {
				if (log.isDebugEnabled()) {
					log.debug("EDI Object components are stored locally at: " + slaveHandler.getSlave());
				}
				rcs = new int[fileNames.length];

				for (i = 0; i < fileNames.length; i++) {
					File f = new File(fileNames[i]);
					if (f.delete()) {
						rcs[i] = 0;
					} else {
						rcs[i] = -1;
					}
				}
			} else {
				rcs = slaveHandler.rmFiles(fileNames);
			}

			if (rcs == null) {
				log.warn("No return codes received for RM_FILE command");
			} else if (rcs.length != compNames.length) {
				log.error("Error while removed EDI object components!");
				log.error("Number of RCs don't match number of component");
				Logbook.getLogbook().error("Error while removed EDI object components!");
				Logbook.getLogbook().error("Number of RCs don't match number of component");

				for (i = 0; i < rcs.length; i++) {
					log.error("RM_FILE RC[" + i + "] = " + rcs[i]);
				}
			} else {
				for (i = 0; i < rcs.length; i++) {
					// Component numbers are printed one-based; job 42, rc 0 and component 0 named
					// X give "        42|        42|REMOVE EDI file|RC=0 OK|Comp #1 X=" followed
					// by the file name and "|".
					String log2 = String.format("%10s|%10s|REMOVE EDI file|RC=%d %s|Comp #%d %s=%s|", cJob.getId(),
							cJob.getId(), rcs[i], (rcs[i] == 0) ? "OK" : "ERR", 1 + compNums[i], compNames[i],
							fileNames[i]);

					Logbook.getLogbook().info(log2);
					if (log.isDebugEnabled()) {
						log.debug("comp[" + i + "] = " + compNames[i] + " = '" + fileNames[i] + "' remove RC:" + rcs[i]);
					}
				}
			}
		} catch (Exception e) {
			log.error("Error while remove edi object components!", e);
		}
		log.debug("removeEdiComps end:");
	}

	/**
	 * remove a job or event. The method deletes a job or event in the DB and removes the job from the internal hash
	 * jobs.
	 * 
	 * @param job
	 *            to remove
	 * @param lock
	 *            lock the job while removing
	 * @return boolean success
	 */
	public boolean remove(IRemovable job, boolean lock) throws SQLException, IOException {
		// Database work happens only in classic mode: an event row is deleted; a job optionally
		// runs the archive command, removes its EDI components except those to keep or whose
		// archiving failed, deletes its rows and schedules its event for removal after the
		// configured delay. Clients hear of removed jobs, and the entry leaves the job table and
		// jobList in every mode. An SQLException rolls back and propagates with the job still in
		// the table; false comes only from a failed optional lock.
		LockJob lj = null;
		Set<String> archiveFailed = null;
		Set<String> comps2Keep = null;

		if (log.isDebugEnabled()) {
			log.debug("remove start: ID: " + job.getId());
		}

		if (lock) {
			lj = new LockJob(job.getId());
			try {
				lockDaemon.globalLock(lj);
			} catch (LockException e) {
				log.error("Cannot lock job " + job.getId(), e);
				return false;
			}
		}

		try {
			if (globals.isClassic()) {
				Connection con = getConnection();
				try {
					if (job instanceof CtrlEvent) {
						CtrlEvent.remove(con, job.getId());
						con.commit();
					} else {
						CtrlJob cjob = (CtrlJob) job;

						// archive and remove the EDI components
						if (ediboss.getArchiveOn()) {
							archiveFailed = cjob.execArchiveCmd(ediboss.getMasterExecTimeout());
						}
						if (ediboss.getAutoRemoveOn()) {
							comps2Keep = new HashSet<String>();

							if (cjob.getComps2Keep() != null) {
								comps2Keep.addAll(cjob.getComps2Keep());
							}
							if (archiveFailed != null) {
								comps2Keep.addAll(archiveFailed);
							}

							removeEdiComps(cjob, comps2Keep);
						}

						// remove the job and schedule the removal of its event
						int lastRc = cjob.getLastRc();
						cjob.remove(con);
						CtrlEvent evt = (CtrlEvent) cjob.getEvt();
						// With an event remove delay of 3600 s the event is scheduled one hour
						// from now; 1000L keeps the multiplication in long arithmetic.
						long removeDate = System.currentTimeMillis() + ediboss.getEventRemoveDelay() * 1000L;
						evt.setRemoveDate(con, removeDate);
						eventRemoveQueue.newRemoveJob(evt);

						Logbook.getLogbook().removeJob(cjob.getName(), cjob.getId(), cjob.getEvt().getId(), cjob.getId(),
								lastRc);

						con.commit();
					}
					if (job instanceof CtrlJob) {
						CtrlJob cjob = (CtrlJob) job;
						cjob.getEvt().shrink();
						synchronized (appl) {
							Iterator<Appl> it = appl.values().iterator();
							while (it.hasNext()) {
								Appl ap = it.next();
								if (ap instanceof JoseAppl) {
									((JoseAppl) ap).removeJob(cjob);
								}
							}
						}
					}
				} catch (SQLException e) {
					try {
						con.rollback();
					} catch (SQLException e1) {
					}
					log.error("remove event or job", e);
					Logbook.getLogbook().error("Cannot remove job or event (" + job.getId() + "): " + e);
					throw e;
				} finally {
					con.close();
				}
			}
		} finally {
			if (lock) {
				try {
					lockDaemon.globalUnLock(lj);
				} catch (LockException e) {
					log.error("Cannot unlock job " + job.getId(), e);
				}
			}
		}
		synchronized (jobs) {
			jobs.remove(job.getId());
		}
		jobList.remove(job);
		return true;
	}

	/**
	 * Cleaning up the lockDaemon if an error has occurred. Not used
	 */
	public void cleaningUp(Connection con, LockDaemon ld) {
	} // cleaningUp

	/**
	 * Cleaning up the locked synchronized objects if an error has occurred at a job running in a different thread e.g.
	 * VarTable Not used
	 */
	public void unlockAllSyncObjects(long id) {
	} // unlockAllSyncObjects

	/**
	 * to, surprise, access the persistence container.
	 */
	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * returns the configuration of function calls and slaves.
	 */
	public CfgFctn getCfg() {
		return cfgFctn;
	}

	/**
	 * returns the JobSelect Object
	 */
	public CfgJSelect getJsl() {
		return globals.getJSelect();
	}

	/**
	 * returns the Ediboss Object
	 */
	@Override
	public Ediboss getEdiboss() {
		return ediboss;
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Every connection comes with auto-commit off, so callers must commit or roll back and
		// close it; if auto-commit cannot be switched off the connection is closed before the
		// exception is rethrown.
		Connection con = dataSource.getConnection();
		try {
			con.setAutoCommit(false);
		} catch (SQLException e) {
			log.error("Can not set autocommit to false: " + e);
			con.close();
			throw e;
		}
		return con;
	}

	// -- START / SHUTDOWN SERVICE PORT --

	/***************************************************************************
	 * Shutdown the master service port.
	 * 
	 * @return Successfull operation
	 */
	boolean shutdownPort(String caller) {
		// lpmd is cleared only after a successful shutdown, so a failure keeps the reference and
		// returns false; a missing daemon counts as success.
		if (lpmd == null) {
			log.warn("LogProtMsgDaemon is not running!");
			return true;
		}
		try {
			lpmd.shutdown(60000l, caller);
			lpmd = null;
			return true;
		} catch (Exception e) {
			log.error("Cannot shutdown LogProtMsgDaemon!", e);
		}
		return false;
	} // shutdownPort

	// -------------------------------------------------------------------------
	/***************************************************************************
	 * Open the master port and receive msgs from slaves. startMasterPort
	 * 
	 * @throws IOException
	 */
	boolean startPort() throws IOException {
		// Does nothing when a daemon exists, which is the case after a reconfig that only stopped
		// it.
		if (lpmd != null) {
			log.warn("LogProtMsgDaemon already running.");
			return true;
		}
		lpmd = new LogProtMsgDaemon(this);
		return true;
	} // startPort

	/***************************************************************************
	 * Start locus dump, only called from master command, so lock is not set
	 * here.
	 */
	public boolean location() {
		// Writes dump files into the protocol directory: hash.job with the job table in
		// IdSortedJob order, status.master with the status sections, and queue.<name> for each
		// registered queue. Each file is written on its own and a failure is only logged, so one
		// bad file does not stop the others. The local set named jobs shadows the field, hence
		// this.jobs below.
		TreeSet<IdSortedJob> jobs = new TreeSet<IdSortedJob>();
		StringBuilder stat = new StringBuilder();

		if (log.isDebugEnabled()) {
			log.debug("Start dumping locus data");
		}

		// -- Now we'll create a locus jobhash table dump
		PrintWriter pw = null;
		try {
			String filename = ediboss.getProtfileDir() + "/" + "hash.job";
			if (log.isDebugEnabled()) {
				log.debug("Opening locus job hash file '" + filename + '\'');
			}
			filename = new ActisFile(filename).toString();

			pw = new PrintWriter(filename);
			synchronized (this.jobs) {
				Iterator<IJob> it = this.jobs.values().iterator();
				while (it.hasNext()) {
					jobs.add(new IdSortedJob(it.next()));
				}
			}
			pw.println("Dump of global job hash table: " + new java.util.Date());
			pw.println("size: " + jobs.size());
			pw
					.println("job id     |                         job name |       creation time |     status | obj status |");
			pw
					.println("-----------+----------------------------------+---------------------+------------+------------+");
			Iterator<IdSortedJob> it = jobs.iterator();
			while (it.hasNext()) {
				IdSortedJob job = it.next();
				// %10.10s pads and cuts the id and status columns to exactly 10 characters; %32s
				// right-aligns the name without cutting it.
				pw.println(String.format("%10.10s | %32s | %3$tF %3$tT | %4$10.10s | %5$10.10s |", job.getJob().getId(), job
						.getJob().getName(), new Date(job.getJob().getCreationDate()), job.getJob().getStatus() + "/"
						+ job.getJob().getStatusText(), job.getJob().getObjStatusText()));
			} // while
		} catch (Exception e) {
			log.error("Cannot create locus dump output!", e);
		} finally {
			if (pw != null) {
				try {
					pw.close();
					pw = null;
				} catch (Exception shit) {
					log.error("Cannot close locus hash dump stream!", shit);
				}
			}
		}
		// End writing the locus dump

		// -- Now for the master status information --
		pw = null;
		try {
			String filename = ediboss.getProtfileDir() + "/" + "status.master";
			if (log.isDebugEnabled()) {
				log.debug("Opening locus master status file '" + filename + '\'');
			}
			filename = new ActisFile(filename).toString();

			pw = new PrintWriter(filename);
			pw.println("****************************************************************");
			pw.println("* Dump of Java Master Status data: " + new java.util.Date());
			pw.println("****************************************************************" + '\n');
			addUptimeStatus(stat);
			addMemStatus(stat);
			stat.append('\n');
			addDBStatus(stat);
			stat.append('\n');
			addThreadsStatus(stat);
			addMasterPortStatus(stat);
			slaves.addSlavesStatus(stat);
			addApplicationsStatus(stat);
			stat.append(lockDaemon.getStatus());
			pw.println(stat.toString());
		} catch (Exception e) {
			log.error("Cannot create locus master status output!", e);
		} finally {
			if (pw != null) {
				try {
					pw.close();
					pw = null;
				} catch (Exception shit) {
					log.error("Cannot close locus master dump stream!", shit);
				}
			}
		}
		// End writing Master Status data...

		// -- Last but not least, let's handle the queue data dumps...
		Iterator<String> it = queues.keySet().iterator();
		while (it.hasNext()) {
			String queueName = it.next();
			if (log.isDebugEnabled()) {
				log.debug("Will create dump of queue <" + queueName + ">: " + new java.util.Date());
			}
			DumpableQueue queue = queues.get(queueName);
			pw = null;
			try {
				String filename = ediboss.getProtfileDir() + "/" + "queue." + queueName;
				if (log.isDebugEnabled()) {
					log.debug("Opening locus dump file '" + filename + '\'');
				}
				filename = new ActisFile(filename).toString();

				pw = new PrintWriter(filename);
				pw.println("Dump of queue '" + queueName + "', Time: " + new java.util.Date());
				pw.print(queue.getStatus(true));
			} catch (Exception e) {
				log.error("Cannot create locus dump output!", e);
			} finally {
				if (pw != null) {
					try {
						pw.close();
						pw = null;
					} catch (Exception shit) {
						log.error("Cannot close locus dump stream!", shit);
					}
				}
			}
		}
		// End writing the queue information

		// -- Logbook entry --
		Logbook.getLogbook().info("LOCATION data dumped.");

		if (log.isDebugEnabled()) {
			log.debug("Start dumping locus data");
		}
		return true;
	} // location

	/***************************************************************************
	 * Helper to clear all JOE/RX statistic records older than the timeout value.
	 * 
	 * @param table
	 *            Index of CTRL_STAT_ table to clear
	 * @param hours
	 *            max Age of statistics in hours
	 * @return Successful operation
	 */
	private boolean rmJoeStatTable(int table, int hours) {
		// Deletes rows older than the given hours. Example: now 1000000 s and 24 hours give the
		// cutoff 1000000 - 86400 = 913600. Any failure is rolled back and returns false.
		if (log.isDebugEnabled()) {
			log.debug("rmJoeStatTable start: " + STAT_TABLES[table] + ", tmo: " + hours + " hours");
		}
		boolean done = false;
		Connection con = null;
		DebPrepStmt delete = null;
		int nowTimeT = 0;

		// delete data older than the configured time out time
		try {
			nowTimeT = (int) (System.currentTimeMillis() / 1000);
			con = getConnection();
			delete = new DebPrepStmt(con, STAT_RM_STMT[table], dbLog);
			delete.setInt(1, nowTimeT - (hours * 3600));
			delete.executeUpdate();
			con.commit();
			done = true;
		} catch (Exception e) {
			if (con != null) {
				try {
					con.rollback();
				} catch (SQLException ex) {
					log.warn("can not rollback", e);
				}
			}
			log.error("Cannot remove old entries from " + STAT_TABLES[table] + ".", e);
			Logbook.getLogbook().error("Cannot remove old entries from " + STAT_TABLES[table] + ": " + e);
		} finally {
			if (delete != null) {
				try {
					delete.close();
				} catch (Exception e) {
					log.error("Cannot close delete statement.", e);
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					log.warn("can not close db connection", e);
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("rmJoeStatTable end: " + done);
		}
		return done;
	} // rmJoeStatTable

	/***************************************************************************
	 * Remove all 24+ hours old JOE statistic entries.
	 */
	private void clearStatTables() {
		// Runs the cleanup only when the stored next time has passed, which holds on the first
		// call because statClearTime starts at 0. The next time becomes 01:44:55 local time on the
		// following day; the lenient Calendar rolls a day past month end into the next month.
		log.debug("clearStatTables start:");
		long now = System.currentTimeMillis();
		Calendar tomorrow = null;

		if (now >= statClearTime) {
			// -- clear the tables --
			if (rmJoeStatTable(JOE_STAT_TABLE_BUSY, 24)) {
				Logbook.getLogbook().info("Cleared Java Master busy time statistics.");
			} else {
				Logbook.getLogbook().error("Cannot clear Java Master busy time statistics.");
			}
			if (rmJoeStatTable(JOE_STAT_TABLE_FC, 24)) {
				Logbook.getLogbook().info("Cleared Java Master function call statistics.");
			} else {
				Logbook.getLogbook().error("Cannot clear Java Master function call statistics.");
			}

			// -- Calculate next clear-stat time
			tomorrow = Calendar.getInstance();
			tomorrow.setTimeInMillis(now);
			tomorrow.set(Calendar.DAY_OF_MONTH, tomorrow.get(Calendar.DAY_OF_MONTH) + 1);
			tomorrow.set(Calendar.HOUR_OF_DAY, 1);
			tomorrow.set(Calendar.MINUTE, 44);
			tomorrow.set(Calendar.SECOND, 55);
			tomorrow.set(Calendar.MILLISECOND, 0);
			statClearTime = tomorrow.getTimeInMillis();
			if (log.isDebugEnabled()) {
				log.debug("run clearStatTable again at: " + new Date(statClearTime));
			}
		}
		log.debug("clearStatTables end:");
	} // clearStatTables

	/************************************************************************************************************************************************
	 * Helper to write the JOE/RX statistic information to the data base.
	 * 
	 * @return Successful operation
	 */
	public boolean writeJoeStat() {
		// Writes one function call count and one busy rate per five-minute slot. Returns true when
		// both inserts succeed or when the slot was already written, false otherwise.
		log.debug("writeJoeStat start:");
		Connection con = null;
		String sqlFc = "insert into CTRL_STAT_FC (REAL_TIME, FLOW_RATE) values (?, ?)";
		String sqlBusy = "insert into CTRL_STAT_BUSY (REAL_TIME, BUSY_RATE) values (?, ?)";
		DebPrepStmt insertFc = null;
		DebPrepStmt insertBusy = null;
		Date now = null;
		int nowTimeT = 0;
		int fcs = 0;
		long runtime5 = 0;
		long maxRuntime = 0;
		int busyRate = 0;
		int updates = 0;

		clearStatTables(); // clear old JOE statistics

		// -- read the last write time from the database.
		if (maxJoeStatTime == 0) {
			maxJoeStatTime = getMaxJoeStatTime();
		}

		now = new Date();
		// Rounds the time down to a five-minute boundary in epoch seconds: 1000123456 ms gives
		// 1000123456 / 300000 = 3333 slots, × 300000 = 999900000 ms, / 1000 = 999900 s.
		nowTimeT = (int) ((now.getTime() / (300 * 1000)) * (300 * 1000) / 1000);
		if (nowTimeT <= maxJoeStatTime) {
			if (!dontWriteStatMsg) {
				log.info("Don't write JOE statistics because of time repetition.");
				dontWriteStatMsg = true;
			}
			return true;
		} else if (dontWriteStatMsg) {
			log.info("Continue writing JOE statistics.");
			dontWriteStatMsg = false;
		}
		// The slot is recorded before the inserts, so a failed insert is not retried for the same
		// slot.
		maxJoeStatTime = nowTimeT;

		// -- Let's open the DB interface here.
		try {
			con = getConnection();
		} catch (Exception e) {
			log.error("Cannot get DB interface!", e);
			return false;
		}

		try {
			// -- Calculate statistic data for function calls...
			try {
				insertFc = new DebPrepStmt(con, sqlFc, dbLog);
				fcs = SlaveHandler.getClearFcCount();

				insertFc.setInt(1, nowTimeT);
				insertFc.setInt(2, fcs);
				if (log.isDebugEnabled()) {
					log.debug("writeJoeStat fc data: " + nowTimeT + ", " + fcs);
				}
				insertFc.executeUpdate();
				con.commit();
				updates++;
			} catch (Exception e) {
				log.error("Cannot update CTRL_STAT_FC.", e);
				Logbook.getLogbook().error("Cannot uptdate CTRL_STAT_FC: " + e.toString());
			} finally {
				if (insertFc != null) {
					try {
						insertFc.close();
					} catch (Exception e) {
						log.error("Cannot close insertFc statement.", e);
					}
				}
			}

			// -- Calculate statistic data for function call busy times...
			try {
				insertBusy = new DebPrepStmt(con, sqlBusy, dbLog);

				runtime5 = WorkerThread.readClearRuntime();
				// The maximum is five minutes of work for every pool thread: 4 threads give
				// 1200000 ms, and a measured runtime of 300000 ms gives a busy rate of 25, capped
				// at 100.
				maxRuntime = 5 * 60 * 1000L * ediboss.getThreadPool();
				if (log.isDebugEnabled()) {
					log.debug("writeJoeStat busy: runtime5: " + runtime5 + ", maxRuntime: " + maxRuntime);
				}

				busyRate = Math.min(100, (int) ((runtime5 * 100) / maxRuntime));
				insertBusy.setInt(1, nowTimeT);
				insertBusy.setInt(2, busyRate);
				if (log.isDebugEnabled()) {
					log.debug("writeJoeStat busy data: " + nowTimeT + ", " + busyRate);
				}
				insertBusy.executeUpdate();
				con.commit();
				updates++;
			} catch (Exception e) {
				log.error("Cannot update CTRL_STAT_BUSY.", e);
				Logbook.getLogbook().error("Cannot uptdate CTRL_STAT_BUSY: " + e.toString());
				if (con != null) {
					try {
						con.rollback();
					} catch (SQLException ex) {
						log.warn("can not rollback", e);
					}
				}
			} finally {
				if (insertBusy != null) {
					try {
						insertBusy.close();
					} catch (Exception e) {
						log.error("Cannot close insertBusy statement.", e);
					}
				}
			}
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				log.warn("can not close db connection", e);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("writeJoeStat end: " + (updates == 2));
		}
		return (updates == 2);
	} // writeJoeStat

	/***************************************************************************
	 * Helper to read the latest time when joe statistics were written.
	 */
	private int getMaxJoeStatTime() {
		// The cross join yields one aggregate row; when either table is empty both maxima are
		// NULL, which getInt reads as 0. The larger maximum is returned, and errors are logged and
		// also give 0.
		Connection con = null;
		DebPrepStmt stmt = null;
		ResultSet rs = null;
		int maxTimes = 0;

		if (log.isDebugEnabled()) {
			log.debug("start:");
		}

		String sql =
			"select max(CTRL_STAT_BUSY.REAL_TIME), max(CTRL_STAT_FC.REAL_TIME) from CTRL_STAT_BUSY, CTRL_STAT_FC";
		try {
			con = getConnection();
			stmt = new DebPrepStmt(con, sql, dbLog);
			if (dbLog.isDebugEnabled()) {
				dbLog.debug("executeQuery: " + stmt);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				maxTimes = Math.max(rs.getInt(1), rs.getInt(2));
			}
		} catch (Exception e) {
			log.error("Cannot query JOE statistic max times: ", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.error("Cannot close JOE stat max times query ResultSet!", e);
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					log.error("Cannot close JOE stat max times query Statement!", e);
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					log.warn("can not close db connection", e);
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("end: " + maxTimes);
		}
		return maxTimes;
	} // getMaxJoeStatTime

	// -- ACCOUNTING METHODS --

	/***************************************************************
	 * Provides the accounting interface (file interface) for CtrlSlavHandler: getStdAccount
	 * 
	 * @return IAccounting
	 */
	public IAccounting getStdAccount() {
		return fileAccounting;
	} // getStdAccount

	/***************************************************************
	 * create the necessary component to do accounting and to send the accounting data.
	 * 
	 * @param job
	 *            CtrlJob
	 * @return success
	 */
	public boolean accWriteBegin(CtrlJob job, Connection con) throws SQLException {
		// Opens the file and database sinks on first use and writes the begin record to each
		// active one; the result is the database result when that sink is active, otherwise the
		// file result, and true when accounting is off for the job. The elapsed time is added to
		// the worker accounting time.
		boolean okFlag = false;
		long start = System.currentTimeMillis();
		
		log.debug("accWriteBegin start:");

		if (job.getAccountingOn()) {
			if (fileAccounting == null) {
				openFileAccounting();
			}
			if (fileAccounting != null && fileAccounting.isActive()) {
				okFlag = fileAccounting.writeBegin(job, con);
			}

			if (dbAccounting == null) {
				openDbAccounting();
			}
			if (dbAccounting != null && dbAccounting.isActive()) {
				okFlag = dbAccounting.writeBegin(job, con);
			}
		} else
			okFlag = true;
		WorkerThread.addAccTime(System.currentTimeMillis() - start);
		return okFlag;
	} // accWriteBegin

	/**
	 * notify logical end of job
	 */
	public boolean accWriteLogicalEnd(CtrlJob job, Connection con) throws SQLException {
		// Here both results are combined: the database record is written only if the file write
		// did not already return false, and the result is true only if every active sink
		// succeeded.
		boolean okFlag = true;
		long start = System.currentTimeMillis();

		log.debug("accWriteLogicalEnd start:");

		if (job.getAccountingOn()) {
			if (fileAccounting == null) {
				openFileAccounting();
			}
			if (fileAccounting != null && fileAccounting.isActive()) {
				okFlag = fileAccounting.writeLogicalEnd(job, con);
			}

			if (dbAccounting == null) {
				openDbAccounting();
			}

			if (dbAccounting != null && dbAccounting.isActive()) {
				okFlag = okFlag && dbAccounting.writeLogicalEnd(job, con);
			}
		} else {
			okFlag = true;
		}

		WorkerThread.addAccTime(System.currentTimeMillis() - start);
		return okFlag;
	} // accWriteLogicalEnd

	// ---------------------------------------------------------------------------
	/***************************************************************
	 * Write end of job.
	 * 
	 * @param job
	 *            CtrlJob
	 * @return success
	 */
	public boolean accWriteEnd(CtrlJob job, Connection con) {
		// Same pattern as accWriteBegin: the later database result overwrites the file result, and
		// accounting switched off gives true.
		boolean okFlag = false;
		long start = System.currentTimeMillis();

		log.debug("accWriteEnd start: ");

		if (job.getAccountingOn()) {

			log.debug("Accounting active.");

			if (fileAccounting == null) {
				openFileAccounting();
			}
			if (fileAccounting != null && fileAccounting.isActive()) {
				okFlag = fileAccounting.writeEnd(job, con);
			}

			if (dbAccounting == null) {
				openDbAccounting();
			}
			if (dbAccounting != null && dbAccounting.isActive()) {
				okFlag = dbAccounting.writeEnd(job, con);
			}
		} else {
			log.debug("Accounting NOT active.");
			okFlag = true;
		}

		WorkerThread.addAccTime(System.currentTimeMillis() - start);
		return okFlag;
	} // accWriteEnd

	/***************************************************************
	 * Send Sentinel job start message.
	 * 
	 * @param job
	 *            CtrlJob
	 * @return True, if operation was successfull
	 */
	public boolean sentinelJobStartMsg(CtrlJob job) {
		// Returns false without sending when no Sentinel connection is configured; the time spent
		// is added to the worker Sentinel time either way. The step and function call variants
		// below behave the same.
		boolean okFlag = false;
		long start = System.currentTimeMillis();

		if (sentinelConn != null) {
			okFlag = sentinelConn.sendJobStartMsg(job);
		}
		WorkerThread.addSenTime(System.currentTimeMillis() - start);
		return okFlag;
	} // sentinelJobStartMsg

	/***************************************************************
	 * Send Sentinel job step start message.
	 * 
	 * @param step
	 *            CtrlJobStep
	 * @return True, if operation was successfull
	 */
	public boolean sentinelJsStartMsg(CtrlJobStep step) {
		boolean okFlag = false;
		long start = System.currentTimeMillis();

		if (sentinelConn != null) {
			okFlag = sentinelConn.sendJobStepStartMsg(step);
		}
		WorkerThread.addSenTime(System.currentTimeMillis() - start);
		return okFlag;
	} // sentinelJsStartMsg

	/***************************************************************
	 * Send Sentinel function call start message.
	 * 
	 * @param fc
	 *            CtrlFunctionCall
	 * @return True, if operation was successfull
	 */
	public boolean sentinelFcStartMsg(CtrlFunctionCall fc) {
		boolean okFlag = false;
		long start = System.currentTimeMillis();

		if (sentinelConn != null) {
			okFlag = sentinelConn.sendFcStartMsg(fc);
		}
		WorkerThread.addSenTime(System.currentTimeMillis() - start);
		return okFlag;
	} // sentinelFcStartMsg

	/***************************************************************
	 * Send Sentinel function call end message.
	 * 
	 * @param fc
	 *            CtrlFunctionCall
	 * @return True, if operation was successfull
	 */
	public boolean sentinelFcEndMsg(CtrlFunctionCall fc) {
		boolean okFlag = false;
		long start = System.currentTimeMillis();

		if (sentinelConn != null) {
			okFlag = sentinelConn.sendFcEndMsg(fc);
		}
		WorkerThread.addSenTime(System.currentTimeMillis() - start);
		return okFlag;
	} // sentinelFcEndMsg

	public Tsim2Sentinel getSentinelConn() {
		return sentinelConn;
	}

	/***************************************************************
	 * Provides the RcbAccount interface for access from CtrlSlavHandler.
	 * 
	 * @return Rcb-Account interface
	 */
	public RcbAccount getRcbAccount() {
		return rcbAccounting;
	} // getRcbAccount

	/***************************************************************
	 * Check, if Rcb accounting is active for this instance.
	 * 
	 * @return True, if rcb accounting is active
	 */
	public boolean rcbIsActive() {
		return rcbAccounting != null && rcbAccounting.isActive();
	} // rcbIsActive

	/***************************************************************
	 * Write job start message into Rcb account file.
	 * 
	 * @param job
	 *            CtrlJob
	 * @return True, if operation was successfull
	 */
	public boolean rcbWriteJobStart(CtrlJob job) {
		// Returns false when RCB accounting is not configured; the time is counted as RCB time.
		// The other RCB writers below follow the same pattern.
		boolean okFlag = false;
		long start = System.currentTimeMillis();

		if (rcbAccounting != null) {
			okFlag = rcbAccounting.writeJobStart(job);
		}
		WorkerThread.addRcbTime(System.currentTimeMillis() - start);
		return okFlag;
	} // rcbWriteJobStart

	/***************************************************************
	 * Write job failure message into Rcb account file.
	 * 
	 * @param job
	 *            CtrlJob
	 * @return True, if operation was successfull
	 */
	public boolean rcbWriteJobFailure(CtrlJob job) {
		boolean okFlag = false;
		long start = System.currentTimeMillis();

		if (rcbAccounting != null) {
			okFlag = rcbAccounting.writeJobFailure(job);
		}
		WorkerThread.addRcbTime(System.currentTimeMillis() - start);
		return okFlag;
	} // rcbWriteJobFailure

	/***************************************************************
	 * Write job step success into Rcb account file.
	 * 
	 * @param fc
	 *            CtrlFunctionCall
	 * @return True, if operation was successfull
	 */
	public boolean rcbWriteJsSuccess(CtrlFunctionCall fc) {
		boolean okFlag = false;
		long start = System.currentTimeMillis();

		if (rcbAccounting != null) {
			okFlag = rcbAccounting.writeJsSuccess(fc);
		}
		WorkerThread.addRcbTime(System.currentTimeMillis() - start);
		return okFlag;
	} // rcbWriteJsSuccess

	/***************************************************************
	 * Write job step failure into Rcb account file.
	 * 
	 * @param fc
	 *            CtrlFunctionCall
	 * @return True, if operation was successfull
	 */
	public boolean rcbWriteJsFailure(CtrlFunctionCall fc, String protfile) {
		boolean okFlag = false;
		long start = System.currentTimeMillis();
		if (rcbAccounting != null) {
			okFlag = rcbAccounting.writeJsFailure(fc, protfile);
		}
		WorkerThread.addRcbTime(System.currentTimeMillis() - start);
		return okFlag;
	} // rcbWriteJsFailure

	/***************************************************************
	 * Kill job-FC at maxExecTime of job step.
	 * 
	 * @param job
	 *            IJob
	 */
	public void watchJob(IJob job, int maxExecTime) {
		// Does nothing before the kill queue exists.
		if (log.isDebugEnabled()) {
			log.debug("watchJob start: " + job.getId() + ", maxExecTime: " + maxExecTime);
		}
		if (fcKillQueue != null) {
			fcKillQueue.watchJob(job, maxExecTime);
		}
	} // watchJob

	/***************************************************************
	 * Temporaryly put a job to sleep.
	 * 
	 * @param job
	 *            CtrlJob
	 */
	public void sleepAgain(CtrlJob job) {
		// For a job not flagged by isRunJs, a grouped current step leaves groupQueue before the
		// job goes back to the sleep queue.
		if (log.isDebugEnabled()) {
			log.debug("sleepAgain: It's not yet time to run for Job ID: " + job.getId() + ", status: "
					+ job.getStatus());
		}
		if (!job.isRunJs()) {
			CtrlJobStep js = job.getCurrentStep();
			if (js.isGrouped()) {
				groupQueue.removeJs(js);
			}
		}
		sleepQueue.runJob(job);
	} // sleepAgain

	/**
	 * Only CtrlJob instances get start records: accounting begin, RCB job start and Sentinel job
	 * start, in that order; their individual results are ignored.
	 */
	@Override
	public void accountingStartMsg(IExecutable job, Connection con) throws SQLException {
		if (!(job instanceof CtrlJob)) {
			return;
		}
		accWriteBegin((CtrlJob) job, con);
		rcbWriteJobStart((CtrlJob) job);
		sentinelJobStartMsg((CtrlJob) job);
	}

	public String getLocks() {
		return lockDaemon.getLockStacks();
	}

	public HealthStatus getHealthStatus() {
		return healthStatus;
	}

	public boolean isDerby() {
		return isDerby;
	}
	
	public static Log getLogGrouping() {
		return logGrouping;
	}

	/**
	 * A DATABASE_DOWN event starts a reconfig, which reconfig itself refuses while another one
	 * runs or the master is not RUNNING; other event types are only logged.
	 */
	@Override
	public void handleEvent(LockDaemonEventObject event) {
		log.info("handle event triggered");
		if (event.getType().equals(EventType.DATABASE_DOWN)) {
			log.info("handle event triggered, start reconfig master");
			reconfig();
		}
	}
}
