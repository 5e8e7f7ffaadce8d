/*
 * Builds the HANDLE_DBI builtin: it takes and removes the first attribute's value if there is one,
 * and on execution delegates to the handler.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;

/**
 * Builtin HANDLE_DBI, delegates to the handler.
 */
public class HandleDbi extends Builtin
{
   String cmd = "";

   public HandleDbi(Attributes<String> attr)
   {
      if (attr.size() > 0)
      {
         cmd = attr.elementAt(0).get();
         attr.remove(0);
      }
   }

   @Override
   public boolean exec(CtrlBuiltin handler)
   {
      return handler.handleDbi();
   }

   @Override
   public String getRealFc()
   {
      // Without an attribute, cmd keeps its initial value here.
      return "(HANDLE_DBI=" + cmd + ')';
   }

}
