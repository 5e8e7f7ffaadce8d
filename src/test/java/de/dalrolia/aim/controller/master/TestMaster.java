package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Result;
import de.dalrolia.aim.controller.master.cfg.CfgJSelect;
import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;
import de.dalrolia.aim.controller.master.cfg.CfgRc;
import de.dalrolia.aim.controller.master.cfg.CfgSlaveEntry;
import de.dalrolia.aim.controller.master.cfg.DummyLogbook;
import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.aim.controller.master.cfg.TextCfgFctn;
import de.dalrolia.aim.controller.master.cfg.TextCfgJSelect;
import de.dalrolia.aim.controller.master.cfg.TextCfgRc;
import de.dalrolia.aim.controller.master.cfg.TextCfgSlave;
import de.dalrolia.aim.controller.master.cfg.TextCfgTimeWindow;
import de.dalrolia.aim.controller.master.cfg.TextEdiboss;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.aim.controller.master.slave.LogprotSlaveHandler;
import de.dalrolia.common.api.IDBIPool;
import de.dalrolia.lockDaemon.LockDaemon;
import de.dalrolia.lockDaemon.LockHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.LogFactory;

/**
 * The parts of a master that CtrlDispAppl's constructor and startUp build behind the licence check,
 * built and joined as they build them, and jobs made as LogProtMsgDaemon.handleEvent and newJob make them.
 */
public class TestMaster {
	public final IDBIPool pool;
	public final DataSource ds;
	/** the dispatcher's connection */
	public final Connection con;
	public final CtrlLockDaemon ld;
	public EventSequence evtSeq;
	public JslSequence jslSeq;
	public JsSequence jsSeq;
	public Ediboss eb;
	public List<CfgSlaveEntry> slaves;
	/** the slave handlers, if config made them */
	public TreeSlave handlers;
	public CfgJSelect jselect;
	public TextCfgFctn fctn;

	/** a fresh database db with the schema (TestInstall.schema) and the lock daemon */
	public TestMaster(String db) throws Exception {
		pool = TestInstall.schema(db);
		ds = pool.getDataSource();
		// One long-lived connection, as the dispatcher keeps it; it is closed in close().
		con = ds.getConnection();
		// The handler does nothing: there is no dispatcher state to clean up or unlock.
		ld = new CtrlLockDaemon(ds, new LockHandler() {
			public void cleaningUp(Connection c, LockDaemon d) {
			}

			public void unlockAllSyncObjects(long id) {
			}
		}, 60);
	}

	/** database, sequences, Logbook logb.&lt;logbNo&gt; and configuration of the installation copy ($ACTISEDI) */
	public static TestMaster start(String db, int logbNo) throws Exception {
		// Sequences come before config, since the job select takes jslSeq and jsSeq. The Logbook
		// also comes first, because the parsers write to it.
		return new TestMaster(db).sequences().logbook(logbNo).config(false);
	}

	/** the sequences as the CtrlDispAppl constructor creates them */
	public TestMaster sequences() throws Exception {
		evtSeq = new EventSequence(ld, con);
		jslSeq = new JslSequence(ld, con);
		jsSeq = new JsSequence(ld, con);
		// One commit covers the CTRL_GLOBALS writes of all three sequences.
		con.commit();
		return this;
	}

	/** the Logbook on spool/runtime/logb.&lt;no&gt;; a new no each time: the Logbook does not reopen the file it closed last */
	public TestMaster logbook(int no) {
		// Closes whatever Logbook an earlier test left open before configuring the new one.
		Logbook.close();
		Logbook.configure(con, no);
		return this;
	}

