package de.dalrolia.aim.controller.master.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dalrolia.aim.controller.master.CtrlFunctionCall;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.CtrlJobStep;
import de.dalrolia.aim.controller.master.CtrlSlave;
import de.dalrolia.aim.controller.master.TestInstall;
import de.dalrolia.aim.controller.master.TestMaster;
import de.dalrolia.aim.controller.master.log.Logbook;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Accounting of a job in the day's .acc file (StdAccount), in CTRL_ACCOUNTING (DbAccounting) and
 * in the RCB file (RcbAccount). The dispatcher's accWriteBegin/accWriteEnd/rcbWrite* only gate and
 * forward; the objects are driven here in the order CtrlDispAppl calls them.
 */
public class AccountingTest {
	private static final String NAME = "t6acc";
	/** the CVS header CtrlDispAppl hands to StdAccount */
	private static final String VERSION = "$Id: CtrlDispAppl.java 236886 2019-09-23 08:11:20Z jdoe $";
	/**
	 * Incremented per test: a fresh database name and a new Logbook number each time, e.g. t6acc1
	 * and logb.1.
	 */
	private static int dbNo = 0;
	private File root;
	private TestMaster m;

	@Before
	public void setUp() throws Exception {
		root = TestInstall.copy(NAME);
		// Switches .acc and RCB accounting on globally for this installation copy.
		TestMaster.write(root, "ediboss.par", true, "ACCOUNTING_ON=y", "RCBACCOUNTING_ON=y");
		// Two entries: PARTNER_A with user columns 1=DOCNO and 3=OBJ_CLASS, and PARTNER_C, which
		// switches accounting off for its jobs.
		TestMaster.write(root, "config/j_select.cfg", false, "EV_ATTRI=SENDER=PARTNER_A RECEIVER=PARTNER_B OBJ_CLASS=TEST",
				"EA_SIGNIFIC=3", "JOBN_PAR=JOB1", "ACC_USRCOL=1=DOCNO 3=OBJ_CLASS",
				"EV_ATTRI=SENDER=PARTNER_C", "EA_SIGNIFIC=1", "JOBN_PAR=JOB1", "ACCOUNTING_ON=n");
		// MAX_RETRY=1 makes one failure exhaust the retries. TRANSFER shows up in the RCB E
		// record, and RCBLOG=Y makes the step's getRcbLog true.
		TestMaster.write(root, "config/jobs_dcl.cfg", false, "JOBNAME=JOB1", "JOBSTEP=ECHO", "MAX_RETRY=1",
				"ERROR_CLASS=TRANSFER", "APPL_MESSG=RCBLOG=Y");
		m = TestMaster.start(NAME + ++dbNo, dbNo);
	}

	@After
	public void tearDown() throws Exception {
		m.close();
	}

