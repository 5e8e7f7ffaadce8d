/*
 * Wraps NEW_LOGBOOK, which takes no parameters: exec delegates to the handler's newLogbook, and
 * getRealFc contributes an empty string.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.master.CtrlBuiltin;

/**
 * implementation of NEW_LOGBOOK
 */
class NewLogbook extends Builtin {
	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#exec(CtrlBuiltin)
	 */
	@Override
	public boolean exec(final CtrlBuiltin handler) {
		return handler.newLogbook();
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#getRealFc()
	 */
	@Override
	public String getRealFc() {
		return ""; 
	}
}
