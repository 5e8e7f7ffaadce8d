package de.dalrolia.aim.controller.master.command;

import static org.junit.Assert.assertEquals;

import de.dalrolia.aim.controller.master.CtrlEvent;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.CtrlLockDaemon;
import de.dalrolia.aim.controller.master.JsSequence;
import de.dalrolia.aim.controller.master.JslSequence;
import de.dalrolia.aim.controller.master.TestInstall;
import de.dalrolia.aim.controller.master.cfg.CfgJSelect;
import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;
import de.dalrolia.aim.controller.master.cfg.TextCfgJSelect;
import de.dalrolia.aim.controller.master.cfg.TextCfgRc;
import de.dalrolia.aim.controller.master.cfg.TextCfgTimeWindow;
import de.dalrolia.aim.controller.master.cfg.TextEdiboss;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.common.api.IDBIPool;
import de.dalrolia.lockDaemon.LockDaemon;
import de.dalrolia.lockDaemon.LockHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.LogFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J7: MATCH selects jobs. Jobs are made as LogProtMsgDaemon.handleEvent makes them (job select,
 * snapshot save, event insert); the selection runs the queries of CtrlDispAppl.executeMatch.
 */
public class MatchSpecTest {
	/** The parts of a started master that job select needs, built as CtrlDispAppl builds them. */
	public static class Master {
		public IDBIPool pool;
		public Connection con;
		public LockDaemon lockDaemon;
		public CfgJSelect jselect;

		public Master(String name, String extraJsl, String extraJobs) throws Exception {
			File dir = TestInstall.copy(name);
			FileUtils.writeStringToFile(new File(dir, "param/config/j_select.cfg"), extraJsl, StandardCharsets.ISO_8859_1, true);
			FileUtils.writeStringToFile(new File(dir, "param/config/jobs_dcl.cfg"), extraJobs, StandardCharsets.ISO_8859_1, true);
			pool = TestInstall.schema(name);
			con = pool.getDataSource().getConnection();
			Logbook.configure(new File(dir, "spool/runtime/logb.").getPath(), con, 9129);
			TextEdiboss ediboss = new TextEdiboss();
			lockDaemon = new CtrlLockDaemon(pool.getDataSource(), new LockHandler() {
				public void cleaningUp(Connection c, LockDaemon ld) {
				}

				public void unlockAllSyncObjects(long id) {
				}
			}, 60);
			JslSequence jslSeq = new JslSequence(lockDaemon, con);
			JsSequence jsSeq = new JsSequence(lockDaemon, con);
			con.commit();
			TextCfgTimeWindow tw = new TextCfgTimeWindow(ediboss.getTimeWindowFile());
			jselect = new TextCfgJSelect(ediboss.getJslFile(), ediboss.getJobFile(), tw, new TextCfgRc(ediboss.getRccFile()),
					true, ediboss, jslSeq, pool.getDataSource(), jsSeq);
		}

		/** A job for an event as handleEvent creates it; saved (snapshot, event, job) if save is true. */
		public CtrlJob job(long id, String attr, String initiator, int status, boolean save) throws Exception {
			CtrlEvent evt = new CtrlEvent(id, attr);
			evt.setInitiator(initiator);
			CtrlJob job = (CtrlJob) jselect.createJob(evt, null);
			if (save) {
				job.setStatus(status);
				((CfgJSelectEntry) job.getJsl()).save(LogFactory.getLog("test"), con);
				evt.insert(con);
				con.commit();
			}
			return job;
		}

		public void close() throws Exception {
			lockDaemon.shutdown(false);
			con.close();
			pool.close();
		}
	}

	/** a second job, JOB2, for events from PARTNER_C */
	static final String JSL2 = "\nEV_ATTRI=SENDER=PARTNER_C\nEA_SIGNIFIC=1\nJOBN_PAR=JOB2\nTIME_WINDOW=ALWAYS\n";
	static final String JOBS2 = "\nJOBNAME=JOB2\nJOBSTEP=ECHO\nMAX_RETRY=1\n";
	private static Master m;

	@BeforeClass
	public static void setUp() throws Exception {
		m = new Master("matchspec", JSL2, JOBS2);
		String ab = "SENDER=PARTNER_A RECEIVER=PARTNER_B OBJ_CLASS=TEST";
		m.job(101, ab, "slave1", 1, true);
		m.job(102, ab, "slave1", 6, true);
		m.job(103, "SENDER=PARTNER_C RECEIVER=PARTNER_B", "slave1", 1, true);
		m.job(104, "SENDER=PARTNER_C", "slave1", 4, true);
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
		Long[] sorted = ids == null ? new Long[0] : ids.toArray(new Long[0]);
		Arrays.sort(sorted);
		return Arrays.toString(sorted);
	}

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
		assertEquals("[]", match("TO=01.01.2000"));
	}
}
