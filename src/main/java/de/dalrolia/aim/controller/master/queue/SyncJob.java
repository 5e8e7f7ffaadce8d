/*
 * Lock object for one job, keyed by the job's id read at construction. Equality and hash use only
 * that id, so instances made for the same job match.
 */
package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.IExecutable;
import de.dalrolia.lockDaemon.SyncObject;

class SyncJob extends SyncObject {
	
	private long jobid;
	
	SyncJob(IExecutable job) {
		super(false,1);
		this.jobid = job.getId();
	}
	
	public String getName() { return "SyncJob " + jobid; }

	public int hashCode() {
		return Long.hashCode(jobid);
	}

	public boolean equals(Object obj) {
		if (obj instanceof SyncJob)
			return jobid == ((SyncJob)obj).jobid;
		else
			return false;
	}

	public String toString() {
		return getName();
	}

}
