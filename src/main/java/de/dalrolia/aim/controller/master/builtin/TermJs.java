/*
 * Builtin that takes its first positional attribute as the ids, removes it from the caller's list,
 * and passes the ids to the handler's termJs call.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;

class TermJs extends Builtin {
  private String ids=null;

  protected TermJs(Attributes<String> attr) {
    if(attr.size()>0) {
      ids=attr.elementAt(0).get();
      attr.remove(0);
    }
  }

  @Override
  public boolean exec(CtrlBuiltin handler) throws Exception {
    return handler.termJs(ids);
  }

  @Override
  public String getRealFc() {
    return "(JS_TERMINATE="+ids+')';
  }
}
