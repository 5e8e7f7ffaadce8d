/*
 * Wraps STATUS, which takes no parameters: exec returns the handler's status result and lets its
 * CfgException through, and getRealFc contributes an empty string.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.master.CtrlBuiltin;
import de.dalrolia.aim.controller.master.cfg.CfgException;

/**
 * implementation of STATUS
 */
class Status extends Builtin {
	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#exec(CtrlBuiltin)
	 */
	@Override
	public boolean exec(final CtrlBuiltin handler) throws CfgException {
		return handler.status();
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#getRealFc()
	 */
	@Override
	public String getRealFc() {
		return ""; 
	}
}
