/*
 * Watches running jobs against a maximum execution time and asks the dispatcher to kill their busy
 * function call once the wait is over. watchJob wraps the job and limit in a MaxExecTimeJob. exec
 * hands the job, its wait date and the limit to the dispatcher and always returns true.
 */
package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.aim.controller.master.IJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FcKillQueue extends WaitQueue {
	private Log log = LogFactory.getLog("master.queue.FcKill");
	
	private CtrlDispAppl dispatcher;
	
	public FcKillQueue(CtrlDispAppl dispatcher) {
		super();
		
		if (getLog().isDebugEnabled())
			log.debug("created");
		
		setName("FcKillQueue");
		this.dispatcher = dispatcher;
		// Processing is started in the constructor, unlike ActivateQueue, so callers need no
		// separate start call.
		start();
	}
	
	public void watchJob(IJob job, int maxExecTime) {
		if (getLog().isTraceEnabled())
			getLog().trace("job: " + job + ", maxExecTime: " + maxExecTime);
		else if (getLog().isDebugEnabled())
			getLog().debug("ID: " + job.getId() + ", maxExecTime: " + maxExecTime);
		
		super.newWaitJob(new MaxExecTimeJob(job, maxExecTime));
	}

	protected boolean exec(IWait job) {
		if (getLog().isTraceEnabled())
			log.trace("job: " + job);
		else if (getLog().isDebugEnabled())
			log.debug("ID: " + job.getId());
		
		dispatcher.killBusyFc(((MaxExecTimeJob)job).getJob(), ((MaxExecTimeJob)job).getWaitDate(), ((MaxExecTimeJob)job).getMaxExecTime());
		
		if (getLog().isDebugEnabled())
			log.debug("return true");
		
		return true;
	}

	public Log getLog() {
		return log;
	}
}
