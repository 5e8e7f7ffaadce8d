package de.dalrolia.aim.controller.master.convert;

import java.util.HashMap;

/**
 * Hashtabelle von JobId zu {@link Job}, dessen enthaltene Aufrufe von Functions
 * nach Jobid, jobstep, stepretry, seqnr, seqretry, call_level sortiert sind.
 */
class JobHash extends HashMap<Long, Job> {
	private static final long serialVersionUID = -8543134863947448496L;

	/**
	 * Calls without text are dropped and return false; all others go into the Job of their id,
	 * which is created on first use.
	 */
	public boolean addFc(Fc fc) {
		if (fc.getFc() != null && fc.getFc().length() > 0) {
			Job job = get(fc.getId());
			if (job == null) {
				job = new Job();
				put(fc.getId(), job);
			}
			job.add(fc);
			return true;
		} else {
			return false;
		}
	}
}
