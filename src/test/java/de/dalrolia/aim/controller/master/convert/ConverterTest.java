/*
 * Runs the converter's commands against in-memory Derby databases of copied installations: schema
 * create and remove, jascii export and import including files of an older version, conversion of C
 * master ASCII files, the cmpfc comparison, and Main in a child JVM. dump turns every CTRL table
 * into sorted pipe-joined rows, so whole databases compare as one map. The Logbook found before
 * each test is put back after it, since the Converter replaces it.
 */
package de.dalrolia.aim.controller.master.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dalrolia.aim.controller.lib.JMasterUtil;
import de.dalrolia.aim.controller.master.TestInstall;
import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;
import de.dalrolia.aim.controller.master.cfg.CfgJobEntry;
import de.dalrolia.aim.controller.master.cfg.TextCfgRc;
import de.dalrolia.aim.controller.master.cfg.TextCfgTimeWindow;
import de.dalrolia.aim.controller.master.cfg.TextEdiboss;
import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.aim.controller.master.log.LogbookError;
import de.dalrolia.common.api.IDBIPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The converter's commands (convert.Main) on fresh in-memory Derby databases, called the way Main
 * calls them; Main itself ends the JVM on a failure, so it runs in a child JVM.
 */
public class ConverterTest {
	private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
	/**
	 * All ASCII files are read and written in ISO-8859-1.
	 */
	private static final Charset ISO = StandardCharsets.ISO_8859_1;
	private ILogbook logbook;

	@Before
	public void keepLogbook() {
		try {
			// getLogbook throws LogbookError when none is configured; null is then what
			// restoreLogbook sets back.
			logbook = Logbook.getLogbook();
		} catch (LogbookError notConfigured) {
			logbook = null;
		}
	}

	/** the Converter replaces the Logbook by a dummy; give the other tests theirs back */
	@After
	public void restoreLogbook() {
		Logbook.setLogbook(logbook);
	}

	/** database create makes every ctrl table; database remove drops them and ignores missing ones */
	@Test
	public void databaseCreateAndRemove() throws Exception {
		// The returned directory is not needed; the Converter itself is given no path.
		TestInstall.copy("convCreate");
		Converter c = new Converter(-1, 1000);
		c.dbCreate();
		// dump leaves out tables whose name ends with _TMP, so 20 counts only the other CTRL
		// tables.
		assertEquals(20, dump(c.getConnection()).size());
		c.dbRemove();
		assertEquals(0, dump(c.getConnection()).size());
		// A second remove on the emptied schema must not throw.
		c.dbRemove();
	}

