package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;
import de.dalrolia.aim.controller.master.cfg.CfgException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * job context builtin CTRL_JOB=&lt;jobid1&gt;,&lt;jobid2&gt;,...
 * arg1 arg2 arg3....<br>
 * Applies the following result builtins to each of the given jobs.
 * Any job context result builtin can be parsed as an argument.<br>
 * 
 * e.g. Exec(CTRL_JOB=10 JS_TERMINATE arg1)<br>
 * Applies JS_TERMINATE to Jobid 10
 * 
 * This builtin allows also other builtin attributes, an unknown
 * job context builtin is retried as a general builtin.
 * @see CtrlJobBuiltin
 */

class CtrlJob extends Builtin
{
   /**
    * Holds both CtrlJobBuiltin and Builtin instances, which share no supertype, hence Object.
    */
   private List <Object> builtins = new ArrayList<Object>();
   private String ids[];

   /**
    * The first attribute contains the comma separated job ids, the
    * following attributes are the builtins to apply to these jobs.
    * @param attr The attributes of this builtin call.
    */
   
   protected CtrlJob(Attributes<String>attr) throws UnknownBuiltinException
   {
      String sids = attr.elementAt(0).get();
      if (sids == null) throw new UnknownBuiltinException("no jobid");
      // "10, 20" gives ids "10" and "20". The ids are parsed as numbers only in exec.
      ids = sids.split(" *, *");
      // Only input made of separators alone, such as ",", gives an empty array here.
      if (ids.length < 1) throw new UnknownBuiltinException("no jobid");

      attr.remove(0);
      
      try
      {
         while (attr.size() > 0)
         {
            try
            {
               // Job context builtins (ADD, ASSIGN, IF_..., etc.) are tried first. General
               // builtins are the fallback.
               builtins.add(CtrlJobBuiltin.create(attr)); // job context commands
            }
            catch (UnknownBuiltinException e)
            {
               // Builtin.create reads the name from the first attribute's value, so the name is
               // wrapped in a new attribute placed in front.
               Attribute<String> a = new Attribute<String>("BUILT_IN", attr.elementAt(0).getName());
               // Size is taken before the insert. Builtin.create removes the inserted attribute,
               // so an unchanged size means nothing was consumed and the same attribute would be
               // retried forever.
               int attrSize = attr.size();
               attr.insert(0,a);
               try
               {
                  builtins.add(Builtin.create(attr)); // all other commands
               }
               catch (UnknownBuiltinException ne)
               {
                  // Rethrows the first exception, so the error names the job context lookup.
                  throw e;
               }
               if (attrSize == attr.size())
               {
                  log.warn("remove attr(stop endless loop): " + attr.elementAt(0));
                  attr.remove(0);
               }
            }
            catch (RedirectException e)
            {
               // A name containing '>' is a redirection. It ends parsing, and all remaining
               // attributes are discarded.
               attr.clear();
               log.warn(e.getMessage());
            }
         }
      }
      catch (UnknownBuiltinException e)
      {
         log.error("CtrlJob",e);
         // Parsing fails only if nothing was collected. Otherwise the builtins read so far are
         // kept.
         if (builtins.size() == 0) throw e;
      }
   }

   /**
    * Applies the builtins to each of the jobs.
    * 
    * 
    * @param handler The handler to run the builtins.
    * @return The result of the last builtin run, true if none was run
    */
   public boolean exec(CtrlBuiltin handler) throws Exception
   {
      long jobId;
      boolean lastRc = true;
      
      // Every builtin runs for every job in order. Ids 10,20 with two builtins give four calls,
      // all for job 10 first.
      for (int x = 0; x < ids.length; ++x)
      {
         String id = ids[x].trim();
         try
         {
           jobId = Long.parseLong(id);
         }
         catch (NumberFormatException e)
         {
            // Jobs before an invalid id have already been processed when this is thrown.
            throw new CfgException("unknown jobid: " + ids[x].trim());
         }
    
         for (Iterator it = builtins.iterator(); it.hasNext();)
         {
            Object builtin = it.next();
            if (builtin instanceof CtrlJobBuiltin)
            {
               lastRc = ((CtrlJobBuiltin) builtin).exec(jobId, handler);
            }
            else if (builtin instanceof Builtin)
            {
               // General builtins ignore the job id, so they run once per listed job.
               lastRc = ((Builtin) builtin).exec(handler);
            }
            else
               throw new UnknownBuiltinException("unknown type");
         }
      }
      // Only the last result is returned. A false result does not stop the later builtins or jobs.
      return lastRc;
   }

   public String getRealFc()
   {
      StringBuffer ret = new StringBuffer();
      ret.append("(CTRL_JOB=");
      for (int x = 0; x < ids.length; ++x)
      {
         if (x > 0) ret.append(',');
         ret.append(ids[x]);
      }
      ret.append(')');

      for (Iterator it = builtins.iterator(); it.hasNext();)
      {
         ret.append(' ');
         Object b = it.next();
         if (b instanceof CtrlJobBuiltin)
            ret.append(((CtrlJobBuiltin) b).getRealFc());
         else if (b instanceof Builtin) ret.append(((Builtin) b).getRealFc());
      }

      return ret.toString();
   }
}
