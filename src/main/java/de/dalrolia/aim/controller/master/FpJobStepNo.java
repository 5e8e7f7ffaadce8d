package de.dalrolia.aim.controller.master;

/**
 * Function pointer to return job active step no.
 */
class FpJobStepNo extends FunctionPointer
{
   private CtrlJob job;
   public FpJobStepNo(CtrlJob job){ this.job=job; }
   /**
    * Renders the active step number as decimal text, read anew each call.
    */
   @Override
   public String get(){ return ""+job.getActiveStep(); }
}
