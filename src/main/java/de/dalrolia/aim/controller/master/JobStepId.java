/*
 * Pairs a job id with one of its loaded CtrlJobStep objects, as queued by JobStepLoad.
 */
package de.dalrolia.aim.controller.master;

class JobStepId {
	private long jobid;
	private CtrlJobStep js;

	public JobStepId(long jobid, CtrlJobStep js) {
		this.jobid = jobid;
		this.js = js;
	}

	public CtrlJobStep get() {
		return js;
	}

	public long getJobId() {
		return jobid;
	}
}
