package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;

/**
 * This builtin deletes applications.
 */
class DeleteApplic extends Builtin
{
   private String ids = null;
   
   protected DeleteApplic(Attributes<String> attr)
   {
      // Without an attribute, ids stays null. The handler gets null and getRealFc shows "null".
      if (attr.size() > 0)
      {
         // The ids are passed as one unsplit string. Separating them is left to the handler.
         ids = attr.elementAt(0).get();
         attr.remove(0);
      }
   }

   /**
    * Lets the handler delete the applications with the given ids.
    */
   public boolean exec(CtrlBuiltin handler) throws Exception
   {
      return handler.deleteApplic(ids);
   }
   
   public String getRealFc()
   {
      return "(DELETE_APPLIC=" + ids + ')';
   }

}
