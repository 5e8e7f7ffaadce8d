package de.dalrolia.aim.controller.master.cfg;

/**
 * Key of the data of one job step: job step id, step and level
 */

class ParameterKey {
	final long jobsId;
	final int step;
	final int level;
	
	ParameterKey(long jobsId, int step, int level) {
		this.jobsId = jobsId;
		this.step = step;
		this.level = level;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ParameterKey)) { return false; }
		ParameterKey key = (ParameterKey) obj;
		return jobsId == key.jobsId && step == key.step && level == key.level;
	}
	
	@Override
	public int hashCode() {
		return (Long.hashCode(jobsId) * 31 + step) * 31 + level;
	}
	
	@Override
	public String toString() {
		return jobsId+"-"+step+"-"+level;
	}
}