	/** export jascii of a job, its steps and a function call; import jascii into a fresh DB gives the same rows */
	@Test
	public void exportImportJascii() throws Exception {
		File exp = TestInstall.copy("convExp");
		Converter c = new Converter(-1, 1000);
		c.dbCreate();
		// The evtattr value holds a newline, quotes and ID= text, which the exported file must
		// carry and the import must give back unchanged.
		exec(c.getConnection(),
			"insert into ctrl_globals values (1, 42)",
			"insert into ctrl_event values (42, 0, 1, 'CLOCK.1', 'REF 1', 'host', 'cf')",
			"insert into ctrl_evtattr values (42, 0, 'SENDER', 'line1\nsay \"hi\" ID=2')",
			"insert into ctrl_evtparam values (42, 0, 'P', 'v')",
			"insert into ctrl_job values (42, 2, 1, 0, 5, 1, 1700000000, 'slave1', 0, 1700000000123, 0, 1)",
			"insert into ctrl_jobstep values (42, 1, 0, 16), (42, 2, 0, 0)",
			"insert into ctrl_fc values (42, 1, 1, 0, 1, 0, 0, 0, 1, 1700000000000, 1700000000500, 'slave1', 'echo job 42')",
			"insert into ctrl_jobvar values (42, 0, 'V', 'x')",
			"insert into ctrl_edicomp values (42, 0, 'DATA', '/tmp/d', 1, 9, 1700000000, 1700000001)",
			"insert into ctrl_cfgjob values (1, 172800, 'JOB1')",
			"insert into ctrl_cfgjs values (1, 1, 'ECHO', 1, 0, 0, 'ALWAYS', 0, 0, 'E', 0, 0), (1, 2, 'GONE', 1, 0, 0, '', 0, 0, '', 1, 1)",
			"insert into ctrl_cfgjspar values (1, 1, 0, 0, 'N', 'V')",
			"insert into ctrl_cfgjsl values (1, 'mail', 'x', 3, 'ALWAYS', 1, '1=SENDER', '\"DATA\"', '\"K\"', 2)",
			"insert into ctrl_cfgjobpar values (1, 0, 'JP', 'jv')");
		c.getConnection().commit();
		Map<String, List<String>> before = dump(c.getConnection());
		c.jAsciiDbExport();

		File imp = TestInstall.copy("convImp");
		// The export writes into spool/asciidata of its installation, and the import reads the
		// same folder of the fresh one.
		FileUtils.copyDirectory(new File(exp, "spool/asciidata"), new File(imp, "spool/asciidata"));
		Converter d = new Converter(2, 10);
		d.jAsciiDbImport();
		// dump(String) opens its own connection, so only rows the import committed count. Equal
		// maps mean equal rows in every table.
		assertEquals(before, dump("convImp"));

		// files of the older J version 3801 (no CTRL_CFGJS.RCBLOG): the update script takes RCBLOG from jobs_dcl.cfg
		File old = TestInstall.copy("convOld");
		File jobs = new File(old, "param/config/jobs_dcl.cfg");
		// The RCBLOG=Y line goes at the end of the copied jobs_dcl.cfg. Step 1 (ECHO) is later
		// expected with RCBLOG 1, where the export held 0.
		FileUtils.writeStringToFile(jobs, FileUtils.readFileToString(jobs, ISO) + "APPL_MESSG=RCBLOG=Y\n", ISO);
		for (File f : new File(exp, "spool/asciidata").listFiles()) {
			String text = FileUtils.readFileToString(f, ISO).replace("VERSION=3901", "VERSION=3801");
			if (f.getName().equals("CTRL_CFGJS")) {
				// In each CTRL_CFGJS record the value line before the last one is dropped, keeping
				// the last one and the blank line after it: a record ending tab 0, tab 0, blank
				// becomes tab 0, blank. Both rows lose their eleventh column this way.
				text = text.replaceAll("\t\\d+\n(\t\\d+\n\n)", "$1");
			}
			FileUtils.writeStringToFile(new File(old, "spool/asciidata/" + f.getName()), text, ISO);
		}
		Converter o = new Converter(-1, 1000);
		o.jAsciiDbImport();
		// Only CTRL_CFGJS differs from the export: the eleventh column now holds 1 for ECHO and 0
		// for GONE.
		before.put("CTRL_CFGJS", Arrays.asList("1|1|ECHO|1|0|0|ALWAYS|0|0|E|1|0", "1|2|GONE|1|0|0||0|0||0|1"));
		assertEquals(before, dump("convOld"));
		// Of the two steps, only GONE (job 1, step 2) stays in tmp_jobstep_rcblog with a job id.
		assertEquals("[1|2]", q(o.getConnection(), "select jobid, step from tmp_jobstep_rcblog where jobid is not null"));
	}