	/**
	 * A job that starts, runs one function call of 1.5 s that fails (rc 1, RETRY, MAX_RETRY=1: retry
	 * full) is accounted: B and E (ER) records with FC time, counts and user columns; its CTRL_ACCOUNTING
	 * row goes from started to error with the logical end data; the RCB file counts the job, its failure
	 * and the failed step under its ERROR_CLASS.
	 */
	@Test
	public void failedJobIsAccountedInFileDbAndRcb() throws Exception {
		StdAccount std = new StdAccount(Logbook.getLogbook(), true, m.eb.getAccountfileDir(), VERSION);
		DbAccounting db = new DbAccounting(Logbook.getLogbook(), true, m.ds, m.eb);
		RcbAccount rcb = new RcbAccount(Logbook.getLogbook(), m.eb.getRcbAccountingOn(), m.eb.getRcbAccountfilePath());
		try (Connection con = m.ds.getConnection()) {
			CtrlJob job = m.job("SENDER=PARTNER_A RECEIVER=PARTNER_B OBJ_CLASS=TEST DOCNO=4711", con);
			assertTrue(job.getAccountingOn());
			// newJob -> accountingStartMsg
			assertTrue(std.writeBegin(job, con));
			assertTrue(db.writeBegin(job, con));
			assertTrue(rcb.writeJobStart(job));
			// JobRunner: the call is made and persisted; the slave ran it 1.5 s; setResult with rc 1
			CtrlJobStep js = job.getCurrentStep();
			CtrlFunctionCall fc = js.createFc(con, false);
			// Dated 1500 ms back, so the call ran 1.5 s: 1 whole second plus 500 to 599 ms by the
			// time the result is processed.
			fc.setCreationDate(System.currentTimeMillis() - 1500);
			fc.insert(con);
			con.commit();
			TestMaster.result(job, 0, 1, new CtrlSlave(m.slaves.get(0), m.ld), "127.0.0.1", con);
			assertEquals(2, job.getStatus());
			// CtrlDispAppl.setResult (failed RCBLOG step) and dispatch case 2 (retry full)
			assertTrue(js.getRcbLog());
			// The failure is written before writeEnd, as setResult does it ahead of the dispatch.
			assertTrue(rcb.writeJsFailure(fc, null));
			assertTrue(std.writeEnd(job, con));
			assertTrue(db.writeEnd(job, con));
			assertTrue(rcb.writeJobFailure(job));
			rcb.close();
			std.close();

			// One file per day, named by 8 digits, an underscore, 3 digits and .acc.
			File[] files = new File(root, "spool/account").listFiles((d, n) -> n.matches("\\d{8}_\\d{3}\\.acc"));
			assertEquals(1, files.length);
			String[] acc = FileUtils.readFileToString(files[0], StandardCharsets.ISO_8859_1).split("\n");
			// Two header lines, then the B and the E record.
			assertEquals(4, acc.length);
			assertTrue(acc[0], acc[0].startsWith("# Version: ") && acc[1].startsWith("# 1:Typ(B,E,#)|"));
			String id = "" + job.getId();
			// B: no FC time or calls yet. After six '-' fields come the user columns: 4711 from
			// DOCNO, an empty column 2, and TEST.
			assertTrue(acc[2], acc[2].matches("B\\|\\d{8}-\\d{6}\\|--\\|PARTNER_A\\|TEST\\|PARTNER_B\\|" + id
					+ "\\|JOB1\\|0\\|0\\.000000\\|0\\|0\\|" + id + "\\|0\\|0\\|\\|(-\\|){6}4711\\|\\|TEST\\|"));
			// E: status ER, FC time 1.5x s, one call, one retry.
			assertTrue(acc[3], acc[3].matches("E\\|\\d{8}-\\d{6}\\|ER\\|PARTNER_A\\|TEST\\|PARTNER_B\\|" + id
					+ "\\|JOB1\\|\\d+\\|1\\.5\\d\\d000\\|1\\|1\\|" + id + "\\|0\\|0\\|\\|(-\\|){6}4711\\|\\|TEST\\|"));

			ResultSet rs = con.createStatement().executeQuery("select job_status, sender, object_class, receiver,"
					+ " job_name, fc_dur_second, fc_dur_milli, fc_exec_total, fc_retry, date_create, date_log_end,"
					+ " date_end, user_def_acc1, user_def_acc2, user_def_acc3 from ctrl_accounting where jobid=" + id);
			assertTrue(rs.next());
			// From started to the error status 3, with 1 whole second, 1 call and 1 retry.
			assertEquals("3 PARTNER_A TEST PARTNER_B JOB1 1 1 1", rs.getInt(1) + " " + rs.getString(2) + " "
					+ rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5) + " " + rs.getLong(6) + " "
					+ rs.getLong(8) + " " + rs.getInt(9));
			// The millisecond part of the 1.5 s.
			assertTrue(rs.getLong(7) >= 500 && rs.getLong(7) < 600);
			assertTrue(rs.getTimestamp(10) != null && rs.getTimestamp(11) != null && rs.getTimestamp(12) != null);
			// Column 2 is not configured for this JSL, so it stays null.
			assertEquals("4711 null TEST", rs.getString(13) + " " + rs.getString(14) + " " + rs.getString(15));
			rs.close();
		}
		String[] rec = FileUtils.readFileToString(new File(root, "spool/account/account.rcb"), StandardCharsets.ISO_8859_1)
				.split("\n");
		// Header, job start (S) and step failure (E) records, each padded to exactly 255
		// characters.
		assertEquals(3, rec.length);
		for (String r : rec) {
			assertEquals(255, r.length());
		}
		assertTrue(rec[0], rec[0].matches("H\\|N\\|\\d{14}\\|1\\|1\\|\\s+"));
		assertTrue(rec[1], rec[1].matches("S\\|PARTNER_A\\|PARTNER_B\\|1\\|\\d{14}\\|1\\|\\s+"));
		assertTrue(rec[2], rec[2].matches("E\\|PARTNER_A\\|PARTNER_B\\|TRANSFER\\|1\\|1\\|ECHO\\|\\d+\\|1\\|\\d{14}\\|\\|\\|\\s+"));
		String logb = FileUtils.readFileToString(new File(root, "spool/runtime/logb." + dbNo), StandardCharsets.ISO_8859_1);
		// Any error while accounting would have gone to the Logbook.
		assertFalse(logb, logb.contains("Error"));
	}

	/**
	 * The rules: a JSL ACCOUNTING_ON=n switches the global ACCOUNTING_ON=y off for its jobs; a reopened
	 * .acc file of the day is appended to without a second header; an RCB success ends the run of
	 * consecutive errors but keeps the error count; a 'Y' at header position 2 resets the RCB file.
	 */
	@Test
	public void accountingRules() throws Exception {
		try (Connection con = m.ds.getConnection()) {
			// PARTNER_C matches the second JSL entry, whose ACCOUNTING_ON=n wins over the global
			// y.
			CtrlJob job = m.job("SENDER=PARTNER_C RECEIVER=X", con);
			assertFalse(job.getAccountingOn());

			// StdAccount writes whatever the job's flag says; the gate is in the dispatcher. The
			// second round reopens the same day's file.
			for (int i = 0; i < 2; i++) {
				StdAccount std = new StdAccount(Logbook.getLogbook(), true, m.eb.getAccountfileDir(), VERSION);
				assertTrue(std.writeBegin(job, con));
				std.close();
			}
			File[] files = new File(root, "spool/account").listFiles((d, n) -> n.endsWith(".acc"));
			String acc = FileUtils.readFileToString(files[0], StandardCharsets.ISO_8859_1);
			// One header for both B records: the reopened file was appended to. The version line
			// is derived from VERSION.
			assertTrue(acc, acc.matches("# Version: \\$ from 2019-09-23 08:11:20Z \\(Revision: 236886\\)\n# 1:Typ[^\n]*\nB\\|[^\n]*\nB\\|[^\n]*\n"));

			RcbAccount rcb = new RcbAccount(Logbook.getLogbook(), true, m.eb.getRcbAccountfilePath());
			CtrlFunctionCall fc = job.getCurrentStep().createFc(con, false);
			assertTrue(rcb.writeJsFailure(fc, "spool/prot/x"));
			assertTrue(rcb.writeJsFailure(fc, "spool/prot/y"));
			assertTrue(rcb.writeJsSuccess(fc));
			String rcbText = FileUtils.readFileToString(new File(root, "spool/account/account.rcb"), StandardCharsets.ISO_8859_1);
			// After two failures and a success, the error count is still 2 and the run of
			// consecutive errors is 0.
			assertTrue(rcbText, rcbText.contains("\nE|PARTNER_C|X|TRANSFER|2|0|ECHO|" + job.getId() + "|0|"));
			// The later failure's protocol path replaced the earlier one.
			assertTrue(rcbText, rcbText.matches("(?s).*\\|\\d{14}\\|\\d{14}\\|spool/prot/y\\|.*"));
			try (RandomAccessFile f = new RandomAccessFile(new File(root, "spool/account/account.rcb"), "rw")) {
				// Offset 2 is the character after "H|". A 'Y' there makes the next write reset the
				// file.
				f.seek(2);
				f.write('Y');
			}
			assertTrue(rcb.writeJobStart(job));
			rcb.close();
			String[] rec = FileUtils.readFileToString(new File(root, "spool/account/account.rcb"), StandardCharsets.ISO_8859_1).split("\n");
			// After the reset only a new header and the new S record remain, with the header
			// counts restarted.
			assertEquals(2, rec.length);
			assertTrue(rec[0], rec[0].matches("H\\|N\\|\\d{14}\\|1\\|0\\|\\s+"));
			assertTrue(rec[1], rec[1].startsWith("S|PARTNER_C|X|1|"));
		}
	}
}
