package de.dalrolia.aim.controller.master.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.dalrolia.aim.controller.lib.ClusterStream;
import de.dalrolia.aim.controller.master.CtrlSlave;
import de.dalrolia.aim.controller.master.SlaveHandler;
import de.dalrolia.aim.controller.master.TestInstall;
import de.dalrolia.aim.controller.master.TreeSlave;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.aim.controller.master.slave.BuiltinSlaveHandler;
import de.dalrolia.aim.controller.master.slave.LogprotSlaveHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The shipped actisedi/param files read through TextEdiboss and the TextCfg* parsers in the order and
 * with the joins of CtrlDispAppl.startUp (slaves, time windows, rc classes, jobs + job select, functions).
 */
public class ConfigFilesTest {

	/** the Logbook errors and warnings the parsers write */
	private final List<String> book = new ArrayList<String>();
	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = TestInstall.copy("t3cfg");
		Logbook.setLogbook(new DummyLogbook() {
			@Override
			public void error(String message) {
				book.add("E " + message);
			}

			@Override
			public void warning(String message) {
				book.add("W " + message);
			}
		});
	}

	@After
	public void tearDown() {
		Logbook.setLogbook(null);
		CfgFctnEntry.removeBics();
	}

	/** the parsed configuration, joined as startUp joins it */
	private static class Cfg {
		Ediboss eb;
		TreeSlave slaves = new TreeSlave();
		CfgTimeWindow tw;
		CfgRc rc;
		CfgJSelect jsl;
		CfgFctn fctn;
	}

	private Cfg read() throws Exception {
		Cfg c = new Cfg();
		c.eb = new TextEdiboss();
		// createSlaveHandler: one handler per slave entry, BIC_SLAVE becomes the builtin executor
		// (SlaveHandler.createSlaveHandler needs a running dispatcher, so the handler is made here)
		CfgFctnEntry.removeBics();
		for (CfgSlaveEntry cse : new TextCfgSlave(c.eb.getSlaveFile()).getSlaves()) {
			final CtrlSlave s = new CtrlSlave(cse, null);
			SlaveHandler sh = s.getConnectionType() == CtrlSlave.ConnectionType.BUILTIN
					? new BuiltinSlaveHandler() {{ slave = s; }}
					: new LogprotSlaveHandler() {{ slave = s; }};
			if (s.getConnectionType() == CtrlSlave.ConnectionType.BUILTIN) {
				CfgFctnEntry.addBic(sh);
			}
			c.slaves.add(sh);
		}
		c.tw = new TextCfgTimeWindow(c.eb.getTimeWindowFile());
		c.rc = new TextCfgRc(c.eb.getRccFile());
		c.jsl = new TextCfgJSelect(c.eb.getJslFile(), c.eb.getJobFile(), c.tw, c.rc, true, c.eb, null, null, null);
		c.fctn = new TextCfgFctn(c.slaves, c.rc, c.eb.getFctnFile());
		assertEquals("lock files left", 0, new File(dir, "param/config").list((d, n) -> n.endsWith(".lock")).length);
		return c;
	}

	/** The shipped files parse without a Logbook error or warning and reference each other. */
	@Test
	public void shippedFilesJoinAsStartUpDoes() throws Exception {
		Cfg c = read();
		assertEquals("[]", book.toString());
		assertEquals(9129, c.eb.getServerPort());

		CtrlSlave s1 = c.slaves.get("slave1").getSlave();
		assertEquals(CtrlSlave.ConnectionType.LOGPROT, s1.getConnectionType());
		assertEquals(9125, s1.getPort());
		assertEquals(4, s1.getMax());
		assertEquals(Arrays.asList(c.slaves.get("BIC_SLAVE")), CfgFctnEntry.bics);

		assertEquals("OK", c.rc.getEntry(0).getName());
		assertEquals("ERROR", c.rc.getEntry(-10).getName());

		// j_select: one event entry (no default .* entry: jobs_dcl has no WARNING job), the clock entry
		// next to the hidden WRITE_JOESTAT entry
		assertEquals(Arrays.asList("SENDER=PARTNER_A RECEIVER=PARTNER_B OBJ_CLASS=TEST( .*)?"), c.jsl.getJselectEntries());
		assertEquals(2, c.jsl.getTimeEntries().size());
		CfgJSelectEntry clock = c.jsl.getTimeEntries().get(1);
		assertEquals("SENDER=CLOCK RECEIVER=JOB1", clock.getAttr());
		assertEquals(3600, clock.getTPeriode());
		assertEquals("JOB1", clock.getName());
		CfgJobEntry job1 = c.jsl.getCfgJob().get("JOB1");
		assertEquals(1, job1.getStepCount());
		assertEquals("ECHO", job1.getJobStep(1).getName(0));
		assertTrue("last step is the logical end", job1.getJobStep(1).getLogicalEndFlag());

		// fctn_dcl: ECHO runs on the slave1 handler and reacts by its rc classes
		CfgFctnEntry echo = c.fctn.getEntry("ECHO");
		assertEquals(Arrays.asList(c.slaves.get("slave1")), echo.getSlaves(1, ""));
		assertEquals("echo job $(JOB_ID) step $(JOBSTEP_NO)", echo.getCmdLine(1));
		assertSame(CfgFctnRcReaction.Action.RETURN, echo.getRcReaction(1, 0, 0).getAction());
		assertSame(CfgFctnRcReaction.Action.RETRY, echo.getRcReaction(1, 3, 0).getAction());
	}

	/** One harmless mistake per file: the parser writes its error, skips the line and keeps the rest. */
	@Test
	public void eachParserReportsItsMistake() throws Exception {
		prepend("slavedcl.cfg", "MAX_PROCESSES=2");
		prepend("timewdow.cfg", "TIME=08:00:00-18:00:00");
		prepend("rc_class.cfg", "RC_VALUE=3");
		int rcc = append("rc_class.cfg", "RCC_NAME=BAD\nRC_VALUE=1..5");
		prepend("jobs_dcl.cfg", "JOBSTEP=ECHO");
		int jsl = append("j_select.cfg", "EV_ATTRI=SENDER=X\nJOBN_PAR=NOJOB\nTIME_WINDOW=NIGHT");
		int fct = append("fctn_dcl.cfg", "IN_RCCLASS=NOPE\nRCC_REACTION=RETURN\nSLAVE=nobody");
		Cfg c = read();
		assertEquals(Arrays.asList(
				"E no SLAVE_NAME defined, line: 1",
				"E no WINDOWNAME defined, line: 1",
				"E no rcc_name defined, line 1",
				"E invalid RC_VALUE <1..5> of BAD, ignored, line " + (rcc + 1),
				"E No JOBNAME defined, line: 1.",
				"E job NOJOB not defined, ignored, line " + (jsl + 1),
				"E timewindow NIGHT not found",
				"E JOBN_PAR or BUILTIN not defined, entry ignored in line: " + (jsl + 2),
				"E rcc_name NOPE not defined, ignored, line " + fct,
				"E no in_rcclass defined, line: " + (fct + 1),
				"E slave nobody not found, ignored, line " + (fct + 2)), book);

		// the rest of each file stands
		assertEquals(2, c.slaves.size());
		assertEquals(4, c.slaves.get("slave1").getSlave().getMax());
		assertNotNull(c.tw.get("ALWAYS"));
		assertNull(c.rc.getValue("BAD"));
		assertEquals("ERROR", c.rc.getEntry(3).getName());
		assertEquals(1, c.jsl.getCfgJob().get("JOB1").getStepCount());
		assertEquals(1, c.jsl.getJselectEntries().size());
		CfgFctnEntry echo = c.fctn.getEntry("ECHO");
		assertEquals(Arrays.asList(c.slaves.get("slave1")), echo.getSlaves(1, ""));
		assertSame(CfgFctnRcReaction.Action.RETURN, echo.getRcReaction(1, 0, 0).getAction());
	}

	/** The slaves written to the cluster stream read back with their settings, the permanent flag too. */
	@Test
	public void slavesSurviveTheClusterStream() throws Exception {
		append("slavedcl.cfg", "SLAVE_NAME=perm\nHOST_NAME=127.0.0.1\nFH_PERMANENT=YES");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new TextCfgSlave(new TextEdiboss().getSlaveFile()).write(new ClusterStream(out));
		List<CfgSlaveEntry> back = new CfgSlave(new ClusterStream(new ByteArrayInputStream(out.toByteArray()))).getSlaves();
		assertEquals(3, back.size());
		assertEquals(9125, back.get(0).getPort());
		assertTrue("permanent flag lost", back.get(2).fhPermanent());
	}

	private File cfg(String name) {
		return new File(dir, "param/config/" + name);
	}

	private void prepend(String name, String line) throws Exception {
		FileUtils.writeStringToFile(cfg(name), line + "\n" + FileUtils.readFileToString(cfg(name), StandardCharsets.ISO_8859_1),
				StandardCharsets.ISO_8859_1);
	}

	/** appends the lines, returns the line number of the first one */
	private int append(String name, String lines) throws Exception {
		int first = FileUtils.readLines(cfg(name), StandardCharsets.ISO_8859_1).size() + 1;
		FileUtils.writeStringToFile(cfg(name), lines + "\n", StandardCharsets.ISO_8859_1, true);
		return first;
	}
}
