package de.dalrolia.aim.controller.master.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.CtrlSlave;
import de.dalrolia.aim.controller.master.TestInstall;
import de.dalrolia.aim.controller.master.TestMaster;
import de.dalrolia.aim.controller.master.TreeSlave;
import de.dalrolia.aim.controller.master.slave.LogprotSlaveHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Status of the queues and slaves that build without a dispatcher, and housekeeping: a suspended job
 * waits in the ActivateQueue until its TIME_UNTIL, a finished job in the remove queue for its remove
 * delay. What runs when they are due (CtrlDispAppl.activateJob, RemoveThread -> CtrlDispAppl.remove)
 * needs a running dispatcher.
 */
public class StatusAndHousekeepingTest {
	private static final String NAME = "t6queue";
	private static final SimpleDateFormat NEXT_RUN = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");
	/**
	 * Each test starts its own database, t6queue1, t6queue2 and so on, so no test sees the rows of
	 * another.
	 */
	private static int dbNo = 0;
	private TestMaster m;

	@Before
	public void setUp() throws Exception {
		File root = TestInstall.copy(NAME);
		// The two-hour WAIT_REMOVE_JOB is the default; jobs_dcl.cfg below overrides it with ten
		// minutes for JOB1 only.
		TestMaster.write(root, "ediboss.par", true, "WAIT_REMOVE_JOB=02:00:00");
		// m.job picks the job by these attributes: SENDER=PARTNER_A RECEIVER=PARTNER_B gives JOB1,
		// SENDER=PARTNER_C gives JOB2.
		TestMaster.write(root, "config/j_select.cfg", false, "EV_ATTRI=SENDER=PARTNER_A RECEIVER=PARTNER_B",
				"EA_SIGNIFIC=2", "JOBN_PAR=JOB1", "JOB_SEQU=y", "EV_ATTRI=SENDER=PARTNER_C", "EA_SIGNIFIC=1", "JOBN_PAR=JOB2");
		TestMaster.write(root, "config/jobs_dcl.cfg", false, "JOBNAME=JOB1", "WAIT_REMOVE_JOB=00:10:00", "JOBSTEP=ECHO",
				"JOBNAME=JOB2", "JOBSTEP=ECHO");
		m = TestMaster.start(NAME + ++dbNo, dbNo);
	}

	@After
	public void tearDown() throws Exception {
		m.close();
	}

	/** the step runs (JobRunner, slave handler) and returns rc 0 (CtrlDispAppl.setResult): the job ends */
	private void runToEnd(CtrlJob job, Connection con) throws Exception {
		job.getCurrentStep().createFc(con, false).insert(con);
		con.commit();
		TestMaster.result(job, 2, 0, new CtrlSlave(m.slaves.get(0), m.ld), "127.0.0.1", con);
		assertEquals(4, job.getStatus());
	}

	/** the verbose status once the queue's thread has sorted its jobs */
	private static String status(WaitQueue q, String expected) throws Exception {
		// The queue thread sorts on its own, so this polls up to 50 times 100 ms, 5 s in all; on
		// timeout the last status is still returned for the assertion message.
		for (int i = 0; i < 50 && !q.getStatus(true).startsWith(expected); i++) {
			Thread.sleep(100);
		}
		return q.getStatus(true);
	}

