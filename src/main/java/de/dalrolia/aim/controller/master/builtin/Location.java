/*
 * Wraps LOCATION, whose exec calls the handler's location with no argument.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;

/**
 * implementation of LOCATION
 */
class Location extends Builtin {
	/** the parameter */
	String arg = null;
	/**
	 * Constructor
	 *
	 * @param attr
	 */
	public Location(Attributes<String> attr) {
		super();
		// Only an attribute named exactly LOCATION_EDIMAN, case included, is consumed; any other
		// first attribute stays in the list, arg stays null, and getRealFc then yields an empty
		// string.
		if (attr.size() > 0 && attr.elementAt(0).getName().equals("LOCATION_EDIMAN")) {
			this.arg = attr.elementAt(0).get();
			attr.remove(0);
		}
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#exec(CtrlBuiltin)
	 */
	@Override
	public boolean exec(CtrlBuiltin handler) {
		return handler.location();
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#getRealFc()
	 */
	@Override
	public String getRealFc() {
		if (this.arg != null) {
			return "(LOCATION_EDIMAN=" + this.arg + ")";
		} else {
			return "";
		}
	}
}
