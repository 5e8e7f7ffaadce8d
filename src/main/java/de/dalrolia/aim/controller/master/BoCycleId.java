/*
 * Function pointer whose get returns Tsim2Sentinel.getBoCycleId for the job given at construction.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.master.account.Tsim2Sentinel;

class BoCycleId extends FunctionPointer {
	private CtrlJob job;

	public BoCycleId(CtrlJob job) {
		this.job = job;
	}

	@Override
	public String get() {
		return Tsim2Sentinel.getBoCycleId(job);
	}
}
