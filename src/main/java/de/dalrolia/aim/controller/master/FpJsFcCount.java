/*
 * Builds a one-line progress text for a job from its id, active step of step count, step retry of
 * max, last function call sequence number of sequence count, and that call's retry of its max. A
 * missing step, call or config entry prints 0, or 1 for the call's sequence and retry, giving text
 * like "7:2/5.0/3-1/4.1/2".
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.cfg.CfgFctnEntry;

/**
 * Function pointer for job step and function call counters.
 */
class FpJsFcCount extends FunctionPointer
{
   private CtrlJob job;

   public FpJsFcCount(CtrlJob job)
   {
      this.job=job;
   }

   @Override
   public String get()
   {
      CtrlJobStep js=job.getCurrentStep();
      CtrlFunctionCall fc=null;
      CfgFctnEntry fctnEntry=null;
      if (js!=null)
      {
         fc=js.getLastFc();
         // A config error is swallowed so the text still renders, with the sequence count and max
         // showing 0.
         try { fctnEntry=js.getFctnEntry(); }
         catch (CfgException x) { fctnEntry=null; }
      }
      StringBuffer sb=new StringBuffer();
      sb.append(job.getId());
      sb.append(':');
      sb.append(job.getActiveStep());
      sb.append('/');
      sb.append(job.getStepCount());
      sb.append('.');
      sb.append(js!=null?js.getRetry():0);
      sb.append('/');
      sb.append(js!=null?js.getMaxRetry():0);
      sb.append('-');
      sb.append(fc!=null?fc.getSeqNo():1);
      sb.append('/');
      sb.append(fctnEntry!=null?fctnEntry.getSeqCount():0);
      sb.append('.');
      sb.append(fc!=null?fc.getSeqRetry():1);
      sb.append('/');
      // The max retry is looked up for the last call's sequence number, or sequence 1 when there
      // is no call.
      sb.append(fctnEntry!=null?
         fctnEntry.getMaxSeqRetry(fc!=null?fc.getSeqNo():1):0);
      return sb.toString();
   }
}
