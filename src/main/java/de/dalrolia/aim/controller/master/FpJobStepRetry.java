package de.dalrolia.aim.controller.master;

/**
 * Function pointer to return current job step retry counter value.
 */
class FpJobStepRetry extends FunctionPointer
{
   private CtrlJob job;
   public FpJobStepRetry(CtrlJob job){ this.job=job; }
   @Override
   public String get()
   {
      CtrlJobStep js=job.getCurrentStep();
      // Without a current step the counter reads "0" instead of failing.
      if (js!=null) return ""+js.getRetry();
      return "0";
   }
}
