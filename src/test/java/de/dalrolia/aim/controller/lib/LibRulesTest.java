package de.dalrolia.aim.controller.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dalrolia.aim.controller.master.CtrlJobVar;
import de.dalrolia.aim.controller.master.CtrlVar;
import de.dalrolia.aim.controller.master.cfg.CfgException;

import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;

/**
 * The lib rules the jobs rest on: attribute strings, return-code classes and the
 * expansion of $(NAME) over the tables a job evaluates (CtrlJob.evalPar).
 */
public class LibRulesTest {

	/** event attributes, job select patterns and command lines are parsed into Attributes */
	@Test
	public void attributeStringsParse() {
		Attributes<String> pos = new Attributes<String>("ADD=X,1 CTRL_JOB=\"1, 2\" ASSIGN=T,a=b THEN ADD=X,2");
		assertEquals(5, pos.size());
		assertEquals("X,1", pos.get("ADD")); // a repeated name: the first, both kept in order
		assertEquals("X,2", pos.elementAt(4).get());
		assertEquals("1, 2", pos.get("CTRL_JOB")); // quotes group blanks and are dropped
		assertEquals("T,a=b", pos.get("ASSIGN")); // the name ends at the first '='
		assertEquals("THEN", pos.elementAt(3).getName());
		assertNull(pos.elementAt(3).get());
		assertEquals("ADD=X,1 CTRL_JOB=1, 2", pos.get(2));

		// job select: EA_SIGNIFIC takes the first n attributes of EV_ATTRI as the pattern
		Attributes<String> par = new Attributes<String>("SENDER=A RECEIVER=B OBJ_CLASS=C SENDER=D", Attributes.Type.PAR);
		assertEquals(3, par.size());
		assertEquals("D", par.get("SENDER"));
		assertEquals("SENDER=D RECEIVER=B", par.get(2));

		// a function call's argument vector: each word one element, "" kept as an empty word
		Attributes<String> lst = new Attributes<String>("echo \"\" a=b \"x y\"", Attributes.Type.LST, true);
		assertEquals(4, lst.size());
		assertEquals("", lst.elementAt(1).getName());
		assertEquals("a=b", lst.elementAt(2).getName());
		assertEquals("echo  a=b x y", lst.get(-1));
	}

	/** the builtins consume their attributes from the front (Builtin.create, CtrlJob, If, NumOp) */
	@Test
	public void attributesAreTakenByPosition() {
		Attributes<String> a = new Attributes<String>("BUILT_IN=CTRL_JOB CTRL_JOB=5 NO_SUCH=1", Attributes.Type.POS);
		assertEquals("BUILT_IN", a.remove(0).getName());
		assertNull(a.get("BUILT_IN"));
		assertEquals("5", a.remove(0).get());
		// an unknown job builtin is retried as a general builtin named by the attribute
		a.insert(0, new Attribute<String>("BUILT_IN", a.elementAt(0).getName()));
		assertEquals("NO_SUCH", a.get("BUILT_IN"));
		assertEquals("1", a.get("NO_SUCH"));
		a.remove(0);
		a.remove(0);
		assertTrue(a.isEmpty());
		assertNull(a.remove(0));
	}

	/** RC_VALUE: values, ranges, negation; a return code outside every class matches none */
	@Test
	public void rcValueMatches() throws Exception {
		CfgRcEntry ok = new CfgRcEntry("OK", "0");
		CfgRcEntry notOk = new CfgRcEntry("ERROR", "!0");
		CfgRcEntry range = new CfgRcEntry("WARN", "1-255,!128");
		CfgRcEntry neg = new CfgRcEntry("NEG", "-10--1 300");
		assertTrue(ok.match(0));
		assertFalse(ok.match(1));
		assertFalse(notOk.match(0));
		assertTrue(notOk.match(-1) && notOk.match(255));
		assertTrue(range.match(1) && range.match(127) && range.match(255));
		assertFalse(range.match(0) || range.match(128) || range.match(256));
		assertTrue(neg.match(-10) && neg.match(-1) && neg.match(300));
		assertFalse(neg.match(0) || neg.match(-11));
		for (String bad : new String[] { "", "x", "5-1", "1-" }) {
			try {
				new CfgRcEntry("BAD", bad);
				fail(bad);
			} catch (ParameterException e) {
				// refused
			}
		}
	}

	/** $(NAME) over constants, job variables and event attributes, as CtrlJob.evalPar does it */
	@Test
	public void variablesExpand() throws Exception {
		Hashtable<String, Value<String>> consts = new Hashtable<String, Value<String>>();
		consts.put("JOB_ID", new Value<String>("42"));
		Hashtable<String, Value<String>> vars = new Hashtable<String, Value<String>>();
		vars.put("X", new CtrlJobVar("7", "X", 42, 0));
		vars.put("E", new CtrlJobVar("", "E", 42, 1));
		vars.put("R", new CtrlJobVar("to $(SENDER)", "R", 42, 2));
		Attributes<String> evt = new Attributes<String>("SENDER=PARTNER_A X=event");
		Map[] maps = new Map[] { consts, vars, evt };

		// first pass: the first table naming a variable wins, a found value is expanded by the later
		// tables, unknown names stay, empty values vanish
		assertEquals("42 7 to PARTNER_A $(U)  $(EDIOBJ.a.FN) $5 (x) $",
				CtrlVar.eval("$(JOB_ID) $(X) $(R) $(U) $(E) $(EDIOBJ.a.FN) $5 (x) $", false, false, null, 0, maps));
		// second pass: unknown names dropped, empty ones quoted; values are not expanded again
		assertEquals("7 to $(SENDER) \"\" \"\"", CtrlVar.eval("$(X) $(R) $(U) $(E)", true, true, null, maps));
		for (String bad : new String[] { "$(X", "$(X$(Y))" }) {
			try {
				CtrlVar.eval(bad, false, false, null, maps);
				fail(bad);
			} catch (CfgException e) {
				// refused
			}
		}
	}
}
