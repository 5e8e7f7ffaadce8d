/*
 * Waits for jobs to reach their activation date and then activates them through the dispatcher,
 * using a fresh database connection for each activation. newJob wraps the job in an ActivateJob,
 * so the wait date comes from the job itself. exec receives a due entry and reports through its
 * return value whether the activation was carried out.
 */
package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.aim.controller.master.IJob;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.lockDaemon.LockException;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivateQueue extends WaitQueue {
	private Log log = LogFactory.getLog("master.queue.Activate");
	
	private CtrlDispAppl dispatcher;
	
	public ActivateQueue(CtrlDispAppl dispatcher) {
		super();
		
		if (getLog().isDebugEnabled())
			log.debug("created");
		
		setName("ActivateQueue");
		this.dispatcher = dispatcher;
	}

	public void newJob(IJob job) {
		if (getLog().isTraceEnabled())
			getLog().trace("job: " + job);
		else if (getLog().isDebugEnabled())
			getLog().debug("ID: " + job.getId());
		
		super.newWaitJob(new ActivateJob(job));
	}

	protected boolean exec(IWait job) throws SQLException, InterruptedException, LockException {
		Connection con = null;
		
		if (getLog().isTraceEnabled())
			log.trace("job: " + job);
		else if (getLog().isDebugEnabled())
			log.debug("ID: " + job.getId());
		
		// If no connection can be obtained, the method pauses one second and returns false without
		// trying the activation; an interrupt during the pause is ignored.
		try {
			con = dispatcher.getConnection();
		} catch (SQLException e) {
			try {
				sleep(1000l);
			} catch (InterruptedException e1) {
				// ignore
			}
			
			if (getLog().isDebugEnabled())
				log.debug("return false");
			
			return false;
		}
		
		try {
			// Activation passes -1 and a reason text holding the formatted wait date; the finally
			// closes the connection even if activation throws, and that exception then leaves
			// exec.
			dispatcher.activateJob(job.getId(), -1l, con, "TIMEOUT: TIME_UNTIL=" + Logbook.getStrDate(job.getWaitDate()));
		} finally {
			con.close();
		}
		
		if (getLog().isDebugEnabled())
			log.debug("return true");
		
		return true;
	}

	public Log getLog() {
		return log;
	}
}
