package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;

/**
 * KILL_JOB/DELETE_JOB
 */
class KillJob extends Builtin {
	/** the string with job ids */
	private String ids = null;
	/** is this KILL? */
	private boolean kill;
	/** the parameter name, as it appears */
	private String paramName;

	/**
	 * C_TOR
	 *
	 * @param attr the attributes of this builtin
	 * @param kill KILL or DELETE
	 */
	protected KillJob(Attributes<String> attr, boolean kill) {
		super();
		if (attr.size() > 0) {
			this.ids = attr.elementAt(0).get();
			attr.remove(0);
		}
		// One class serves both builtins; this name goes to killOrDelete with the flag and is also
		// the name getRealFc writes back.
		this.paramName = kill ? "KILL_JOB" : "DELETE_JOB";
		this.kill = kill;
	}
	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#exec(CtrlBuiltin)
	 */
	@Override
	public boolean exec(CtrlBuiltin handler) throws Exception {
		return handler.killOrDelete(this.ids, this.kill, this.paramName);
	}
	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#getRealFc()
	 */
	@Override
	public String getRealFc() {
		return "("+this.paramName +'=' + this.ids + ')';
	}
}
