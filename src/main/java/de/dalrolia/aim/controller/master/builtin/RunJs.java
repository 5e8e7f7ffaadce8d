/*
 * Wraps a command that passes the first attribute's value, a job id string, unchanged to the
 * handler's runJs.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;

/**
 * RunJs
 */
class RunJs extends Builtin {
	/** the string with ":" separated job ids */
	private String ids = null;

	/**
	 * Constructor
	 *
	 * @param attr
	 */
	protected RunJs(Attributes<String> attr) {
		super();
		if (attr.size() > 0) {
			this.ids = attr.elementAt(0).get();
			attr.remove(0);
		}
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#exec(CtrlBuiltin)
	 */
	@Override
	public boolean exec(CtrlBuiltin handler) throws Exception {
		return handler.runJs(this.ids);
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#getRealFc()
	 */
	@Override
	public String getRealFc() {
		// The printed form names the command JS_READY_TO_RUN rather than the class name, and a
		// null ids prints as "null".
		return "(JS_READY_TO_RUN=" + this.ids + ')';
	}

}
