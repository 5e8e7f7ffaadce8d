package de.dalrolia.aim.controller.master.builtin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.CtrlJobStep;
import de.dalrolia.aim.controller.master.FcBuiltin;
import de.dalrolia.aim.controller.master.TestInstall;
import de.dalrolia.aim.controller.master.TestMaster;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CTRL_JOB builtins on a job's variables, run as a step's function call BUILT_IN=CTRL_JOB runs:
 * the call is expanded by the step (CfgFctnSequence.createFc), parsed by Builtin.create and executed
 * by an FcBuiltin. Only CtrlDispAppl.assign (a dispatcher exists only behind the licence check) is
 * replaced by what it does for the job's own id: CtrlJob.setVar.
 */
public class BuiltinTest {
	/**
	 * The three fields are shared by all tests, which all work on the variables of job 301. Each
	 * test sets the variables it reads, except N, which only the first test touches.
	 */
	private static TestMaster m;
	private static CtrlJob job;
	private static CtrlJobStep step;

	@BeforeClass
	public static void setUp() throws Exception {
		TestInstall.copy("builtin");
		m = TestMaster.start("builtin", 9129);
		job = TestMaster.save(m.event(301, "SENDER=PARTNER_A RECEIVER=PARTNER_B OBJ_CLASS=TEST", "slave1"), m.con);
		step = job.getCurrentStep();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		m.close();
	}

	/** runs the call and writes the job as the result processing after it does (CtrlJob.update) */
	private static boolean call(String fctnCall) throws Exception {
		// The call is expanded first, so $(JOB_ID) and any $(var) are replaced by their current
		// values before Builtin.create parses it.
		Builtin b = Builtin.create(step.evalPar(fctnCall, true, true));
		boolean rc = new FcBuiltin(b, step) {
			@Override
			public boolean assign(long jobid, String dest, String src) throws SQLException {
				// This checks that CTRL_JOB=$(JOB_ID) resolved to the job made in setUp.
				assertEquals(job.getId(), jobid);
				job.setVar(m.con, dest, src);
				return true;
			}
		}.exec(null, m.con);
		// Only update writes the variables to ctrl_jobvar, which stored() reads. The commit ends
		// each call's transaction.
		job.update(m.con);
		m.con.commit();
		return rc;
	}

	/** the job's variables C, N, X as written to ctrl_jobvar */
	private static String stored() throws Exception {
		StringBuilder buf = new StringBuilder();
		try (Statement st = m.con.createStatement();
				ResultSet rs = st.executeQuery("select name, value from ctrl_jobvar where jobid = 301 and name in ('C', 'N', 'X') order by name")) {
			while (rs.next()) {
				buf.append(rs.getString(1)).append('=').append(rs.getString(2)).append(' ');
			}
		}
		return buf.toString().trim();
	}

	private static String var(String name) throws Exception {
		return job.evalPar("$(" + name + ")", false, true);
	}

	@Test
	public void ctrlJobAssignsAndComputesJobVariables() throws Exception {
		// The operations run left to right on X: 7, 10, 40, 35, then 17 by integer division, then
		// 17 % 5 = 2.
		assertTrue(call("BUILT_IN=CTRL_JOB CTRL_JOB=$(JOB_ID) ASSIGN=X,7 ADD=X,3 MUL=X,4 SUB=X,5 DIV=X,2 MOD=X,5 ADD=N,6"));
		assertEquals("2", var("X")); // ((7+3)*4-5)/2 % 5
		assertEquals("6", var("N")); // a variable not yet set counts 0
		// $(X) is expanded before either ASSIGN runs, so C gets the old X, 2, even though X is set
		// to 9 in the same call.
		call("BUILT_IN=CTRL_JOB CTRL_JOB=$(JOB_ID) ASSIGN=C,$(X) ASSIGN=X,9");
		assertEquals("2", var("C"));
		assertEquals("9", var("X"));
		assertEquals("C=2 N=6 X=9", stored());
	}

	@Test
	public void ifEqRunsThenOrElseUpToFi() throws Exception {
		call("BUILT_IN=CTRL_JOB CTRL_JOB=$(JOB_ID) ASSIGN=S,A ASSIGN=K,0");
		// The condition is true, so the THEN part runs and the ELSE part up to FI is skipped.
		// ADD=K,1 after FI always runs: K goes from 0 to 1.
		call("BUILT_IN=CTRL_JOB CTRL_JOB=$(JOB_ID) IF_EQ=$(S),A THEN ASSIGN=R,then ELSE ASSIGN=R,else FI ADD=K,1");
		assertEquals("then", var("R"));
		assertEquals("1", var("K"));
		// The condition is false and there is no THEN, so only the ELSE part runs. Here K gets 10
		// inside the ELSE part and 100 after FI: 1 + 10 + 100 = 111.
		call("BUILT_IN=CTRL_JOB CTRL_JOB=$(JOB_ID) IF_EQ=$(S),B ASSIGN=R,then ELSE ASSIGN=R,else ADD=K,10 FI ADD=K,100");
		assertEquals("else", var("R"));
		assertEquals("111", var("K"));
	}

	@Test
	public void unknownBuiltinIsRefused() throws Exception {
		// An unknown builtin name and an unknown keyword of a known builtin must both give the
		// exception naming NO_SUCH.
		for (String fc : new String[] { "BUILT_IN=NO_SUCH NO_SUCH=1", "BUILT_IN=CTRL_JOB CTRL_JOB=1 NO_SUCH=1" }) {
			try {
				Builtin.create(fc);
				fail(fc);
			} catch (UnknownBuiltinException e) {
				assertEquals("NO_SUCH", e.getName());
			}
		}
	}
}
