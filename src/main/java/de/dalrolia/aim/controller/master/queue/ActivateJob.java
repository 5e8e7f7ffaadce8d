/*
 * Wait entry whose due time is the wrapped job's activation date.
 */
package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.IJob;

class ActivateJob extends IWait {
	public ActivateJob(IJob job) {
		super(job);
	}
	
	public long getWaitDate() {
		return ((IJob)getJob()).getActivateDate();
	}
}
