/*
 * Supplies, on each get call, the workflow cycle id that Tsim2Sentinel derives for the stored job.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.master.account.Tsim2Sentinel;

class WfCycleId extends FunctionPointer {
    private CtrlJob job;

    public WfCycleId(CtrlJob job) {
        this.job = job;
    }

    @Override
    public String get() {
        return Tsim2Sentinel.getWfCycleId(job);
    }
}
