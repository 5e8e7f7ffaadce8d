/*
 * Reports the current job step's remaining retries as text, falling back to "0".
 */
package de.dalrolia.aim.controller.master;

/**
 * Function pointer to return remaining job step retries.
 */
class FpJobStepRemain extends FunctionPointer
{
   private CtrlJob job;
   public FpJobStepRemain(CtrlJob job){ this.job=job; }
   @Override
   public String get()
   {
      CtrlJobStep js=job.getCurrentStep();
      if (js!=null)
      {
         int max=js.getMaxRetry();
         int cur=js.getRetry();
         // Example: max 3 and retry 1 give "2"; once retry reaches or passes max, control falls
         // through to "0".
         if (max>cur) return ""+(max-cur);
      }
      return "0";
   }
}
