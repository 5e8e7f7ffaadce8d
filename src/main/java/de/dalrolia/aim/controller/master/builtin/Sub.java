package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;

class Sub extends NumOp {

	/**
	 * C_TOR
	 * 
	 * @param attr
	 *            the parameters
	 * @throws UnknownBuiltinException
	 *             if error occurs
	 */
	protected Sub(final Attributes<String> attr) throws UnknownBuiltinException {
		super(attr);
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.NumOp#numOp(long, long)
	 */
	@Override
	protected long numOp(final long dest, final long val) {
		// dest 10 and val 3 store 7; Long.MIN_VALUE - 1 wraps to Long.MAX_VALUE.
		return dest - val;
	}

}