	/** convert ascii2jdbc: the C master's ASCII files become ctrl rows a Java master can go on with */
	@Test
	public void convertAscii2Jdbc() throws Exception {
		File a = new File(TestInstall.copy("convC2J"), "spool/asciidata");
		cFile(a, "jobs.new", "ID=7", "\"JOB1\"", "4", "64", "3", "ID=8", "\"OLDJOB\"", "0", "0", "3");
		cFile(a, "object.new", "ID=70", "7", "2", "ID=80", "8", "1");
		cFile(a, "jobsteps.new", "ID=7", "1", "0", "\"ECHO\"", "0", "0", "0", "0",
			"ID=7", "1", "1", "\"ECHO\"", "20", "16", "0", "2048",
			"ID=7", "2", "0", "\"ECHO\"", "0", "0", "0", "0",
			"ID=8", "1", "0", "\"GONE\"", "0", "0", "0", "0");
		cFile(a, "strings.new", "ID=20", "1", "LVAR", "Rval",
			"ID=30", "2", "l", "RSENDER=PARTNER_A", "LREFNO", "Rx1", "ID=40", "1", "l", "Recho job 7");
		cFile(a, "attrstrings.new", "ID=50", "0", "0", "2", "a", "LMAIL", "Radmin", "b", "LTO", "Rops",
			"ID=60", "0", "0", "1", "3 usr", "L", "RSENDER");
		cFile(a, "objcomp.new", "ID=70", "1", "\"DATA\"", "\"/tmp/x\"", "4", "ID=70", "2", "\"KEEP\"", "\"/tmp/y\"", "8");
		cFile(a, "event.new", "ID=700", "70", "3", "30");
		cFile(a, "cfg_jselect.new", "ID=3", "50", "0", "60", "16", "0", "2");
		cFile(a, "funccall.new", "ID=7", "1", "1", "1", "0", "0", "40");

		ConverterA2J c = new ConverterA2J(2, 1000);
		c.convertcAsciiToJJdbc();
		Connection con = c.getConnection();
		// Jobs are joined to their names through ctrl_cfgjsl and ctrl_cfgjob: job 7 becomes JOB1,
		// job 8 OLDJOB.
		assertEquals("[7|2|2|1|1|JOB1, 8|1|1|0|0|OLDJOB]", q(con, "select j.id, j.step, j.status, j.susp, j.seq, "
			+ "x.name from ctrl_job j, ctrl_cfgjsl l, ctrl_cfgjob x where l.id = j.jslid and x.id = l.jsid order by j.id"));
		assertEquals("[7|1|16, 7|2|0, 8|1|0]", q(con, "select jobid, step, status from ctrl_jobstep order by jobid, step"));
		assertEquals("[7|1|ECHO|1|0, 7|2|ECHO|0|1, 8|1|GONE|0|1]",
			q(con, "select id, step, name, rcblog, logical_end from ctrl_cfgjs order by id, step"));
		assertEquals("[7|1|0|VAR|val]", q(con, "select * from ctrl_cfgjsassign"));
		// on_retryfull reads as an empty field through rows, which shows null and empty alike.
		assertEquals("[7| MAIL=admin TO=ops||2|3=SENDER|\"DATA\"|\"KEEP\"|2]", q(con, "select jsid, on_error, "
			+ "on_retryfull, easignific, acc_usrcol, arch_comp_names, keep_comp_names, accounting_on from ctrl_cfgjsl where jsid = 7"));
		assertEquals("[7|1|2|1|0|0|echo job 7]", q(con, "select jobid, jobstep, stepretry, seqnr, seqretry, call_level, realfc from ctrl_fc"));
		assertEquals("[7|4]", q(con, "select jobid, type from ctrl_event"));
		assertEquals("[7|0|SENDER|PARTNER_A]", q(con, "select * from ctrl_evtattr"));
		assertEquals("[7|1|REFNO|x1]", q(con, "select * from ctrl_evtparam"));
		assertEquals("[7|1|DATA|/tmp/x, 7|2|KEEP|/tmp/y]", q(con, "select jobid, num, name, filename from ctrl_edicomp order by num"));
		assertEquals("[1|8, 4|2, 5|8]", q(con, "select * from ctrl_globals order by sequence"));
		// an unknown job gets the fall-back reactions; the sample JOB1 step declares none
		assertEquals("[8|1|1|OK, 8|1|2|NOT_OK]", q(con, "select jsid, step, nr, rcname from ctrl_cfgjsrcreaction order by jsid, step, nr"));
		// the master's start-up reading takes the converted job definitions
		IDBIPool pool = JMasterUtil.createDbiPool(DRIVER, TestInstall.url("convC2J"), "ediman", "ediman", 2);
		try {
			TextEdiboss ed = new TextEdiboss();
			TextCfgTimeWindow tw = new TextCfgTimeWindow(ed.getTimeWindowFile());
			Map<Long, CfgJobEntry> jobs = CfgJobEntry.load(pool.getDataSource(), tw, new TextCfgRc(ed.getRccFile()));
			assertEquals(2, jobs.get(7L).getSteps().size());
			// The map from load is copied into a TreeMap so its keys print in ascending order.
			assertEquals("[1, 2]", new TreeMap<Long, CfgJSelectEntry>(CfgJSelectEntry.load(pool.getDataSource(), ed, tw, jobs)).keySet().toString());
		} finally {
			pool.close();
		}
	}

