/*
 * Starts a test master, fires the JOB1 clock entry of j_select through a dispatcher that only
 * collects new jobs, then drives the job's one step by hand: function call insert, Execute JS,
 * result, then the Result and End Job records. The logbook file is matched record by record
 * against patterns. Two archive calls then check the numbering of the day's archive files.
 */
package de.dalrolia.aim.controller.master.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dalrolia.aim.controller.master.CtrlFunctionCall;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.CtrlJobStep;
import de.dalrolia.aim.controller.master.CtrlSlave;
import de.dalrolia.aim.controller.master.IExecutable;
import de.dalrolia.aim.controller.master.TestInstall;
import de.dalrolia.aim.controller.master.TestMaster;
import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;
import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.aim.controller.master.tcontrol.IDispatcher;
import de.dalrolia.lockDaemon.LockException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The Logbook records of an event, its job, a job step and its result, and NEW_LOGBOOK's rotation
 * to lg&lt;yyMMdd&gt;.&lt;NNN&gt;.
 */
public class LogbookTest {

	/**
	 * A clock event of j_select.cfg goes through CfgJSelectEntry.createJob(IDispatcher, CfgJob), which
	 * writes Event Start, Create Job and Event End; its step is sent (Execute JS, as the slave handler
	 * writes it), its result is processed (Result and End Job, as CtrlDispAppl.setResult writes them).
	 * NEW_LOGBOOK (CtrlDispAppl.newLogbook: Logbook.archive) then moves the file to lg&lt;yyMMdd&gt;.&lt;NNN&gt;,
	 * the number following the day's last archive, and goes on in a new file.
	 */
	@Test
	public void jobRecordsAndNewLogbookRotation() throws Exception {
		// The logbook and its archives lie in spool/runtime of the copy.
		File root = TestInstall.copy("t6logb");
		File dir = new File(root, "spool/runtime");
		final TestMaster tm = TestMaster.start("t6logb", 9129);
		final List<IExecutable> jobs = new ArrayList<IExecutable>();
		try {
			Connection con = tm.con;
			ILogbook lb = Logbook.getLogbook();
			// start writes the Start record whose revision the first pattern expects.
			lb.start("3.9-SN");
			// Event ids come from the master's event sequence. newJob only collects the job, so
			// nothing runs it, and accounting does nothing.
			IDispatcher dispatcher = new IDispatcher() {
				public long getNextEventId() throws SQLException, LockException {
					return tm.evtSeq.getNextId(tm.ds);
				}

				public Connection getConnection() throws SQLException {
					return tm.ds.getConnection();
				}

				public boolean newJob(IExecutable job) {
					return jobs.add(job);
				}

				public Ediboss getEdiboss() {
					return tm.eb;
				}

				public void accountingStartMsg(IExecutable job, Connection c) {
				}
			};
			// Only the JOB1 time entry fires; its job lands in jobs through newJob, checked next.
			for (CfgJSelectEntry e : tm.jselect.getTimeEntries()) {
				if ("JOB1".equals(e.getName())) {
					e.createJob(dispatcher, tm.jselect.getCfgJob());
				}
			}
			assertEquals(1, jobs.size());
			CtrlJob job = (CtrlJob) jobs.get(0);
			job.setFctn(tm.fctn, tm.ds);
			CtrlJobStep js = job.getCurrentStep();
			CtrlFunctionCall fc = js.createFc(con, false);
			// The function call is inserted and committed before it is logged as executed.
			fc.insert(con);
			con.commit();
			CtrlSlave slave = new CtrlSlave(tm.slaves.get(0), tm.ld);
			// The real command is the configured one, which Execute JS shows as echo job <id> step
			// 1.
			fc.setReal(fc.getCmd());
			lb.executeJS(fc, slave);
			TestMaster.result(job, 2, 0, slave, "127.0.0.1", con);
			assertEquals(4, job.getStatus());
			lb.result(job.getName(), job.getId(), js.getName(), fc.getInstanceName4Log(), slave.getHostname(),
					"0 FC: " + js.getLastRc() + ", RcClass: <" + js.getLastRcName() + '>', null);
			lb.endJob(job.getName(), job.getId(), job.getEvt().getId(), job.getId(), job.getLastRc());

			// Ids appear right-aligned in ten characters, as in the records below.
			String id = String.format("%10d", job.getId());
			String text = FileUtils.readFileToString(new File(dir, "logb.9129"), StandardCharsets.ISO_8859_1);
			String d = "\\|\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\|";
			// The instance name for the log is the job id, then .1.1.0.1.1.0, padded, then the
			// slave's address.
			String i4l = job.getId() + "\\.1\\.1\\.0\\.1\\.1\\.0 *\\|127\\.0\\.0\\.1 *\\|";
			String[] expected = { "Start\\*{7}" + d + "MyPID=[^|]*\\|[^|]*\\|Revision: 3\\.9-SN\\|[^|]*jdbc:derby:memory:t6logb\\|",
					"Event Start\\*" + d + "localhost {7}\\| {9}0\\|" + id + "\\|T {5}0x02\\|CLOCK\\.\\d {25}\\|EDIMAN {10}"
							+ "\\|SENDER=CLOCK RECEIVER=JOB1\\|\\|",
					"Create Job\\*\\*" + d + "JOB1 {28}\\|" + id + "\\|" + id + "\\|" + id + "\\|",
					"Event End\\*{3}" + d + "localhost {7}\\|" + id + "\\|" + id + "\\|T {5}0x02\\|CLOCK\\.\\d {25}\\|EDIMAN {10}"
							+ "\\|JSL: line#=8\\|",
					"Execute JS\\*\\*" + d + "JOB1 {28}\\|" + id + "\\|ECHO {28}\\|" + i4l + "echo job " + job.getId()
							+ " step 1\\|Max\\. run time: no limit\\|No Group: Slave/Name/Max=slave1//\\|",
					"Result\\*{6}" + d + "JOB1 {28}\\|" + id + "\\|ECHO {28}\\|" + i4l + "0 FC: RETURN, RcClass: <OK>\\|No logfile\\|",
					"End Job\\*{5}" + d + "JOB1 {28}\\|" + id + "\\|" + id + "\\|" + id + "\\|     0\\|" };
			String rest = text;
			// Each pattern must match a whole line after the previous match, so the records must
			// come in this order; other lines may lie between them.
			for (String e : expected) {
				Matcher m = Pattern.compile("(?m)^" + e + "$").matcher(rest);
				assertTrue(e + "\n in\n" + rest, m.find());
				rest = rest.substring(m.end());
			}
			assertTrue(text, !text.contains("Error"));

			// NEW_LOGBOOK: the day's archives lg<yyMMdd>.007 (and one of another day) exist already
			String day = new SimpleDateFormat("yyMMdd").format(new Date());
			FileUtils.writeStringToFile(new File(dir, "lg" + day + ".007"), "old\n", StandardCharsets.ISO_8859_1);
			FileUtils.writeStringToFile(new File(dir, "lg000101.009"), "older\n", StandardCharsets.ISO_8859_1);
			Logbook.archive();
			lb.info("after 1");
			Logbook.archive();
			lb.info("after 2");
			// The first archive holds exactly the text read before, since nothing was written in
			// between. "after 1" went to the new file, archived second as .009, and "after 2"
			// stays in the current logbook.
			assertEquals(text, FileUtils.readFileToString(new File(dir, "lg" + day + ".008"), StandardCharsets.ISO_8859_1));
			assertTrue(FileUtils.readFileToString(new File(dir, "lg" + day + ".009"), StandardCharsets.ISO_8859_1)
					.matches("Info\\*{8}" + d + "MyPID=[^|]*\\|after 1\\|\n"));
			assertTrue(FileUtils.readFileToString(new File(dir, "logb.9129"), StandardCharsets.ISO_8859_1)
					.matches("Info\\*{8}" + d + "MyPID=[^|]*\\|after 2\\|\n"));
		} finally {
			tm.close();
		}
	}
}
