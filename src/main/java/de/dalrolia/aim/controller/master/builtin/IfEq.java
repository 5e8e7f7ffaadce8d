/*
 * Supplies the equality test for the If base class, so the branch depends on whether the two raw
 * parameter strings match exactly, case included.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;

class IfEq extends If {

	/**
	 * C_TOR
	 *
	 * @param attr
	 * @throws UnknownBuiltinException 
	 */
	protected IfEq(final Attributes<String> attr) throws UnknownBuiltinException {
		super(attr);
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.If#eval(java.lang.String, java.lang.String)
	 */
	@Override
	protected boolean eval(final String par1, final String par2) {
		return par1.equals(par2);
	}

}
