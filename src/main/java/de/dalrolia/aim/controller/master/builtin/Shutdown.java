/*
 * Wraps SHUTDOWN, which takes no parameters: exec delegates to the handler's shutdown, and
 * getRealFc contributes an empty string.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.master.CtrlBuiltin;

/**
 * implementation of SHUTDOWN
 */
class Shutdown extends Builtin {
	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#exec(CtrlBuiltin)
	 */
	@Override
	public boolean exec(final CtrlBuiltin handler) {
		return handler.shutdown();
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#getRealFc()
	 */
	@Override
	public String getRealFc() {

		return ""; 
	}
}
