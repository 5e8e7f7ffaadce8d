/*
 * Holds a loaded function call together with the job id, step, step retry and step level it was
 * read under; FcLoad queues these, and no field changes after construction.
 */
package de.dalrolia.aim.controller.master;

/**
 * functioncall identificator
 */
class FcId {
    private long jobid;
    private int step;
    private int stepRetry;
    private int stepLevel;
    private CtrlFunctionCall fc;

    public FcId(long jobid, int step, int stepRetry, int stepLevel, CtrlFunctionCall fc) {
        this.jobid = jobid;
        this.step = step;
        this.fc = fc;
        this.stepRetry = stepRetry;
        this.stepLevel = stepLevel;
    }

    public CtrlFunctionCall get() {
        return fc;
    }

    public long getJobId() {
        return jobid;
    }

    public int getStep() {
        return step;
    }

    public int getStepRetry() {
        return stepRetry;
    }

    public int getStepLevel() {
        return stepLevel;
    }
}
