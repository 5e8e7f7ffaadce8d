package de.dalrolia.aim.controller.master;

/**
 * Function pointer to return the last RC of the job.
 */
class FpLastRc extends FunctionPointer
{
   private CtrlJob job;
   public FpLastRc(CtrlJob job){ this.job=job; }
   /**
    * The return code is rendered as text, read anew on each call.
    */
   @Override
   public String get(){ return ""+job.getLastRc(); }
}