	/**
	 * SUSPEND_JOB with TIME_UNTIL=01:00:00 and ACTIVATE_ATTR (CtrlDispAppl.suspendJob: job.suspend;
	 * dispatch puts the suspended job into the ActivateQueue) makes it wait until then; suspending it again
	 * replaces TIME_UNTIL in the queue and the activation attributes. A finished job waits in the remove
	 * queue for WAIT_REMOVE_JOB of jobs_dcl.cfg (JOB1, 10 min), else of ediboss.par (JOB2, 2 h).
	 */
	@Test
	public void suspendedJobWaitsForTimeUntilAndFinishedJobForRemoveDelay() throws Exception {
		// No dispatcher: the activation lies an hour ahead and the removals ten minutes and two
		// hours ahead, so nothing falls due while the test runs.
		ActivateQueue activate = new ActivateQueue(null);
		RemoveQueue remove = new RemoveQueue(null, "jobRemoveQueue");
		activate.start();
		remove.start();
		try (Connection con = m.ds.getConnection()) {
			CtrlJob susp = m.job("SENDER=PARTNER_A RECEIVER=PARTNER_B", con);
			Attributes<String> attr = new Attributes<String>();
			attr.put(new Attribute<String>("DOCNO=4711"));
			// Taken before suspend; the 1000 ms tolerance below covers the time in between. 3600 s
			// gives now + 3 600 000 ms.
			long now = System.currentTimeMillis();
			susp.suspend(3600, attr, con);
			con.commit();
			assertEquals(now + 3600000, susp.getActivateDate(), 1000);
			activate.newJob(susp);
			String st = status(activate, "1,");
			assertTrue(st, st.startsWith("1, next run: " + NEXT_RUN.format(new Date(susp.getActivateDate()))));
			assertTrue(st, st.contains(String.format("%10s | %33s | %3$tF %3$tT", susp.getId(), "JOB1/ECHO",
					new Date(susp.getActivateDate()))));

			// Suspending again with 7200 s must leave a single queue entry ("1,") at the later
			// time.
			susp.suspend(7200, attr, con);
			con.commit();
			activate.newJob(susp);
			String later = "1, next run: " + NEXT_RUN.format(new Date(susp.getActivateDate()));
			assertTrue(status(activate, later), status(activate, later).startsWith(later));
			assertTrue(susp.isSuspended() && susp.matchActivateAttr(new Attribute<String>("DOCNO=4711")));
			// Exactly one ctrl_activate row for the suspended job: the second suspend replaced the
			// first.
			ResultSet rs = con.createStatement().executeQuery("select count(*) from ctrl_activate a join ctrl_job j"
					+ " on j.id = a.jobid where j.susp = 1 and a.jobid = " + susp.getId());
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			rs.close();
			// an activation value may be a pattern: *1 matches 4711
			Attributes<String> pattern = new Attributes<String>();
			pattern.put(new Attribute<String>("DOCNO=*1"));
			susp.setActivateAttr(pattern);
			assertTrue(susp.matchActivateAttr(new Attribute<String>("DOCNO=4711")));

			CtrlJob job1 = m.job("SENDER=PARTNER_A RECEIVER=PARTNER_B DOCNO=1", con);
			CtrlJob job2 = m.job("SENDER=PARTNER_C", con);
			runToEnd(job2, con);
			// job2 ends before job1, yet the remove queue orders by remove date: job1 (ready + 600
			// 000 ms, 10 min) before job2 (ready + 7 200 000 ms, 2 h).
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
			// Shut down in finally so the queue threads end even after a failed assertion.
			activate.shutdown();
			remove.shutdown();
		}
		assertEquals("down", activate.getStatus());
	}

	/**
	 * The slave part of the status text: one line per slave handler of slavedcl.cfg (LOGPROT slaves
	 * before BIC_SLAVE), and in a running handler's line the slave as CtrlSlave shows it (a LOGPROT slave on
	 * 127.0.0.1 is LOCAL, BIC_SLAVE is BUILTIN) with its running function calls, counted by the lock daemon.
	 */
	@Test
	public void statusOfSlaves() throws Exception {
		TreeSlave tree = new TreeSlave();
		// Handlers are added in reverse order of m.slaves; the status must still list slave1
		// before BIC_SLAVE.
		for (int i = m.slaves.size() - 1; i >= 0; i--) {
			final CtrlSlave cs = new CtrlSlave(m.slaves.get(i), m.ld);
			tree.add(new LogprotSlaveHandler() {
				{
					// Instance initializer: sets the handler's slave field, as no
					// createSlaveHandler runs here.
					slave = cs;
				}
			});
		}
		StringBuilder stat = new StringBuilder();
		tree.addSlavesStatus(stat);
		assertEquals("\nSlaveHandler:    2\n    slave1 down\n\n    BIC_SLAVE down\n", stat.toString());
		CtrlSlave slave1 = tree.get("slave1").getSlave();
		// Each call adds one running job counted by the lock daemon m.ld; removeAllJobLocks brings
		// the count back to 0.
		slave1.addRunningJob();
		slave1.addRunningJob();
		assertEquals(2, slave1.size());
		assertTrue(slave1.toString(), slave1.toString().endsWith("\nConnType: LOGPROT, [127.0.0.1], LOCAL"));
		assertEquals("BIC_SLAVE, BUILTIN, maxCalls: 1", tree.get("BIC_SLAVE").getSlave().toString());
		slave1.removeAllJobLocks();
		assertEquals(0, slave1.size());
	}
}
