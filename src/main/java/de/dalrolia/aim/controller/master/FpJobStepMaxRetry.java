package de.dalrolia.aim.controller.master;

/**
 * fp return the max retry of a job step
 */
class FpJobStepMaxRetry extends FunctionPointer {
    private CtrlJob job;

    /**
     * @param job
     *            current job
     */
    public FpJobStepMaxRetry(CtrlJob job) {
        this.job = job;
    }

    @Override
    public String get() {
        CtrlJobStep js = job.getCurrentStep();
        // Without a current step this reports "0" instead of throwing a NullPointerException.
        if (js != null) return "" + js.getMaxRetry();
        else return "0";
    }
}
