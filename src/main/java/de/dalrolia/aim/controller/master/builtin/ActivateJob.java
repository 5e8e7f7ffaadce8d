package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;

/**
 * This builtin activates a suspended job.
 * 
 * <pre>
 * e.g.
 * def(SUSPEND_JOB)
 * def(ACTIVATE_JOB)
 * int(10,20)
 * exec(
 *  SUSPEND_JOB=$PPARS.1$
 *  sleep 5 
 *  ACTIVATE_JOB=$PPARS.1$
 * )
 * </pre>
 * This builtin has one attribute which specifies the job id.
 * @see SuspendJob
 */
class ActivateJob extends Builtin
{
   private String activateAttr = null;
   
   protected ActivateJob(Attributes<String> attr) throws UnknownBuiltinException
   {
      // With no attribute left, activateAttr stays null and null is handed to the handler.
      if (attr.size() > 0)
      {
         // The first remaining attribute must be named ACTIVATE_JOB. Its value is the job id.
         if (!attr.elementAt(0).getName().equals("ACTIVATE_JOB"))
            throw new UnknownAttributeException("ACTIVATE_JOB", attr.elementAt(0).getName()); 

         activateAttr = attr.elementAt(0).get();
         // Consumed so that a caller parsing further attributes, such as CtrlJob, starts at the
         // next one.
         attr.remove(0);
      }
   }

   /**
    * The handler function is called with the attribute specified 
    * for this builtin (jobid).
    * @param handler The handler to call to activate a job 
    * @return The result of the handler call
    */
   public boolean exec(CtrlBuiltin handler) throws CfgException, InterruptedException, LockException, SQLException
   {
      // The id is passed as the unparsed string. Checking it is left to the handler.
      return handler.activateJob(activateAttr);
   }
   
   /**
    * Returns the builtin call (ACTIVATE_JOB=...) with its attribute.
    */
   
   public String getRealFc()
   {
      StringBuilder ret = new StringBuilder();
      ret.append("(ACTIVATE_JOB=");
      ret.append(activateAttr);
      ret.append(')');
      
      return ret.toString();
   }


}
