/*
 * Starts one test master whose copied configuration adds a JOB2 entry for PARTNER_C senders, and
 * saves four slave1 jobs with fixed ids and statuses once for all tests. match parses MATCH
 * arguments into a MatchSpec, runs the four queries and intersects their id sets. Each assertion
 * compares the sorted ids that remain.
 */
package de.dalrolia.aim.controller.master.command;

import static org.junit.Assert.assertEquals;

import de.dalrolia.aim.controller.master.CtrlEvent;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.TestInstall;
import de.dalrolia.aim.controller.master.TestMaster;
import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MATCH selects jobs. Jobs are made as LogProtMsgDaemon.handleEvent makes them (job select,
 * snapshot save, event insert); the selection runs the queries of CtrlDispAppl.executeMatch.
 */
public class MatchSpecTest {
	private static TestMaster m;

	/** a master with a second job, JOB2, for events from PARTNER_C */
	static TestMaster master(String name) throws Exception {
		File dir = TestInstall.copy(name);
		// The PARTNER_C entry and the JOB2 declaration join the copied files, and the shipped job
		// still serves the other events: JOBNAME=!JOB2 selects 101 and 102.
		TestMaster.write(dir, "config/j_select.cfg", true, "", "EV_ATTRI=SENDER=PARTNER_C", "EA_SIGNIFIC=1", "JOBN_PAR=JOB2",
				"TIME_WINDOW=ALWAYS");
		TestMaster.write(dir, "config/jobs_dcl.cfg", true, "", "JOBNAME=JOB2", "JOBSTEP=ECHO", "MAX_RETRY=1");
		return TestMaster.start(name, 9129);
	}

	/** a job of a slave1 event with the id, saved in the status */
	private static void job(long id, String attr, int status) throws Exception {
		// The job id equals the given event id, so these ids are what match returns.
		CtrlJob job = (CtrlJob) m.event(id, attr, "slave1");
		// The status is set before saving so the stored row carries it. 101 and 103 (status 1)
		// answer STATUS=READYTORUN, and 102 (status 6) answers STATUS=STOPPED.
		job.setStatus(status);
		TestMaster.save(job, m.con);
	}

	@BeforeClass
	public static void setUp() throws Exception {
		m = master("matchspec");
		String ab = "SENDER=PARTNER_A RECEIVER=PARTNER_B OBJ_CLASS=TEST";
		job(101, ab, 1);
		job(102, ab, 6);
		job(103, "SENDER=PARTNER_C RECEIVER=PARTNER_B", 1);
		job(104, "SENDER=PARTNER_C", 4);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		m.close();
	}

	/** the selection of CtrlDispAppl.executeMatch: each query narrows the ids of the ones before */
	private static String match(String... args) throws Exception {
		MatchSpec s = new MatchSpec(args);
		HashSet<Long> ids = CtrlEvent.matchEvent(s.getRefNoSpec(), m.con);
		ids = and(ids, CtrlEvent.matchEventAttr(s.getPartnerSpec(), s.getSenderSpec(), s.getReceiverSpec(), s.getObjClassSpec(), m.con));
		ids = and(ids, CfgJSelectEntry.matchName(s.getJobNameSpec(), m.con));
		ids = and(ids, CtrlJob.matchJob(s.getJobIdSpec(), s.getJobStatus(), s.getFromDate(), s.getToDate(), s.getSuspended(), m.con));
		// When every query gives null, the selection is empty.
		Long[] sorted = ids == null ? new Long[0] : ids.toArray(new Long[0]);
		Arrays.sort(sorted);
		return Arrays.toString(sorted);
	}

	/**
	 * A null set is treated as no restriction, so the other set comes back unchanged; otherwise a
	 * is narrowed in place. Example: SENDER=PARTNER_A with STATUS=READYTORUN gives {101, 102} ∩
	 * {101, 103} = {101}.
	 */
	private static HashSet<Long> and(HashSet<Long> a, HashSet<Long> b) {
		if (a == null || b == null) {
			return a == null ? b : a;
		}
		a.retainAll(b);
		return a;
	}

	@Test
	public void selectsByAttributesNameStatusAndIds() throws Exception {
		assertEquals("[101, 102]", match("SENDER=PARTNER_A"));
		assertEquals("[103, 104]", match("SENDER=!PARTNER_A"));
		// A wildcard with an exclusion: PARTNER_* takes both senders, and !PARTNER_C drops 103 and
		// 104.
		assertEquals("[101, 102]", match("SENDER=PARTNER_* !PARTNER_C"));
		assertEquals("[101, 102, 103]", match("RECEIVER=PARTNER_B"));
		assertEquals("[101, 102, 103, 104]", match("PARTNER=PARTNER_B PARTNER_C"));
		assertEquals("[103, 104]", match("JOBNAME=JOB2"));
		assertEquals("[101, 102]", match("JOBNAME=!JOB2"));
		assertEquals("[102]", match("STATUS=STOPPED"));
		assertEquals("[101, 103]", match("STATUS=READYTORUN"));
		assertEquals("[101, 102, 103, 104]", match("STATUS=*"));
		assertEquals("[101, 102, 103]", match("JOB_ID=101-103"));
		assertEquals("[101, 103, 104]", match("JOB_ID=101-104 !102"));
		assertEquals("[101]", match("SENDER=PARTNER_A", "STATUS=READYTORUN"));
		assertEquals("[103]", match("JOBNAME=JOB2", "JOB_ID=!104"));
		// A TO date before every job's time leaves none.
		assertEquals("[]", match("TO=01.01.2000"));
	}
}
