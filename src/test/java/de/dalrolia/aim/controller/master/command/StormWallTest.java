package de.dalrolia.aim.controller.master.command;

import static org.junit.Assert.assertEquals;

import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.TestMaster;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A storm wall rule made by SET_EvtStormWall acts on the USR-initiated jobs whose event carries
 * exactly its attributes (and its JOBNAME), through SetEvtStormWall.doSuspStopJob as newJob calls it.
 * Without a dispatcher (it exists only behind the licence check) the action itself fails; that
 * failure, logged per job, shows which jobs the rule reached.
 */
public class StormWallTest {
	private static TestMaster m;
	private static final List<String> reached = new ArrayList<String>();
	/**
	 * This is the logger of the command package, where the storm wall failures are logged.
	 */
	private static final Logger LOG = Logger.getLogger("de.dalrolia.aim.controller.master.command");
	private static final Handler CATCH = new Handler() {
		public void publish(LogRecord r) {
			if (r.getMessage().startsWith("Fail to execute storm wall rule on job ")) {
				// 39 is the length of the prefix "Fail to execute storm wall rule on job ", so
				// what remains is the job id.
				reached.add(r.getMessage().substring(39));
			}
		}

		public void flush() {
		}

		public void close() {
		}
	};

	@BeforeClass
	public static void setUp() throws Exception {
		m = MatchSpecTest.master("stormwall");
		LOG.addHandler(CATCH);
		LOG.setUseParentHandlers(false); // the expected failures, not printed
	}

	@AfterClass
	public static void tearDown() throws Exception {
		LOG.removeHandler(CATCH);
		LOG.setUseParentHandlers(true);
		// The rules are static; they are cleared so no later test sees them.
		SetEvtStormWall.STORM_WALL_RULES.clear();
		m.close();
	}

	/** the rule as SetEvtStormWall.execute adds it from the command's arguments */
	private static void addRule(String... args) throws Exception {
		// addRule is private, so it is called by reflection.
		Method add = SetEvtStormWall.class.getDeclaredMethod("addRule", String[].class);
		add.setAccessible(true);
		// The cast to Object passes the array as the single String[] argument instead of spreading
		// it into varargs.
		add.invoke(null, (Object) args);
	}

	/** the ids of the jobs the rules act on, in the order given */
	private static String wall(CtrlJob... jobs) {
		reached.clear();
		for (CtrlJob job : jobs) {
			SetEvtStormWall.doSuspStopJob(job, true);
		}
		return reached.toString();
	}

	@Test
	public void ruleActsOnUsrJobsWithItsAttributes() throws Exception {
		String ab = "SENDER=PARTNER_A RECEIVER=PARTNER_B OBJ_CLASS=TEST";
		CtrlJob usr = (CtrlJob) m.event(201, ab, "USR");
		CtrlJob slave = (CtrlJob) m.event(202, ab, "slave1");
		CtrlJob more = (CtrlJob) m.event(203, ab + " REF=7", "USR");
		CtrlJob other = (CtrlJob) m.event(204, "SENDER=PARTNER_C RECEIVER=PARTNER_B", "USR");

		SetEvtStormWall.STORM_WALL_RULES.clear();
		// A rule needs at least one event attribute.
		addRule("JOBNAME=JOB1"); // no event attributes: no rule
		assertEquals(0, SetEvtStormWall.STORM_WALL_RULES.size());
		// The attributes are given in another order than the event's, and the action is given in
		// lower case; it is stored upper-cased.
		addRule("stop_job", "OBJ_CLASS=TEST", "SENDER=PARTNER_A", "RECEIVER=PARTNER_B");
		// An identical rule is not added a second time.
		addRule("stop_job", "OBJ_CLASS=TEST", "SENDER=PARTNER_A", "RECEIVER=PARTNER_B"); // duplicate
		assertEquals(1, SetEvtStormWall.STORM_WALL_RULES.size());
		assertEquals("STOP_JOB", SetEvtStormWall.STORM_WALL_RULES.get(0).getAction());
		// 202 is not from USR, 203 has the extra REF, and 204 has other attributes, so only 201 is
		// reached.
		assertEquals("[201]", wall(usr, slave, more, other));

		SetEvtStormWall.STORM_WALL_RULES.clear();
		addRule("SUSPEND_JOB", "JOBNAME=JOB2", "TIME_UNTIL=00:10:00", "ACTIVATE_ATTR=A,B", "SENDER=PARTNER_A",
				"RECEIVER=PARTNER_B", "OBJ_CLASS=TEST");
		// These events get JOB1, not JOB2, so this rule reaches none of them.
		assertEquals("[]", wall(usr, slave, more, other));
		addRule("SUSPEND_JOB", "JOBNAME=JOB2", "RECEIVER=PARTNER_B", "SENDER=PARTNER_C");
		// 204 is a USR event with exactly these two attributes, and it gets JOB2.
		assertEquals("[204]", wall(usr, slave, more, other));
	}
}
