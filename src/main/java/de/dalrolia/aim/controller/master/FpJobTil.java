package de.dalrolia.aim.controller.master;

/**
 * Function pointer to return job TIL data.
 */
class FpJobTil extends FunctionPointer
{
   private CtrlJob job;
   public FpJobTil(CtrlJob job){ this.job=job; }
   /**
    * Looked up by job id through the static CtrlJob.getTil.
    */
   @Override
   public String get(){ return CtrlJob.getTil(job.getId()); }
}
