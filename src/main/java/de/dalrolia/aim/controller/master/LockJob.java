/*
 * Lock object for one job id; equality and hash use only the id, so any two instances for the same
 * job denote the same lock.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lockDaemon.SyncObject;

public class LockJob extends SyncObject {
	
	private long jobid;
	
	public LockJob(long jobid) {
		// The one-argument form always blocks.
		this(jobid,true);
	}
	public LockJob(long jobid,boolean block) {
		super(block,1);
		this.jobid = jobid;
	}
	
	public String getName() { return "" + jobid; }

	public int hashCode() {
		return (new Long(jobid)).hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof LockJob)
			return jobid == ((LockJob)obj).jobid;
		else
			return false;
	}

	public String toString() {
		return "LockJob " + jobid;
	}
	

}
