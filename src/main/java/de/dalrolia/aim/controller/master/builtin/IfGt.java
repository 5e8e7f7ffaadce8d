/*
 * Supplies a strict numeric greater-than test for the If base class by parsing both parameters as
 * long values before comparing them.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.cfg.CfgException;

class IfGt extends If {

	/**
	 * C_TOR
	 *
	 * @param attr
	 * @throws UnknownBuiltinException 
	 */
	protected IfGt(final Attributes<String> attr) throws UnknownBuiltinException {
		super(attr);
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.If#eval(java.lang.String, java.lang.String)
	 */
	@Override
	protected boolean eval(final String par1, final String par2) throws CfgException {
		// Text such as "abc", or a number beyond the long range, ends in a CfgException carrying
		// the parse message rather than in a false result.
		try {
			final long lpar1 = Long.parseLong(par1);
			final long lpar2 = Long.parseLong(par2);
			return lpar1 > lpar2;
		}
		catch (final NumberFormatException e) {
			throw new CfgException(e.getMessage());
		}
	}

}