	/** cmpfc: function calls of ctrl_fc against the C tables functioncall/strings (C step retry + 1) */
	@Test
	public void cmpfcReportsDifferences() throws Exception {
		TestInstall.copy("convCmp");
		// The C tables functioncall and strings are created beside ctrl_fc. The rows are committed
		// and the pool closed before CmpFc runs on its own connection.
		IDBIPool pool = TestInstall.schema("convCmp");
		try (Connection con = pool.getDataSource().getConnection()) {
			// C row (7,1,0,2,0,0,2) becomes key 7.1.1.2.0.0 after the step retry + 1 and reads
			// echo b through string 2, against echo c in ctrl_fc. Job 7's first call agrees, job 8
			// has two C calls against one, job 9 is only in the C tables and job 10 only in
			// ctrl_fc.
			exec(con, "create table functioncall (job_id int, js_sequence_no int, js_curr_retry int, fc_sequence_no int, "
				+ "fc_curr_retry int, fctn_call_level int, real_fc_id int)",
				"create table strings (string_id int, vstr varchar(200))",
				"insert into strings values (1, 'echo a'), (2, 'echo b'), (3, 'echo c')",
				"insert into functioncall values (7, 1, 0, 1, 0, 0, 1), (7, 1, 0, 2, 0, 0, 2), (8, 1, 0, 1, 0, 0, 1), "
				+ "(8, 1, 0, 2, 0, 0, 1), (9, 1, 0, 1, 0, 0, 1)",
				"insert into ctrl_fc (jobid, jobstep, stepretry, steplevel, seqnr, seqretry, call_level, realfc) values "
				+ "(7, 1, 1, 0, 1, 0, 0, 'echo a'), (7, 1, 1, 0, 2, 0, 0, 'echo c'), (8, 1, 1, 0, 1, 0, 0, 'echo a'), (10, 1, 1, 0, 1, 0, 0, 'echo a')");
			con.commit();
		} finally {
			pool.close();
		}
		String out = stdout(() -> CmpFc.cmpFc());
		assertTrue(out, out.contains("7.1.1.2.0.0: echo b != 7.1.1.2.0.0: echo c"));
		assertTrue(out, !out.contains("7.1.1.1.0.0"));
		assertTrue(out, out.contains("job 8 differs: 2 != 1"));
		assertTrue(out, out.contains("j job 9 not found"));
		assertTrue(out, out.contains("c job 10 not found"));
	}

