package de.dalrolia.aim.controller.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dalrolia.aim.controller.master.cfg.CfgException;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The function calls of a job's steps built by CtrlJobStep.createFc and the reactions to their
 * return codes (fctn_dcl.cfg/rc_class.cfg/jobs_dcl.cfg) through CtrlJob.setResult, on a job made as
 * after an event (CfgJSelect.createJob, saved, CtrlJob.setFctn). Each call is started as JobRunner and
 * LogprotSlaveHandler.runJob start it; queues, slave transport and the dispatcher's bookkeeping around
 * a result are not part of this test.
 */
public class JobStepRcTest {
	private static TestMaster m;

	private final List<String> book = new ArrayList<String>();
	private CtrlSlave slave1;

	@BeforeClass
	public static void setUpDb() throws Exception {
		m = new TestMaster("t3jsrc").sequences();
	}

	@AfterClass
	public static void tearDownDb() throws Exception {
		m.close();
	}

	/** the configuration as startUp reads and joins it */
	@Before
	public void setUp() throws Exception {
		File dir = TestInstall.copy("t3jsrc");
		TestMaster.book(book);
		TestMaster.write(dir, "config/rc_class.cfg", false, "RCC_NAME=OK", "RC_VALUE=0", "RCC_NAME=WARN", "RC_VALUE=1-9",
				"RCC_NAME=STOP", "RC_VALUE=99", "RCC_NAME=ERROR", "RC_VALUE=!0");
		TestMaster.write(dir, "config/fctn_dcl.cfg", false, "FCTNCLASS=COPY", "SEQUENCE=1",
				"FCTNCALL=copy $(JOB_ID) $(JOBSTEP_NO) $(DOCNO)", "SLAVE=slave1", "PRIO=5", "MAX_RETRY=2", "IN_RCCLASS=STOP",
				"RCC_REACTION=STOP_JOB", "IN_RCCLASS=WARN", "RCC_REACTION=notify $(JOB_ID) $(LAST_RC)", "EXC_IN_RCCLASS=OK",
				"EXC_RCC_REACTION=RETURN", "FCTNCLASS=SEND", "SEQUENCE=1", "FCTNCALL=send $(JOB_ID)", "SLAVE=slave1",
				"FCTNCLASS=CLEANUP", "SEQUENCE=1", "FCTNCALL=cleanup $(JOB_ID)", "SLAVE=slave1");
		TestMaster.write(dir, "config/jobs_dcl.cfg", false, "JOBNAME=TRANSFER", "JOBSTEP=COPY", "MAX_RETRY=2",
				"JOBSTEP=SEND", "JOBNAME=SAFE", "JOBSTEP=COPY", "MAX_RETRY=1", "IN_RCCLASS=ERROR", "RCC_REACTION=CLEANUP");
		TestMaster.write(dir, "config/j_select.cfg", false, "EV_ATTRI=JOB=TRANSFER", "EA_SIGNIFIC=1",
				"JOBN_PAR=TRANSFER", "EV_ATTRI=JOB=SAFE", "EA_SIGNIFIC=1", "JOBN_PAR=SAFE");
		slave1 = m.config(true).handlers.get("slave1").getSlave();
	}

	/** starts the next call of the current step as JobRunner and runJob do; returns "instance: command" */
	private String run(CtrlJob job) throws Exception {
		try (Connection con = m.ds.getConnection()) {
			CtrlJobStep js = job.getCurrentStep();
			CtrlFunctionCall fc = js.createFc(con, false);
			fc.setSlave(slave1.getName());
			job.setStatus(5);
			js.setActive(con, true);
			job.update(con);
			fc.insert(con);
			con.commit();
			return fc.getInstanceName4Log().substring(("" + job.getId()).length() + 1) + ": " + String.join(" ", fc.getCmdArr());
		}
	}

	/** the slave's result of the last call, processed as CtrlDispAppl.setResult does */
	private boolean result(CtrlJob job, int rc) throws Exception {
		return TestMaster.result(job, 4, rc, slave1, null, m.con);
	}

	private static void assertNoMoreFc(CtrlJob job, String msg) throws Exception {
		try (Connection con = m.ds.getConnection()) {
			job.getCurrentStep().createFc(con, false);
			fail("no further call expected");
		} catch (CfgException e) {
			assertEquals(msg, e.getMessage());
		}
	}

