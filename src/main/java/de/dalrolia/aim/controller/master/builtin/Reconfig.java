/*
 * Wraps RECONFIG, which takes no parameters: exec delegates to the handler's reconfig, and
 * getRealFc contributes an empty string.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.master.CtrlBuiltin;

/**
 * implementation of RECONFIG
 */
public class Reconfig extends Builtin {
	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#exec(CtrlBuiltin)
	 */
	@Override
	public boolean exec(CtrlBuiltin handler) {
		return handler.reconfig();
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#getRealFc()
	 */
	@Override
	public String getRealFc() {
		return ""; 
	}
}
