/*
 * Wraps a job step so steps can be kept in sorted or hashed collections, ordered and compared by
 * job ID and then step number.
 */
package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.IJobStep;

/**
 * class for object to sort
 * 
 * 
 */
class SortedJobStepId implements Comparable<SortedJobStepId> {
	private IJobStep step;

	public SortedJobStepId(IJobStep step) {
		this.step = step;
	}

	/**
	 * Returns the job step
	 */
	public IJobStep getStep() {
		return step;
	}

	/**
	 * hash code
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Hashes only the job ID, so steps of the same job share a bucket; this agrees with
		// equals, since equal steps have the same job ID.
		return Long.valueOf(step.getJobId()).hashCode();
	}

	/**
	 * same object
	 * 
	 * @param obj
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj instanceof SortedJobStepId) {
			return step.getJobId() == ((SortedJobStepId) obj).step.getJobId() && step.getStepNo() == ((SortedJobStepId) obj).step.getStepNo();
		} else
			return false;
	}

	/**
	 * Compare to objects
	 */
	public int compareTo(SortedJobStepId obj) {
		// Example: (job 7, step 2) sorts before (7, 3), and (7, 3) sorts before (8, 1), because
		// the job ID decides first.
		SortedJobStepId j = obj;
		if (step.getJobId() < j.step.getJobId()) {
			return -1;
		}
		if (step.getJobId() > j.step.getJobId()) {
			return 1;
		}
		if (step.getStepNo() < j.step.getStepNo()) {
			return -1;
		}
		if (step.getStepNo() > j.step.getStepNo()) {
			return 1;
		}
		return 0;
	}
}
