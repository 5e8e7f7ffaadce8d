package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;

/**
 * : this class implements JS_CHANGE_SEQU
 */
class JobStepChangeSequ extends Builtin {
	/** the string with the ":" separated list of ids and step numbers */
	private String ids = null;

	/**
	 * C_TOR
	 *
	 * @param attr
	 */
	protected JobStepChangeSequ(Attributes<String> attr) {
		// Only the first attribute is consumed, whatever its name; its value becomes ids. Later
		// attributes are left for the next builtin.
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
		return handler.jobstepChangeSequ(this.ids);
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#getRealFc()
	 */
	@Override
	public String getRealFc() {
		return "(JS_CHANGE_SEQU="+this.ids+')';
	}
}
