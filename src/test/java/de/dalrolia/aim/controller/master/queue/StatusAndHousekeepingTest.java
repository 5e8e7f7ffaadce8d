package de.dalrolia.aim.controller.master.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.lib.Result;
import de.dalrolia.aim.controller.master.CtrlEvent;
import de.dalrolia.aim.controller.master.CtrlFunctionCall;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.CtrlJobStep;
import de.dalrolia.aim.controller.master.CtrlLockDaemon;
import de.dalrolia.aim.controller.master.CtrlSlave;
import de.dalrolia.aim.controller.master.EventSequence;
import de.dalrolia.aim.controller.master.JsSequence;
import de.dalrolia.aim.controller.master.JslSequence;
import de.dalrolia.aim.controller.master.TestInstall;
import de.dalrolia.aim.controller.master.TreeSlave;
import de.dalrolia.aim.controller.master.cfg.CfgJSelect;
import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;
import de.dalrolia.aim.controller.master.cfg.CfgRc;
import de.dalrolia.aim.controller.master.cfg.CfgSlaveEntry;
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
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.LogFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J9 status of the queues and slaves that build without a dispatcher, J11 housekeeping: a suspended job
 * waits in the ActivateQueue until its TIME_UNTIL, a finished job in the remove queue for its remove
 * delay. What runs when they are due (CtrlDispAppl.activateJob, RemoveThread -> CtrlDispAppl.remove)
 * needs a running dispatcher.
 */
public class StatusAndHousekeepingTest {
	private static final String NAME = "t6queue";
	private static final SimpleDateFormat NEXT_RUN = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");
	private static int dbNo = 0;
	private IDBIPool pool;
	private DataSource ds;
	private LockDaemon ld;
	private CfgJSelect jselect;
	private TextCfgFctn fctn;
	private List<CfgSlaveEntry> slaves;
	private EventSequence evtSeq;

	@Before
	public void setUp() throws Exception {
		File root = TestInstall.copy(NAME);
		FileUtils.writeStringToFile(new File(root, "param/ediboss.par"), "WAIT_REMOVE_JOB=02:00:00\n",
				StandardCharsets.ISO_8859_1, true);
		FileUtils.writeStringToFile(new File(root, "param/config/j_select.cfg"),
				"EV_ATTRI=SENDER=PARTNER_A RECEIVER=PARTNER_B\nEA_SIGNIFIC=2\nJOBN_PAR=JOB1\nJOB_SEQU=y\n"
				+ "EV_ATTRI=SENDER=PARTNER_C\nEA_SIGNIFIC=1\nJOBN_PAR=JOB2\n", StandardCharsets.ISO_8859_1);
		FileUtils.writeStringToFile(new File(root, "param/config/jobs_dcl.cfg"),
				"JOBNAME=JOB1\nWAIT_REMOVE_JOB=00:10:00\nJOBSTEP=ECHO\nJOBNAME=JOB2\nJOBSTEP=ECHO\n",
				StandardCharsets.ISO_8859_1);
		pool = TestInstall.schema(NAME + ++dbNo);
		ds = pool.getDataSource();
		Ediboss eb = new TextEdiboss();
		ld = new CtrlLockDaemon(ds, new LockHandler() {
			public void cleaningUp(Connection con, LockDaemon ld) {
			}

			public void unlockAllSyncObjects(long id) {
			}
		}, 60);
		Logbook.close();
		try (Connection con = ds.getConnection()) {
			Logbook.configure(new File(root, "spool/runtime/logb.").getPath(), con, dbNo);
			evtSeq = new EventSequence(ld, con);
			JslSequence jslSeq = new JslSequence(ld, con);
			JsSequence jsSeq = new JsSequence(ld, con);
			con.commit();
			CfgRc rc = new TextCfgRc(eb.getRccFile());
			jselect = new TextCfgJSelect(eb.getJslFile(), eb.getJobFile(), new TextCfgTimeWindow(eb.getTimeWindowFile()),
					rc, true, eb, jslSeq, ds, jsSeq);
			slaves = new TextCfgSlave(eb.getSlaveFile()).getSlaves();
			fctn = new TextCfgFctn(slaves, rc, eb.getFctnFile());
		}
	}

	@After
	public void tearDown() {
		Logbook.close();
		ld.shutdown(false);
		pool.close();
	}

	/** a job for the event, made and saved as LogProtMsgDaemon.handleEvent and newJob do */
	private CtrlJob job(String attr, Connection con) throws Exception {
		CtrlEvent evt = new CtrlEvent(evtSeq.getNextId(ds), attr);
		evt.setType(4);
		evt.setInitiator("USR");
		CtrlJob job = (CtrlJob) jselect.createJob(evt, null);
		((CfgJSelectEntry) job.getJsl()).save(LogFactory.getLog("test"), con);
		evt.insert(con);
		con.commit();
		job.setFctn(fctn, ds);
		return job;
	}

	/** the step runs (JobRunner, slave handler) and returns rc 0 (CtrlDispAppl.setResult): the job ends */
	private void runToEnd(CtrlJob job, Connection con) throws Exception {
		CtrlJobStep js = job.getCurrentStep();
		CtrlFunctionCall fc = js.createFc(con, false);
		fc.insert(con);
		con.commit();
		job.setResult(new Result(job.getId(), 1, js.getRetry(), 0, 1, 1, 0, 2, 0, null, "127.0.0.1"), con,
				new CtrlSlave(slaves.get(0), ld), null);
		con.commit();
		assertEquals(4, job.getStatus());
	}

