/*
 * Configuration error that keeps the unrecognised builtin name so that getName and subclass
 * messages can reuse it.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.master.cfg.CfgException;

public class UnknownBuiltinException extends CfgException {
  private String name;

  public UnknownBuiltinException(String name) {
    super("unknown builtin: "+name);
    this.name=name;
  }

  public String getName() {
    return name;
  }
}
