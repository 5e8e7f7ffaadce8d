/*
 * Configuration error type, built either around a cause exception or around a message text.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.ParameterException;

public class CfgException extends ParameterException {
  public CfgException(Exception e) {
    super(e);
  }

  public CfgException(String text) {
    super(text);
  }
}
