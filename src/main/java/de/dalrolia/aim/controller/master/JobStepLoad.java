/*
 * Loads job steps from the ctrl_jobstep table on a background thread and hands them to a consumer
 * through a blocking queue. Rows arrive ordered by job id and step, and each row is tied to a
 * CtrlJob that another thread has already put into the shared jobs map. The rows are merged with
 * the function-call records delivered by FcLoad, which must come in the same job and step order.
 * getFirst waits on the queue until a step arrives, the loader reaches READY, or a stored
 * SQLException is rethrown.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.cfg.CfgJobEntry;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.lib.util.runner.ManagedRunnableImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Load Jobsteps into CtrlJob

// Jobstep (Konkretes Ergebnis):
// (jobid, step) --> CtrlJobStep
class JobStepLoad extends ManagedRunnableImpl {
	private static Log log = LogFactory.getLog("master.Loader.JobStep");
	private static Log dbLog = LogFactory.getLog("master.DB.JobStepLoad");

	private FcLoad fcLoad;
	/**
	 * Moves from START to RUN when doRun begins, and to READY when loading ends, whether it
	 * succeeded or failed.
	 */
	private Status status = Status.START; // Status
	private LinkedList<JobStepId> jobSteps = new LinkedList<JobStepId>(); // (jobid/js)
	/**
	 * Holds the SQLException caught in doRun so that getFirst can rethrow it on the consumer's
	 * thread.
	 */
	private SQLException e = null;

	// etwaige Fehler beim Laden 
	
	private CtrlDispAppl dispatcher; 
	private Map<Long,CtrlJob> jobs;

	/**
	 * The loader thread starts inside the constructor, so the jobs map and dispatcher must be
	 * usable before this returns.
	 */
	public JobStepLoad(CtrlDispAppl dispatcher,Map<Long,CtrlJob> jobs) {
		this.dispatcher=dispatcher;
		this.jobs=jobs;
		fcLoad = new FcLoad(dispatcher);
		start();		
	}

	/**
	 * Steps already in the queue are returned before a stored exception is thrown; the exception
	 * is raised only once the queue is empty.
	 */
	public JobStepId getFirst() throws SQLException {
		while (true) {			
			synchronized (jobSteps) {								
				if (jobSteps.size() > 0) {
					return jobSteps.removeFirst();
				}
				
				// If the status is not READY, wait for the next result
				if (status != Status.READY && e == null) {
					try {
						// An interrupt is ignored, and the loop simply checks the queue and status
						// again.
						jobSteps.wait(); // Kein Element -> warten, Notify bei add ();
					}
					catch (InterruptedException e) {
					}
				}					
			}
			// If no next result arrives and the status is READY, no more
			// steps available
			if (status == Status.READY || e != null) {
				break;
			}
		}			
			

		// done, no more steps outstanding (query finished)
		
		if (e != null) {
			throw e;
		}
		
		// A step may be queued between the loop check and the break, so the queue is checked one
		// more time under the lock before null is returned.
		synchronized(jobSteps) { // synchronize to avoid errors in multithread
									// mode
			if (jobSteps.size() > 0) {
				return jobSteps.removeFirst();
			}

			return null; // keine Steps mehr vorhanden
		}
	}

	public void doRun() {
		setName("JobStep Loader");
		status = Status.RUN;
		long start = System.currentTimeMillis();
		long sleepJobs = 0;
		long sleepFc = 0;
		
		List<CtrlJobStep> failedJobs = new ArrayList<CtrlJobStep>();

		try {
			Connection con = dispatcher.getConnection();
			try {
				String sql = "select step, seq, status, jobid "+
						"from ctrl_jobstep "+
						"order by jobid, step";
				PreparedStatement stmt = con.prepareStatement(sql);
				stmt.setFetchSize(dispatcher.getEdiboss().getLoadFetchSize());
				if (dbLog.isDebugEnabled()) {
					dbLog.debug("executeQuery: " + sql);
				}
				try {
					ResultSet rs = stmt.executeQuery();
					try {
						long prevId = -1;
						CtrlJob job = null;

						// Starte mit dem ersten Fc.
						long sleepStart = System.currentTimeMillis();
						// This blocks until FcLoad delivers its first record or signals the end
						// with null.
						FcId fc = fcLoad.getFirst(); // hier wird gewartet,
						sleepFc += System.currentTimeMillis() - sleepStart;

						while (rs.next()) { 
							long jobid = rs.getLong(4);
							if (jobid != prevId) {
								sleepStart = System.currentTimeMillis();
								// This waits until another thread has added the job with this id
								// to the map and called notifyAll on the map.
								synchronized (jobs) { // wer jobs
															// inserted,
															// muss
															// mit
															// notifyAll
															// quittieren
									while ((job = jobs.get(jobid)) == null) {
										try {
											jobs.wait();
										}
										catch (InterruptedException e) {
										}
									}
								}
								sleepJobs += System.currentTimeMillis()
										- sleepStart;
							}

							CtrlJobStep js = new CtrlJobStep(job, rs, (CfgJobEntry) job.getJsl().getCfgJob());
							// Create function call
							try {
								js.setFctn(dispatcher.getCfg()); // Passe Funktions
																// Call an
								
							}catch(CfgException e) {
									
								Logbook .getLogbook ().error (e.getMessage());								
								log.error("error setting the function call to step: " ,e);
								// job will be stopped, but the loading should be able to complete
								failedJobs.add(js);
								
							}

							// Example: if the current fc is job 7, step 2 and the row is job 7,
							// step 2, the step takes the fc's retry, last call and level, and the
							// next fc is fetched.
							if (fc != null && fc.getJobId() == jobid
									&& fc.getStep() == js.getStepNo()) {
								// JobStep erhaelt mitgelieferten Retry
								js.setRetry(fc.getStepRetry()); 
							    // Jobstep besitzt nun Funktionsaufruf
								js.setLastFC(fc.get());
								// Wert nicht ueberschreiben
								if (fc.get().getReadyDate() > 0) { 
									js.setLevel();
								}else {
									js.setLevel(fc.get().getStepLevel());
									
								}
								
								if (js.getLevel() < 0) {
									log.error("invalid js level: " + jobid + '.' + js.getStepNo() + '.' + fc.getStepLevel()+'('+js.getLevel()+')');
								}
								fc = fcLoad.getFirst(); // naechster
							} else {
								// kontrolle ob den naechsten Schritt schon
								// geladen wurde
								if (fc != null
										&& fc.getJobId() < jobid) {
									throw new SQLException("unused fc1: "
											+ fc.getJobId() + "."
											+ fc.getStep() + "."
											+ fc.getStepRetry() + "."
											+ fc.get().getSeqNo()
											+ " / erwartet: " + jobid
											+ "." + js.getStepNo());
								}
								// An fc for the same job with a step at or below the current row
								// was skipped, so the load aborts.
								if (fc != null
										&& fc.getJobId() == jobid
										&& fc.getStep() <= js.getStepNo()) {
									throw new SQLException("unused fc2: "
											+ fc.getJobId() + "."
											+ fc.getStep() + "."
											+ fc.getStepRetry() + "."
											+ fc.get().getSeqNo()
											+ " / erwartet: " + jobid
											+ "." + js.getStepNo());
								}
							}

							synchronized (jobSteps) {
								jobSteps.add(new JobStepId(jobid, js));
								// Wakes any consumer that is blocked in getFirst.
								jobSteps.notifyAll();
							}		

						}
					}
					finally {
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
			
			// stop all 'failed' jobs
			for(CtrlJobStep js: failedJobs) {
				stopFailedJob(js);
			}
		}
		
		catch (SQLException e) {
			// The status still becomes READY below, so a waiting consumer wakes up and receives
			// this exception.
			this.e = e;
		}
		long total = System.currentTimeMillis() - start;
		log.info("JobStepLoader total: " + total + ", sleepJobs: "
				+ sleepJobs + ", sleepFc: " + sleepFc);

		status = Status.READY;
		synchronized (jobSteps) {
			jobSteps.notifyAll();
		}

		// Any fc still left after loading is only logged as a warning.
		try {
			FcId fc;
			if ((fc = fcLoad.getFirst()) == null)
				return;
			log.warn("unused fc: " + fc.getJobId() + "." + fc.getStep()
					+ "." + fc.getStepRetry() + "." + fc.get().getSeqNo());
		} catch (Exception e) {
			log.warn("getFirst", e);
		}
	}

	/**
	 * Each failed job is stopped on its own connection and committed; errors are logged and not
	 * rethrown.
	 */
	private void stopFailedJob(CtrlJobStep js) {
		Connection ucon = null;
		try {
			ucon = dispatcher.getConnection();
			js.stopped(ucon);
			ucon.commit();
		} catch (Exception e) {
			log.error("Cannot stop failed job", e);
		}finally {
			try {
				if(ucon != null) {
					ucon.close();				
				}
			}catch(Exception e) {
				log.error("Cannot close connection", e);
			}
		}
		
	}
}
