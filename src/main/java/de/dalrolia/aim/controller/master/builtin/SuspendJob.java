package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.cfg.TextCfg;

import java.util.Hashtable;

/**
 * implementation of the SUSPEND_JOB builtin
 */
class SuspendJob extends Builtin {
	/** constants for the different attributes */
	private enum AttrType {SUSPEND_JOB, ACTIVATE_ATTR, TIME_UNTIL}
	/** translates the strings into code */
	private static Hashtable<String, AttrType> attrTypes = new Hashtable<String, AttrType>();
	static {
		attrTypes.put("SUSPEND_JOB", AttrType.SUSPEND_JOB);
		attrTypes.put("ACTIVATE_ATTR", AttrType.ACTIVATE_ATTR);
		// ACTIVATE_JOB is an alias for ACTIVATE_ATTR; getRealFc always writes the ACTIVATE_JOB
		// form.
		attrTypes.put("ACTIVATE_JOB", AttrType.ACTIVATE_ATTR);
		attrTypes.put("TIME_UNTIL", AttrType.TIME_UNTIL);
	}
	/** the string with the ":" separated list of ids */
	private String ids;
	/** the string with the activation attribute */
	private String activateAttr = null;
	/** the time of suspension */
	private long time = 864000; // 10 Days
	
	/**
	 * Constructor
	 *
	 * @param attr the attributes
	 * @throws UnknownBuiltinException 
	 */
	protected SuspendJob(Attributes<String> attr) throws UnknownBuiltinException {
		super();
		while (attr.size() > 0) {
			final AttrType type = attrTypes.get(attr.elementAt(0).getName());
			// Names match case-sensitively. The first unknown name ends parsing and stays in attr
			// for the following builtin.
			if (type == null) {
				// no other attribute
				return;
			}
			switch (type) {
			case SUSPEND_JOB:
				this.ids = attr.elementAt(0).get();
				break;
			case ACTIVATE_ATTR:
				this.activateAttr = attr.elementAt(0).get();
				break;
			case TIME_UNTIL:
				// A TIME_UNTIL value that TextCfg rejects is reported as UnknownBuiltinException
				// with the same message.
				try {
					this.time = TextCfg.getTime(attr.elementAt(0).get());
				} catch (final CfgException e) {
					throw new UnknownBuiltinException(e.getMessage());
				}
				break;
			default:
				throw new UnknownAttributeException("SUSPEND_JOB", attr.elementAt(0).getName());
			}
			attr.remove(0);
		}
	}

	/**
	 * exec the builtin
	 */
	@Override
	public boolean exec(CtrlBuiltin handler) throws Exception {
		return handler.suspendJob(this.ids, this.activateAttr, this.time);
	}

	/**
	 * resemble the builtin
	 */
	@Override
	public String getRealFc() {
		final StringBuilder ret = new StringBuilder();
		ret.append("(SUSPEND_JOB=");
		ret.append(this.ids);
		if ((this.activateAttr != null) && (this.activateAttr.length() > 0)) {
			ret.append(") (ACTIVATE_JOB=");
			ret.append(this.activateAttr);
		}
		if (this.time > 0) {
			ret.append(") (TIME_UNTIL=");
			// time is in seconds, shown as days:hours:minutes:seconds; 90061 gives "01:01:01:01"
			// and the default 864000 gives "10:00:00:00".
			ret.append(String.format("%02d:%02d:%02d:%02d", this.time/86400, (this.time%86400)/3600, (this.time%3600)/60, this.time%60));
		}
		ret.append(')');
		return ret.toString();
	}
}
