package de.dalrolia.aim.controller.master;

/**
 * fp to return the job number
 */
class FpJobId extends FunctionPointer {
    private CtrlJob job;

    /**
     * @param job
     *            current job
     */
    public FpJobId(CtrlJob job) {
        this.job = job;
    }

    @Override
    public String get() {
        // Read from the job on every call, as plain decimal text.
        return "" + job.getId();
    }
}
