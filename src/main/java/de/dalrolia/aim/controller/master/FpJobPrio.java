package de.dalrolia.aim.controller.master;

/**
 * fp to return the job priority
 */
class FpJobPrio extends FunctionPointer {
    private CtrlJob job;

    /**
     * @param job
     *            current job
     */
    public FpJobPrio(CtrlJob job) {
        this.job = job;
    }

    @Override
    public String get() {
        // Read from the job on every call, as plain decimal text.
        return "" + job.getPrio();
    }
}
