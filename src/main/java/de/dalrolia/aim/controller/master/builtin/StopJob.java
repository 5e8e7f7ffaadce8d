/*
 * Wraps STOP_JOB: the constructor takes the first attribute's value as the id string and consumes
 * it, and exec passes that string to the handler's stopJob.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;

/**
 * STOP_JOB
 */
class StopJob extends Builtin {
	/** string with ":" separated list of ids */
	private String ids = null;

	/**
	 * Constructor
	 *
	 * @param attr
	 */
	protected StopJob(Attributes<String> attr ) {
		super();
		// With no attributes left, ids stays null; exec passes it on, and getRealFc prints it as
		// "null".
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
		return handler.stopJob(this.ids);
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#getRealFc()
	 */
	@Override
	public String getRealFc() {
		return "(STOP_JOB=" + this.ids + ')' ;
	}

}
