package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.master.CtrlBuiltin;
import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;

/**
 * job context builtin ASSIGN=&lt;destination&gt;,&lt;source&gt;<br>
 * Copies the value of the source variable to the destination. <br>
 * 
 * e.g. Exec(ASSIGN=EDIGLOB.Section,EDIGLOB.CHAPTER)
 * 
 * Copies the value of EDIGLOB.CHAPTER to EDIGLOB.Section
 * 
 */

class Assign extends CtrlJobBuiltin
{
   private String dest;
   private String src;

   /**
    * Needs one parameter, if one only, the src variable is made empty.
    * 
    */
   protected Assign(String cmd) throws UnknownBuiltinException
   {
      // Commas may have surrounding spaces. "A , B" gives dest "A", src "B". Any parts after the
      // second are ignored.
      String par[] = cmd.split(" *, *");
      // String.split drops trailing empty strings, so only input made of separators alone, such as
      // ",", reaches this.
      if (par.length < 1) throw new UnknownBuiltinException("ASSIGN=" + cmd);
      // A single name assigns the empty string to the destination.
      if (par.length < 2)
         src = "";
      else
         src = par[1];
      dest = par[0];
   }

   public boolean exec(long jobid, CtrlBuiltin handler) throws LockException, SQLException, InterruptedException
   {
      return handler.assign(jobid, dest, src);
   }

   public String getRealFc()
   {
      return "(ASSIGN=" + dest + ',' + src + ')';
   }

}