	/** Both steps run with their evaluated command lines, RETURN leads to the next step and the end. */
	@Test
	public void jobRunsStepsToTheEnd() throws Exception {
		CtrlJob job = m.job("JOB=TRANSFER DOCNO=4711", m.con);
		long id = job.getId();
		assertEquals("1.1.0.1.1.0: copy " + id + " 1 4711", run(job));
		// ctrl_job keeps the job's own priority, without the PRIO of the running step
		ResultSet prio = m.con.createStatement().executeQuery("select prio from ctrl_job where id = " + id);
		assertTrue(prio.next());
		assertEquals(job.getPrio() - 5, prio.getInt(1));
		assertEquals(5, job.getStatus());
		assertTrue(result(job, 0));
		assertEquals(0x10, job.getStep(1).getStatus());
		assertEquals(2, job.getActiveStep());
		assertEquals(1, job.getStatus());
		assertEquals("2.1.0.1.1.0: send " + id, run(job));
		assertTrue(result(job, 0));
		assertEquals(4, job.getStatus());

		try (Connection con = m.ds.getConnection()) {
			ResultSet rs = con.createStatement().executeQuery("select status from ctrl_job where id = " + id);
			assertTrue(rs.next());
			assertEquals(4, rs.getInt(1));
			rs = con.createStatement().executeQuery("select count(*) from ctrl_fc where rc = 0 and readydate > 0 and jobid = " + id);
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
		}
		assertEquals("[]", book.toString());
	}

	/**
	 * RETRY (the default of a class other than OK): the sequence retries (MAX_RETRY of fctn_dcl) inside
	 * each step retry (MAX_RETRY of jobs_dcl), then the step is retry-full and the job in error;
	 * STOP_JOB stops the job. Neither makes another call.
	 */
	@Test
	public void retryUpToRetryFullAndStopJob() throws Exception {
		CtrlJob job = m.job("JOB=TRANSFER DOCNO=1", m.con);
		List<String> calls = new ArrayList<String>();
		for (int x = 0; x < 4; x++) {
			calls.add(run(job).substring(0, 11));
			result(job, 50);
			assertEquals(x < 3 ? 3 : 2, job.getStatus());
		}
		assertEquals(Arrays.asList("1.1.0.1.1.0", "1.1.0.1.2.0", "1.2.0.1.1.0", "1.2.0.1.2.0"), calls);
		assertEquals(0x20, job.getStep(1).getStatus());
		assertEquals(0, job.getCurrentStep().isRunnable(false));
		assertNoMoreFc(job, "create fc on RETRYFULL without runjs");

		job = m.job("JOB=TRANSFER DOCNO=2", m.con);
		run(job);
		result(job, 99);
		assertEquals(6, job.getStatus());
		assertEquals(0x8, job.getStep(1).getStatus());
		assertNoMoreFc(job, "create fc on STOP_JOB");
		assertEquals("[]", book.toString());
	}

	/**
	 * An RCC_REACTION that is a command is an exception call at the level of its rc class, reacting by
	 * its EXC_ list (unlisted: RETRY of the step's function); a step-level RCC_REACTION of jobs_dcl runs
	 * its function class at step level 1 once the step is retry-full.
	 */
	@Test
	public void exceptionCallAndStepLevel() throws Exception {
		CtrlJob job = m.job("JOB=TRANSFER DOCNO=3", m.con);
		long id = job.getId();
		run(job);
		result(job, 5);
		assertEquals(3, job.getStatus());
		assertEquals("1.1.0.1.1.2: notify " + id + " 5", run(job));
		assertTrue(result(job, 0));
		assertEquals(0x10, job.getStep(1).getStatus());
		assertEquals(2, job.getActiveStep());

		job = m.job("JOB=TRANSFER DOCNO=4", m.con);
		run(job);
		result(job, 5);
		run(job);
		result(job, 3);
		assertEquals(3, job.getStatus());
		assertEquals("1.1.0.1.2.0: copy " + job.getId() + " 1 4", run(job));

		job = m.job("JOB=SAFE DOCNO=5", m.con);
		run(job);
		result(job, 50);
		run(job);
		result(job, 50);
		assertEquals(3, job.getStatus());
		assertEquals(1, job.getCurrentStep().getLevel());
		assertEquals("1.1.1.1.1.0: cleanup " + job.getId(), run(job));
		result(job, 0);
		assertEquals(4, job.getStatus());
		assertEquals("[]", book.toString());
	}
}