	/** the verbose status once the queue's thread has sorted its jobs */
	private static String status(WaitQueue q, String expected) throws Exception {
		for (int i = 0; i < 50 && !q.getStatus(true).startsWith(expected); i++) {
			Thread.sleep(100);
		}
		return q.getStatus(true);
	}

	/**
	 * J11: SUSPEND_JOB with TIME_UNTIL=01:00:00 and ACTIVATE_ATTR (CtrlDispAppl.suspendJob: job.suspend;
	 * dispatch puts the suspended job into the ActivateQueue) makes it wait until then; suspending it again
	 * replaces TIME_UNTIL in the queue and the activation attributes. A finished job waits in the remove
	 * queue for WAIT_REMOVE_JOB of jobs_dcl.cfg (JOB1, 10 min), else of ediboss.par (JOB2, 2 h).
	 */
	@Test
	public void suspendedJobWaitsForTimeUntilAndFinishedJobForRemoveDelay() throws Exception {
		ActivateQueue activate = new ActivateQueue(null);
		RemoveQueue remove = new RemoveQueue(null, "jobRemoveQueue");
		activate.start();
		remove.start();
		try (Connection con = ds.getConnection()) {
			CtrlJob susp = job("SENDER=PARTNER_A RECEIVER=PARTNER_B", con);
			Attributes<String> attr = new Attributes<String>();
			attr.put(new Attribute<String>("DOCNO=4711"));
			long now = System.currentTimeMillis();
			susp.suspend(3600, attr, con);
			con.commit();
			assertEquals(now + 3600000, susp.getActivateDate(), 1000);
			activate.newJob(susp);
			String st = status(activate, "1,");
			assertTrue(st, st.startsWith("1, next run: " + NEXT_RUN.format(new Date(susp.getActivateDate()))));
			assertTrue(st, st.contains(String.format("%10s | %33s | %3$tF %3$tT", susp.getId(), "JOB1/ECHO",
					new Date(susp.getActivateDate()))));

			susp.suspend(7200, attr, con);
			con.commit();
			activate.newJob(susp);
			String later = "1, next run: " + NEXT_RUN.format(new Date(susp.getActivateDate()));
			assertTrue(status(activate, later), status(activate, later).startsWith(later));
			assertTrue(susp.isSuspended() && susp.matchActivateAttr(new Attribute<String>("DOCNO=4711")));
			ResultSet rs = con.createStatement().executeQuery("select count(*) from ctrl_activate a join ctrl_job j"
					+ " on j.id = a.jobid where j.susp = 1 and a.jobid = " + susp.getId());
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			rs.close();

			CtrlJob job1 = job("SENDER=PARTNER_A RECEIVER=PARTNER_B DOCNO=1", con);
			CtrlJob job2 = job("SENDER=PARTNER_C", con);
			runToEnd(job2, con);
			runToEnd(job1, con);
			// dispatch, case 4: jobRemoveQueue.newRemoveJob (with DEL_DB_JOB=y, the default)
			remove.newWaitJob(new RemoveJob(job2));
			remove.newWaitJob(new RemoveJob(job1));
			assertEquals(job1.getLastReady() + 600000, job1.getRemoveDate());
			assertEquals(job2.getLastReady() + 7200000, job2.getRemoveDate());
			st = status(remove, "2,");
			assertTrue(st, st.startsWith("2, next run: " + NEXT_RUN.format(new Date(job1.getRemoveDate()))));
			assertTrue(st, st.matches("(?s).*\n {8,}" + job1.getId() + " \\| +JOB1/ECHO \\| [^\n]*\n {8,}" + job2.getId() + " \\| +JOB2/ECHO \\| .*"));
		} finally {
			activate.shutdown();
			remove.shutdown();
		}
		assertEquals("down", activate.getStatus());
	}

	/**
	 * J9: the slave part of the status text: one line per slave handler of slavedcl.cfg (LOGPROT slaves
	 * before BIC_SLAVE), and in a running handler's line the slave as CtrlSlave shows it (a LOGPROT slave on
	 * 127.0.0.1 is LOCAL, BIC_SLAVE is BUILTIN) with its running function calls, counted by the lock daemon.
	 */
	@Test
	public void statusOfSlaves() throws Exception {
		TreeSlave tree = new TreeSlave();
		for (int i = slaves.size() - 1; i >= 0; i--) {
			final CtrlSlave cs = new CtrlSlave(slaves.get(i), ld);
			tree.add(new LogprotSlaveHandler() {
				{
					slave = cs;
				}
			});
		}
		StringBuilder stat = new StringBuilder();
		tree.addSlavesStatus(stat);
		assertEquals("\nSlaveHandler:    2\n    slave1 down\n\n    BIC_SLAVE down\n", stat.toString());
		CtrlSlave slave1 = tree.get("slave1").getSlave();
		slave1.addRunningJob();
		slave1.addRunningJob();
		assertEquals(2, slave1.size());
		assertTrue(slave1.toString(), slave1.toString().endsWith("\nConnType: LOGPROT, [127.0.0.1], LOCAL"));
		assertEquals("BIC_SLAVE, BUILTIN, maxCalls: 1", tree.get("BIC_SLAVE").getSlave().toString());
		slave1.removeAllJobLocks();
		assertEquals(0, slave1.size());
	}
}