	/**
	 * Main as the README starts it (in a child JVM, options first): create works, a second create fails
	 * with the script's error and exit code 1; an unknown command gives the usage text.
	 */
	@Test
	public void mainReportsSuccessAndFailure() throws Exception {
		File dir = TestInstall.copy("convMain");
		File par = new File(dir, "param/ediboss.par");
		// The child JVM cannot reach this JVM's in-memory databases, and the second create must
		// see the first one's tables. DB_URL therefore points at a Derby database on disk in the
		// copy, made on first connect.
		String url = "DB_URL=jdbc:derby:" + new File(dir, "db/t4db").getPath() + ";create=true";
		FileUtils.writeStringToFile(par, FileUtils.readFileToString(par, ISO)
			.replaceAll("(?m)^DB_URL=.*$", url), ISO);
		// The options mb 1 and mf 10 precede the command.
		String out = runMain(dir, 0, "mb", "1", "mf", "10", "database", "create");
		assertTrue(out, out.contains("dbCreate end"));
		out = runMain(dir, 1, "database", "create");
		assertTrue(out, out.contains("FAIL") && out.contains("already exists"));

		// Run in this JVM: for an unknown command Main prints the usage and returns instead of
		// ending the JVM.
		out = stdout(() -> Main.main(new String[] {"database", "drop"}));
		assertTrue(out, out.startsWith("Usage: <options> <command>"));
	}

	/**
	 * Starts Main with this JVM's java, the installation as ACTISEDI and the test class path
	 * (surefire's when set), with stderr merged into stdout. The output is read to its end before
	 * waiting, so a child that writes much cannot block on a full pipe. A child still running
	 * after 60 seconds is killed and fails the test; a wrong exit code fails with the output as
	 * message.
	 */
	private static String runMain(File dir, int rc, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		Collections.addAll(cmd, System.getProperty("java.home") + "/bin/java", "-DACTISEDI=" + dir.getPath(), "-cp",
			System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), Main.class.getName());
		Collections.addAll(cmd, args);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("Main hangs: " + out);
		}
		assertEquals(out, rc, p.exitValue());
		return out;
	}

	private interface Action {
		void run() throws Exception;
	}

	/**
	 * System.out is swapped for a UTF-8 buffer and restored in finally, even when action throws.
	 */
	private static String stdout(Action action) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			action.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString("UTF-8");
	}

	/** writes a C master ASCII file: header, then one line per column, records start with ID= */
	private static void cFile(File dir, String name, String... lines) throws Exception {
		StringBuilder s = new StringBuilder("# Expected Entries=1\nVERSION=3801\n");
		for (String line : lines) {
			s.append(line.startsWith("ID=") ? "\n" + line : "\t" + line).append('\n');
		}
		FileUtils.writeStringToFile(new File(dir, name), s.toString(), ISO);
	}

	/**
	 * All statements run on one Statement. Nothing is committed here, so callers commit.
	 */
	private static void exec(Connection con, String... sqls) throws SQLException {
		try (Statement stmt = con.createStatement()) {
			for (String sql : sqls) {
				stmt.execute(sql);
			}
		}
	}

	private static String q(Connection con, String sql) throws SQLException {
		return rows(con, sql).toString();
	}

	/** the rows of a query, columns joined by '|' */
	private static List<String> rows(Connection con, String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? "|" : "").append(rs.getString(i) == null ? "" : rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** every CTRL_ table with its rows, sorted, as committed in the in-memory database name */
	private static Map<String, List<String>> dump(String name) throws SQLException {
		try (Connection con = DriverManager.getConnection(TestInstall.url(name), "ediman", "ediman")) {
			return dump(con);
		}
	}

	/** every CTRL_ table with its rows, sorted */
	private static Map<String, List<String>> dump(Connection con) throws SQLException {
		Map<String, List<String>> ret = new TreeMap<String, List<String>>();
		List<String> tables = new ArrayList<String>();
		try (ResultSet rs = con.getMetaData().getTables(null, "EDIMAN", "CTRL%", new String[] {"TABLE"})) {
			while (rs.next()) {
				if (!rs.getString("TABLE_NAME").endsWith("_TMP")) {
					tables.add(rs.getString("TABLE_NAME"));
				}
			}
		}
		for (String table : tables) {
			List<String> rows = rows(con, "select * from " + table);
			Collections.sort(rows);
			ret.put(table, rows);
		}
		return ret;
	}
}