	/**
	 * The configuration as startUp reads and joins it: slaves, time windows, rc classes, job select, functions.
	 * With handlers the functions are joined to a LogprotSlaveHandler per slave (what createSlaveHandler makes
	 * without a dispatcher), else to the slave entries.
	 */
	public TestMaster config(boolean handlers) throws Exception {
		eb = new TextEdiboss();
		slaves = new TextCfgSlave(eb.getSlaveFile()).getSlaves();
		if (handlers) {
			this.handlers = new TreeSlave();
			for (CfgSlaveEntry cse : slaves) {
				SlaveHandler sh = new LogprotSlaveHandler();
				// With ld, each handler's CtrlSlave takes its process slots through the lock
				// daemon.
				sh.slave = new CtrlSlave(cse, ld);
				this.handlers.add(sh);
			}
		}
		TextCfgTimeWindow tw = new TextCfgTimeWindow(eb.getTimeWindowFile());
		CfgRc rc = new TextCfgRc(eb.getRccFile());
		jselect = new TextCfgJSelect(eb.getJslFile(), eb.getJobFile(), tw, rc, true, eb, jslSeq, ds, jsSeq);
		fctn = handlers ? new TextCfgFctn(this.handlers, rc, eb.getFctnFile()) : new TextCfgFctn(slaves, rc, eb.getFctnFile());
		return this;
	}

	/** a Logbook that keeps the errors written to it in book (the parsers write their mistakes there) */
	public static void book(final List<String> book) {
		// Replaces the global Logbook; every later error from any code goes into book.
		Logbook.setLogbook(new DummyLogbook() {
			@Override
			public void error(String message) {
				book.add(message);
			}
		});
	}

	/** writes (or appends) the lines to root/param/name */
	public static void write(File root, String name, boolean append, String... lines) throws Exception {
		// With append, lines are added to the existing file, e.g. extra keys at the end of
		// ediboss.par.
		FileUtils.writeLines(new File(root, "param/" + name), StandardCharsets.ISO_8859_1.name(), Arrays.asList(lines), append);
	}

	/** what the job select makes of an event (a job, a builtin or null) as handleEvent asks for it */
	public IExecutable event(long id, String attr, String initiator) throws Exception {
		CtrlEvent evt = new CtrlEvent(id, attr);
		// Type and initiator are set before createJob, as handleEvent sets them.
		evt.setType(4);
		evt.setInitiator(initiator);
		return jselect.createJob(evt, null);
	}

	/** the same for a USR event with the next event id */
	public IExecutable event(String attr) throws Exception {
		// Every call takes a new event id, so no two jobs share one.
		return event(evtSeq.getNextId(ds), attr, "USR");
	}

	/** the job saved as handleEvent saves it: job select and job snapshot, the event with its job and steps */
	public static CtrlJob save(IExecutable job, Connection con) throws Exception {
		CtrlJob cj = (CtrlJob) job;
		((CfgJSelectEntry) cj.getJsl()).save(LogFactory.getLog("test"), con);
		((CtrlEvent) cj.getEvt()).insert(con);
		con.commit();
		return cj;
	}

	/** the job of a USR event, made and saved as handleEvent does, its functions bound as newJob binds them */
	public CtrlJob job(String attr, Connection con) throws Exception {
		CtrlJob job = save(event(attr), con);
		job.setFctn(fctn, ds);
		return job;
	}

	/** the slave's result of the last call of the job's current step, processed as CtrlDispAppl.setResult does */
	public static boolean result(CtrlJob job, int rcType, int rc, CtrlSlave slave, String host, Connection con)
			throws Exception {
		// The job's current step must already have a function call, made and inserted by the
		// caller.
		CtrlFunctionCall fc = job.getCurrentStep().getLastFc();
		// The Result takes step, retry, sequence and level from that call, so it matches exactly
		// that call.
		boolean ok = job.setResult(new Result(job.getId(), fc.getStepNo(), fc.getStepRetry(), 0, fc.getSeqNo(),
				fc.getSeqRetry(), fc.getLevel(), rcType, rc, null, host), con, slave, null);
		con.commit();
		return ok;
	}

	/**
	 * The pool is closed last, since the connection and the lock daemon use its connections.
	 */
	public void close() throws Exception {
		Logbook.close();
		ld.shutdown(false);
		con.close();
		pool.close();
	}
}
