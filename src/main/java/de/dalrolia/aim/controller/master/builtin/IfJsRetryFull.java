/*
 * Passes a retry request for a job step to the handler's ifJsRetryFull, together with a list of
 * builtins to run. The constructor keeps the first attribute's value as the id-and-step string and
 * turns each following attribute into a builtin. When none were given, exec rebuilds the list at
 * run time from the handler's event attributes.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;
import de.dalrolia.aim.controller.master.JslBuiltin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * implementation of the retry to full js option of IF
 */
class IfJsRetryFull extends Builtin {
	/** the string with the js id and possible step numbers */
	private String idAndStep = null;
	/** if some other builtin had to be executed insteaed of given by the configuration*/
	List<Builtin> builtin = null;

	/**
	 * Constructor
	 *
	 * @param attr
	 * @throws UnknownBuiltinException 
	 */
	protected IfJsRetryFull(final Attributes<String> attr) throws UnknownBuiltinException {
		super();
		if (attr.size() > 0) {
			this.idAndStep = attr.elementAt(0).get();
			attr.remove(0);
		}
		while (attr.size() > 0) {
			final Attribute<String> attribute = attr.elementAt(0);
			
			// A BUILT_IN entry named after the attribute is placed in front of it so that
			// Builtin.create reads the pair as one command; the loop ends only once create has
			// consumed every remaining attribute.
			final Attribute<String> builtinAttr = new Attribute("BUILT_IN", attribute.getName());
			attr.insert(0, builtinAttr);
			if (this.builtin == null) {
				this.builtin = new ArrayList<Builtin>();
			}
			this.builtin.add(Builtin.create(attr));
		}
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#exec(CtrlBuiltin)
	 */
	@Override
	public boolean exec(final CtrlBuiltin handler) throws Exception {
		List<Builtin> toExec = this.builtin;
		if (toExec == null) {
			// Without a JslBuiltin handler there are no event attributes to rebuild from, so the
			// builtin reports success and does nothing.
			if (!(handler instanceof JslBuiltin)) {
				return true;
			}
			toExec = new ArrayList<Builtin>();
			// use the current IF
			final Attributes<String> attributes = ((JslBuiltin) handler).getEvtAttr();
			final Attributes<String> cmd = new Attributes<String>(Attributes.Type.POS);
			// Iteration starts at position 2, so the first two event attributes are skipped, and
			// each remaining one is preceded by a BUILT_IN entry carrying its own name.
			for (final Iterator<Attribute<String>> it = attributes.iterator(2); it.hasNext();) {
				final Attribute<String> a = it.next();
				cmd.put(new Attribute<String>("BUILT_IN", a.getName()));
				cmd.put(a);
			}
			while (cmd.size() > 0) {
				final Builtin b = Builtin.create(cmd);
				toExec.add(b);
			}
		}
		return handler.ifJsRetryFull(this.idAndStep, toExec);
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#getRealFc()
	 */
	@Override
	public String getRealFc() {
		final String par = this.idAndStep;
		if (this.builtin == null) {
			return "(IF_JS_RETRY_FULL=" + par;
		}
		final StringBuilder cmd = new StringBuilder("(IF_JS_RETRY_FULL=" + this.idAndStep + ' ');
		for (Iterator<Builtin> it = this.builtin.iterator(); it.hasNext();) {
			cmd.append("(BUILTIN=");
			cmd.append(it.next().getRealFc());
			cmd.append(") ");
		}
		return cmd.toString();
	}

}
