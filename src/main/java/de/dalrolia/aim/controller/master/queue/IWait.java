/*
 * Base for queue entries that become due at a time the subclass gives through getWaitDate. Entries
 * sort by that time and then by id, but equals and hashCode compare only the id.
 */
package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.IId;
import de.dalrolia.aim.controller.master.IJob;

public abstract class IWait implements Comparable<IWait> {
	private IId job;
	/**
	 * Taken from getWaitDate at construction and again on reset; compareTo uses this stored value,
	 * not a fresh call.
	 */
	private long waitDate;
	
	protected abstract long getWaitDate();

	
	public IId getJob() {
		return job;
	}
	
	public long getId() {
		return job.getId();
	}
	
	public int compareTo(IWait job) {
		long ret = waitDate - job.waitDate;
		
		if(ret < 0) return -1;
		if(ret > 0) return 1;
		
		if(getId() < job.getId()) return -1;
		if(getId() == job.getId()) return 0;
		else return 1;
	}
	
	public int hashCode() {
		return Long.valueOf(job.getId()).hashCode();
	}
	
	public boolean equals(Object obj) {
		if(obj instanceof IWait) return job.getId() == ((IWait)obj).job.getId();
		else return false;
	}
	
	public boolean hasNameAndStep() {
		return job instanceof IJob;
	}
	
	public String getJobAndStep() {
		if(job instanceof IJob) {
			String step = ((IJob)job).getCurrentStepName();
			if(step==null) return ((IJob)job).getName() + "/-";
			else return ((IJob)job).getName() + "/" + step;
		}
		else return "?/?";
	}

	/**
	 * job must be set before getWaitDate is called, because subclasses such as ActivateJob read
	 * the job inside getWaitDate, and it runs here before their own constructors finish.
	 */
	public IWait(IId job) {
		this.job = job;
		this.waitDate = getWaitDate();
	}
	
	protected void reset() {
		waitDate = getWaitDate();
	}
	protected long getFirstWaitDate() {
		return waitDate;
	}
	public String toString() {
		return getClass().getName() + ": " + getId() + ", execDate: " + waitDate + ", jobAndStep: " + getJobAndStep(); 
	}
}
