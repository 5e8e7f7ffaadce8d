package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;
import de.dalrolia.aim.controller.master.cfg.CfgException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * : this class implements the builtin IF
 */
abstract class If extends CtrlJobBuiltin {
	/**
	 * Both parameters reach eval exactly as parsed here; exec does not resolve them through the
	 * handler first.
	 */
	private String par1, par2; // the two parameters
	/** FC name */
	private String builtinName;
	/** remembers if an Else was given */
	private boolean haveElse = false;
	/** the builtin for Then */
	private List thenBuiltin = new ArrayList();
	/** the builtin for Else */
	private List elseBuiltin = new ArrayList();

	/**
	 * @param attr the parameters of this builtin
	 * @throws UnknownBuiltinException if different error occurs
	 */
	protected If(final Attributes<String> attr) throws UnknownBuiltinException {
		super();
		final Attribute<String> ifAttr = attr.elementAt(0);
		this.builtinName = ifAttr.getName();
		// Spaces around the comma are dropped, so "a , b" gives "a" and "b". "a,b,c" gives three
		// parts and "a," only one, because split drops trailing empty strings; both are rejected.
		final String[] params = ifAttr.get().split(" *, *");
		if (params.length != 2) {
			throw new UnknownBuiltinException(ifAttr.getName() + '=' + ifAttr.get());
		}
		this.par1 = params[0];
		this.par2 = params[1];

		// The IF attribute itself is consumed; THEN, the branch builtins, ELSE and FI follow in
		// the same list.
		attr.remove(0);

		// eventually THEN
		if ((attr.size() > 0) && attr.elementAt(0).getName().equalsIgnoreCase("THEN")) {
			attr.remove(0);
		}

		boolean end = false;
		// Collects the THEN branch up to ELSE or FI. ELSE is consumed here, FI is left for the
		// next loop. Each create call must remove the attributes it consumes, or this loop does
		// not advance.
		while ((attr.size() > 0) && !end) {
			final String attrName = attr.elementAt(0).getName().toUpperCase();
			if (attrName.equals("ELSE") || attrName.equals("FI")) {
				if(attrName.equals("ELSE")) {
					attr.remove(0);
					this.haveElse = true;
				}
				end = true;
				break;
			}
			else {
				try {
					this.thenBuiltin.add(CtrlJobBuiltin.create(attr));
				} 
				// Builtin could not be created -> test if a standard command is given
				catch (final UnknownBuiltinException e) {
					// Retries the head as a plain builtin by prefixing BUILT_IN with its name; if
					// that also fails, the first exception is rethrown.
					final Attribute builtinAttr = new Attribute("BUILT_IN", attr.elementAt(0).getName());
					attr.insert(0, builtinAttr);
					try {
						this.thenBuiltin.add(Builtin.create(attr));
					} catch (final UnknownBuiltinException e1) {
						throw e;
					}
				} catch (final RedirectException e) {
					// if a redirect occurs, we interrupt the IF construction
					LOG.warn(e.getMessage());
					// Dropping all remaining attributes ends both loops, so the IF keeps only the
					// builtins created so far.
					attr.clear();
				}
			}
		}

		end = false;
		// Collects the ELSE branch until FI, which is consumed; without FI it runs to the end of
		// the attributes.
		while ((attr.size() > 0) && !end) {
			final String attrName = attr.elementAt(0).getName().toUpperCase();
			if (attrName.equals("FI")) {
				attr.remove(0);
				end = true;
			}
			else {
				try {
					this.elseBuiltin.add(CtrlJobBuiltin.create(attr));
				} 
				// Builtin could not be created -> test if a standard command is given
				catch (final UnknownBuiltinException e) {
					final Attribute builtinAttr = new Attribute("BUILT_IN", attr.elementAt(0).getName());
					attr.insert(0, builtinAttr);
					try {
						this.elseBuiltin.add(Builtin.create(attr));
					} catch (final UnknownBuiltinException e1) {
						throw e;
					}
				} catch (final RedirectException e) {
					// if a redirect occurs, we interrupt the IF construction
					LOG.warn(e.getMessage());
					attr.clear();
				}
			}
		}
	}

	/**
	 * the builtin specific eval routine
	 * @param par1 the first parameter
	 * @param par2 the second parameter
	 * @return the result of the evaluation
	 * @throws CfgException in case of wrong parameters
	 */
	protected abstract boolean eval(String par1, String par2) throws CfgException;

	@Override
	public String getRealFc() {
		final StringBuilder ret = new StringBuilder();
		ret.append('(' + this.builtinName + '=' + this.par1 + ',' + this.par2 + ')');
		for (final Iterator it = this.thenBuiltin.iterator(); it.hasNext();) {
			ret.append(' ');
			final Object b = it.next();
			if (b instanceof Builtin) {
				ret.append(((Builtin) b).getRealFc());
			}
			else {
				if (b instanceof CtrlJobBuiltin) {
					ret.append(((CtrlJobBuiltin) b).getRealFc());
				}
			}
		}
		// ELSE is written whenever the ELSE token was given, even with an empty branch.
		if ((this.elseBuiltin.size() > 0) || this.haveElse) {
			ret.append(" ELSE"); 
		}
		for (final Iterator it = this.elseBuiltin.iterator(); it.hasNext();) {
			ret.append(' ');
			final Object b = it.next();
			if (b instanceof Builtin) {
				ret.append(((Builtin) b).getRealFc());
			}
			else {
				if (b instanceof CtrlJobBuiltin) {
					ret.append(((CtrlJobBuiltin) b).getRealFc());
				}
			}
		}
		return ret.toString();
	}

	/**
	 * exec the builtin
	 * @param jobid
	 * @param handler
	 * @return the return code of the last sub command
	 * @throws Exception if different error occurs
	 */
	@Override
	public boolean exec(final long jobid, final CtrlBuiltin handler) throws Exception {
		// With the condition true and no THEN builtins, the result stays true.
		boolean lastRc = true;

		// then
		if (eval(this.par1, this.par2)) {
			for (final Iterator<Builtin> it = this.thenBuiltin.iterator(); it.hasNext();) {
				final Object b = it.next();
				if (b instanceof Builtin) {
					lastRc = ((Builtin) b).exec(handler);
				}
				else {
					if (b instanceof CtrlJobBuiltin) {
						lastRc = ((CtrlJobBuiltin) b).exec(jobid, handler);
					}
				}
			}
		}
		// else
		else {
			// On a false condition an IF with neither THEN builtins nor ELSE returns false,
			// otherwise true, unless an ELSE builtin runs, whose result then wins.
			if ((this.thenBuiltin.size() > 0) || this.haveElse) {
				lastRc = true;
			}
			else {
				lastRc = false;
			}
			for (final Iterator it = this.elseBuiltin.iterator(); it.hasNext();) {
				final Object b = it.next();
				if (b instanceof Builtin) {
					lastRc = ((Builtin) b).exec(handler);
				}
				else {
					if (b instanceof CtrlJobBuiltin) {
						lastRc = ((CtrlJobBuiltin) b).exec(jobid, handler);
					}
				}
			}
		}
		return lastRc;
	}
}
