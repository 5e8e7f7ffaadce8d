package de.dalrolia.aim.controller.master.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.dalrolia.aim.controller.master.CtrlEvent;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.CtrlJobStep;
import de.dalrolia.aim.controller.master.JslBuiltin;
import de.dalrolia.aim.controller.master.TestInstall;
import de.dalrolia.aim.controller.master.TestMaster;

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
 * An event's attributes matched against j_select.cfg through CfgJSelect.createJob give the job of
 * the matching entry with its steps from jobs_dcl.cfg, or no job ("NIL"), as LogProtMsgDaemon.handleEvent
 * asks for it and then saves it.
 */
public class JobSelectTest {
	private static TestMaster m;

	private final List<String> book = new ArrayList<String>();
	private File dir;

	@BeforeClass
	public static void setUpDb() throws Exception {
		// The database is made once for the class. The install files are copied again before each
		// test.
		m = new TestMaster("t3jsel").sequences();
	}

	@AfterClass
	public static void tearDownDb() throws Exception {
		m.close();
	}

	@Before
	public void setUp() throws Exception {
		// The fresh copy undoes the files selectRules overwrites.
		dir = TestInstall.copy("t3jsel");
		TestMaster.book(book);
	}

	/** With the shipped files: the matching event gets JOB1 with its step and is saved; others get none. */
	@Test
	public void eventCreatesJobOfMatchingEntry() throws Exception {
		// the job select of startUp: time windows, rc classes, then jobs_dcl + j_select
		m.config(false);
		// The extra DOCNO attribute does not keep the event from matching the shipped entry.
		CtrlJob job = (CtrlJob) m.event("SENDER=PARTNER_A RECEIVER=PARTNER_B OBJ_CLASS=TEST DOCNO=4711");
		CtrlEvent evt = (CtrlEvent) job.getEvt();
		assertEquals("JOB1", job.getName());
		// The job takes the id of its event.
		assertEquals(evt.getId(), job.getId());
		assertSame(job, evt.getJob());
		assertEquals(1, job.getStatus());
		assertEquals(1, job.getStepCount());
		CtrlJobStep js = job.getCurrentStep();
		assertEquals("ECHO", js.getName());
		assertEquals(1, js.getMaxRetry());
		assertEquals(1, js.getStatus());

		// saved as handleEvent does: job select and job snapshot, the event with its job and steps
		try (Connection con = m.ds.getConnection()) {
			TestMaster.save(job, con);
			assertTrue(CtrlEvent.exists(job.getId(), con));
			// The joins check that the saved job points to its job select, job definition, step
			// and event attributes. With order by attrno, the first row carries SENDER.
			ResultSet rs = con.createStatement().executeQuery("select j.name, e.name, js.status from ctrl_job c"
					+ " join ctrl_cfgjsl l on l.id = c.jslid join ctrl_cfgjob j on j.id = l.jsid"
					+ " join ctrl_jobstep js on js.jobid = c.id join ctrl_evtattr e on e.jobid = c.id where c.id = "
					+ job.getId() + " order by e.attrno");
			assertTrue(rs.next());
			assertEquals("JOB1", rs.getString(1));
			assertEquals("SENDER", rs.getString(2));
			assertEquals(1, rs.getInt(3));
		}

		// NIL: another receiver, fewer attributes than significant, the attributes of the clock entry
		assertNull(m.event("SENDER=PARTNER_A RECEIVER=OTHER OBJ_CLASS=TEST"));
		// This event has only two attributes, fewer than the entry's significant ones, so no job
		// is made.
		assertNull(m.event("SENDER=PARTNER_A RECEIVER=PARTNER_B"));
		// The clock entry is a time entry, so its attributes never select a job for an event.
		assertNull(m.event("SENDER=CLOCK RECEIVER=JOB1"));
		assertEquals("[]", book.toString());
	}

	/**
	 * The select rules: file order, EA_SIGNIFIC, regex values, JOBN_PAR parameters, JOB_SEQU, a
	 * BUILT_IN entry, a rejected duplicate and the default .* entry of a WARNING job; steps in file order.
	 */
	@Test
	public void selectRules() throws Exception {
		// With false the files are overwritten, not appended to.
		TestMaster.write(dir, "config/jobs_dcl.cfg", false, "JOBNAME=IN", "JOBSTEP=ECHO MODE=fast", "MAX_RETRY=3",
				"JOBSTEP=ECHO", "MAX_RETRY=1", "JOBNAME=WARNING", "JOBSTEP=ECHO");
		TestMaster.write(dir, "config/j_select.cfg", false, "EV_ATTRI=SENDER=A.* RECEIVER=B", "EA_SIGNIFIC=1",
				"JOBN_PAR=IN MODE=slow DIR=/in", "JOB_SEQU=Y",
				"EV_ATTRI=SENDER=AX RECEIVER=C", "JOBN_PAR=WARNING",
				"EV_ATTRI=SENDER=Q RECEIVER=R", "EA_SIGNIFIC=0", "JOBN_PAR=IN",
				"EV_ATTRI=SENDER=A.* RECEIVER=D", "EA_SIGNIFIC=1", "JOBN_PAR=WARNING",
				"EV_ATTRI=ACTION=KILL.*", "EA_SIGNIFIC=1", "BUILT_IN=KILL_JOB");
		CfgJSelect jsl = m.config(false).jselect;
		// With EA_SIGNIFIC=1 both "SENDER=A.* RECEIVER=B" and "SENDER=A.* RECEIVER=D" reduce to
		// "SENDER=A.*", so the second is a duplicate. The default ".*" comes last because
		// jobs_dcl.cfg has a WARNING job.
		assertEquals(Arrays.asList("Pattern SENDER=A.* RECEIVER=D already in jselect, entry ignored in line: 13"), book);
		assertEquals(Arrays.asList("SENDER=A.*", "SENDER=AX RECEIVER=C", "SENDER=Q RECEIVER=R", "ACTION=KILL.*", ".*"),
				jsl.getJselectEntries());

		// the first entry in file order wins, with its parameters and sequence flag
		CtrlJob in = (CtrlJob) m.event("SENDER=AX RECEIVER=C");
		assertEquals("IN", in.getName());
		// The job parameters come from the JOBN_PAR line and the step variables from the JOBSTEP
		// line.
		assertEquals("MODE=slow DIR=/in", in.getPar().toString());
		assertTrue(in.isSeq());
		assertEquals(2, in.getStepCount());
		CtrlJobStep s1 = (CtrlJobStep) in.getStep(1);
		CtrlJobStep s2 = (CtrlJobStep) in.getStep(2);
		assertEquals("MODE=fast", s1.getVars().toString());
		assertEquals(3, s1.getMaxRetry());
		// Only the last step is the logical end.
		assertFalse(s1.getLogicalEndFlag());
		assertEquals(1, s2.getMaxRetry());
		assertTrue(s2.getLogicalEndFlag());

		// EA_SIGNIFIC=0: all attributes must match, an extra one falls to the default entry
		assertEquals("IN", ((CtrlJob) m.event("SENDER=Q RECEIVER=R")).getName());
		// With EA_SIGNIFIC=0 the extra X=1 breaks the match, so the event falls through to the
		// default entry.
		assertEquals("WARNING", ((CtrlJob) m.event("SENDER=Q RECEIVER=R X=1")).getName());
		assertEquals("WARNING", ((CtrlJob) m.event("SENDER=Z")).getName());
		// A BUILT_IN entry gives a JslBuiltin, not a CtrlJob.
		assertTrue(m.event("ACTION=KILL KILL_JOB=4711") instanceof JslBuiltin);
	}
}
