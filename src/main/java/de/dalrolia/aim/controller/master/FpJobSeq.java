package de.dalrolia.aim.controller.master;

/**
 * fp to return the job sequence data
 */
class FpJobSeq extends FunctionPointer {
    private CtrlJob job;

    /**
     * @param job
     *            current job
     */
    public FpJobSeq(CtrlJob job) {
        this.job = job;
    }

    @Override
    public String get() {
        // Y when job.isSeq() is true, otherwise N, checked again on every call.
        if (job.isSeq()) return "Y";
        else return "N";
    }
}
