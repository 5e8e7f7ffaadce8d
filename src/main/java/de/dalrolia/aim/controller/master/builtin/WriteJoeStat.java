/*
 * Hidden builtin named WRITE_JOESTAT that takes no attributes, delegates to the handler's
 * writeJoeStat, and renders an empty call text.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.master.CtrlBuiltin;

public class WriteJoeStat extends Builtin {

  public WriteJoeStat() {
    setName("WRITE_JOESTAT");
  }

  @Override
  public boolean exec(CtrlBuiltin handler) {
    return handler.writeJoeStat();
  }

  @Override
  public String getRealFc() {
    return "";
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
