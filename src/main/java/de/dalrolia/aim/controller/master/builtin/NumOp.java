/*
 * Base for builtins that read a job variable, combine it with a constant through the subclass's
 * numOp and write the result back. The constructor splits the first attribute's value at a comma
 * into a destination name and a value, then consumes that attribute. Exec resolves the destination
 * through the handler, parses both numbers and assigns the result to the same name.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;

/**
 * this class represents numeric operations
 */
abstract class NumOp extends CtrlJobBuiltin {
	String dest, val;
	String opName;

	/**
	 * C_TOR
	 *
	 * @param attr the parameters
	 * @throws UnknownBuiltinException if error occurs
	 */
	protected NumOp(final Attributes<String> attr) throws UnknownBuiltinException {
		super();
		final Attribute<String> attribute = attr.elementAt(0);
		this.opName = attribute.getName();
		final String[] params = attribute.get().split(" *, *");
		if (params.length != 2) {
			throw new UnknownBuiltinException(attribute.getName() + '=' + attribute.get());
		}

		this.dest = params[0];
		this.val = params[1];

		attr.remove(0);
	}

	/**
	 * exec the operation
	 * @param dest destination
	 * @param val value
	 * @return value to assign
	 */
	protected abstract long numOp(long dest, long val);

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.CtrlJobBuiltin#exec(long,
	 *      CtrlBuiltin)
	 */
	@Override
	public boolean exec(final long jobid, final CtrlBuiltin handler) throws InterruptedException, LockException, CfgException, SQLException {
		long ldest = 0;
		long lval;
		try {
			// The name is wrapped as $(name) for evaluation; a result that is null, empty or still
			// starts with $ counts as 0. For example, Sub with dest x unset and val 5 stores -5.
			final String evalDest = handler.evalPar(jobid, "$("+this.dest+')');
			if ((evalDest != null) && (evalDest.length() > 0) && !evalDest.trim().startsWith("$")) {
				ldest = Long.parseLong(evalDest);
			}
			if ((this.val == null) || (this.val.length() == 0)) {
				lval = 0;
			}
			else {
				lval = Long.parseLong(this.val);
			}
		} catch (final NumberFormatException e) {
			// Text that does not parse as a long in either number becomes a CfgException before
			// anything is assigned.
			throw new CfgException(e.getMessage());
		}
		final long ret = numOp(ldest, lval);
		return handler.assign(jobid, this.dest, "" + ret);
	}

	/**
	 * the FULL output
	 */
	@Override
	public String getRealFc() {
		return '(' + this.opName + '=' + this.dest + ',' + this.val + ')';
	}
}
