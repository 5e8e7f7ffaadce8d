package de.dalrolia.aim.controller.master;

/**
 * Function pointer to return job step name.
 */
class FpJobStepName extends FunctionPointer
{
   private CtrlJob job;
   public FpJobStepName(CtrlJob job){ this.job=job; }
   /**
    * Reads the name on every call, so the value tracks step changes.
    */
   @Override
   public String get(){ return job.getCurrentStepName(); }
}
