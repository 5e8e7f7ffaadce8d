package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.IJob;

/**
 * class for object to sort
 * 
 * 
 */
class SortedJobId implements Comparable<SortedJobId> {
	/**
	 * Equality, hash and ascending order use only the job ID. Two entries for one job that differ
	 * in the inactive flag count as one in a set.
	 */
	private IJob job;
	private boolean inactive;

	public SortedJobId(IJob job, boolean inactive) {
		this.inactive = inactive;
		this.job = job;
	}

	/**
	 * Is the job inactive
	 */
	public boolean isInactive() {
		return inactive;
	}

	/**
	 * Returns the Job
	 */
	public IJob getJob() {
		return job;
	}

	/**
	 * hash code
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return Long.valueOf(job.getId()).hashCode();
	}

	/**
	 * same object
	 * 
	 * @param obj
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj instanceof SortedJobId) {
			return job.getId() == ((SortedJobId) obj).job.getId();
		} else
			return false;
	}

	/**
	 * Compare to objects by job ID
	 */
	public int compareTo(SortedJobId obj) {
		// Explicit comparisons avoid the overflow that subtracting IDs could give.
		SortedJobId j = obj;
		// ID smaller
		if (job.getId() < j.job.getId()) {
			return -1;
		}
		// ID bigger
		if (job.getId() > j.job.getId()) {
			return 1;
		}
		// ID equal
		return 0;
	}
}
