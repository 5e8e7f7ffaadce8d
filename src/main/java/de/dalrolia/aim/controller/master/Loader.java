/*
 * Loads every job from the database in one query, gives each its event (and, if suspended, its
 * activation attributes), then matches job steps from JobStepLoad to the jobs and hands each job
 * to StarterThreads. The jobs map is shared with JobStepLoad and notified after each insert. After
 * dispatch, leftover steps are logged as unused, and each event from the event loader is queued
 * for removal if it has a remove date or else logged as unused. It returns how many jobs have
 * status 5.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;
import de.dalrolia.aim.controller.master.cfg.CfgJobEntry;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.aim.controller.master.queue.RemoveQueue;
import de.dalrolia.lockDaemon.LockException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class Loader {
	
	private static Log log = LogFactory.getLog("master.Loader");
	private static Log dbLog = LogFactory.getLog("master.DB.Loader");
	
	public static int loadJobs(CtrlDispAppl dispatcher ,
							   Map<Long,CfgJSelectEntry> jsl,
							   RemoveQueue evtRemQueue,
							   Hashtable<Long,WorkflowResultConnection> oldWfrConn)
								throws java.sql.SQLException,LockException,InterruptedException
	{
		Map<Long,CtrlJob> jobs = new Hashtable<Long,CtrlJob>();
		ArrayList<CtrlJob> joblist = new ArrayList<CtrlJob>();
		JobStepLoad jsLoad = new JobStepLoad(dispatcher ,jobs);
		EventLoader evtLoad = new EventLoader(dispatcher , oldWfrConn);
		ActivateAttrLoader activateAttrLoader = new ActivateAttrLoader(dispatcher);
		Connection con = dispatcher.getConnection();
		long start = System.currentTimeMillis();
		// Time spent waiting on the event and step loaders, so the log can show own time versus
		// total, e.g. "300/500 msec".
		long sleep = 0;
		try {
			PreparedStatement stmt = con.prepareStatement(CtrlJob.getSql());
			stmt.setFetchSize(dispatcher.getEdiboss().getLoadFetchSize());
			if (dbLog.isDebugEnabled())
				dbLog.debug("executeQuery: "+CtrlJob.getSql());
			ResultSet rs = null;
			try {
				rs = stmt.executeQuery();
				try {
					while (rs.next()) {
						// Column 12 holds the job-select id and column 1 the job id of the job
						// query.
						long jslid = rs.getLong(12);
						long jobid = rs.getLong(1);
						CfgJSelectEntry jslEntry = jsl.get(jslid);
						long sleepStart = System.currentTimeMillis();
						CtrlEvent event = evtLoad.get(jobid);
						sleep += System.currentTimeMillis() - sleepStart;
						CtrlJob job = new CtrlJob(event,rs,jslEntry,dispatcher);
						event.setJob(job);
						if (job.isSuspended()) {
							Attributes<String> activateAttr = activateAttrLoader.get(job.getId());
							job.setActivateAttr(activateAttr);
						}
						jobs.put(job.getId(),job);
						synchronized (jobs) {
							jobs.notify();
						}
						joblist.add(job);
					}
				}
				finally {
					// Closing is nested so the result set, statement and connection are each
					// closed even when an earlier close or the loop throws.
					rs.close();
				}
			}
			finally {
				stmt.close();
			}
		}
		finally {
			con.close();
		}
		
		long total = System.currentTimeMillis() - start;
		log.info("JobLoader time: " + (total - sleep) + "/" + total + " msec");
		int count = 0;
		start = System.currentTimeMillis();
		sleep = 0;
		StarterThreads st = new StarterThreads(dispatcher);
		// Holds the step read past the end of the previous job, so the next job starts from it
		// instead of losing it.
		JobStepId carry = null;
		for (Iterator<CtrlJob> it = joblist.iterator() ; it.hasNext(); ) {
			CtrlJob job = it.next();
			CfgJobEntry jobEntry = (CfgJobEntry)job.getJsl().getCfgJob();
			JobStepId js = carry != null ? carry : jsLoad.getFirst();
			// True when the current step was consumed or not yet examined; skipping a step while
			// false means it was fetched and never used, hence the warning.
			boolean needNext = true;
			for (int x = 0; x < job.getStepCount(); x++) {
				// Steps must arrive sorted by job id, then step number: this skips steps of
				// earlier jobs and steps already handled. E.g. job 7 with two steps and stream
				// 7.1, 7.2, 8.1: x=0 takes 7.1; x=1 skips 7.1, fetches 7.2 and takes it; 7.2 is
				// carried to job 8 and skipped there.
				while (	js != null && 
						(js.getJobId() < job.getId() ||
						 js.getJobId() == job.getId() && js.get().getStepNo() <= x)) {
					if (!needNext)
						log.warn("unused step " + js.getJobId() + "." + js.get().getStepNo());
					long sleepStart = System.currentTimeMillis();
					js = jsLoad.getFirst(); 
					sleep += System.currentTimeMillis() - sleepStart;
					needNext = false;
				}
				// Step x of the loop must have step number x+1; any gap stops the job on its own
				// connection and commits.
				if ( js != null && js.getJobId() == job.getId() &&
						js.get().getStepNo() == x + 1) {
					job.addStep(js.get());
					needNext = true;
				}
				else {
					Logbook.getLogbook().error("no step: " + job.getId() + "." +
							(x + 1));
					log.error("invalid step: " + job.getId() + "." + (x + 1) +
							" <=> " + (js == null ? "null" : new Long(js.getJobId()).toString()) + "." +
							(js == null ? "null" : new Integer(js.get().getStepNo()).toString()));
					Connection c = dispatcher.getConnection();
					try {
						job.stopJob(c);
						c.commit();
					}
					finally {
						c.close();
					}
					needNext = false;
				}
			}
			carry = js;
			if (job.getCurrentStep() != null) {
				job.getCurrentStep().setNextExecTime(job.getLastReady());
			}
			if (job.getStatus() == 5)
				count++;
			st.newJob(job);
		}
		// Waits for the starter threads before draining the remaining steps.
		st.wait4ready();
		total = System.currentTimeMillis() - start;
		log.info("JobLoader dispatch: " + (total - sleep) + "/" + total + " msec");
		JobStepId js;
		try {
			while (	(js = jsLoad.getFirst()) != null)
				log.warn("unused step: " + js.getJobId() + "." + js.get().getStepNo());
		}
		catch (Exception e) {
			log.warn("getFirst",e);
		}
		evtLoad.waitEnd();
		Map<Long,CtrlEvent> events = evtLoad.getAll();
		for (Iterator<CtrlEvent> it = events.values().iterator(); it.hasNext();) {
			CtrlEvent evt = it.next();
			if (evt.getRemoveDate() > 0)
				evtRemQueue.newRemoveJob(evt);
			else
				log.warn("unused event " + evt.getId());
		}
		
		return count;
	}
	

}
