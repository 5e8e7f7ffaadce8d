/*
 * Wraps JOB_CHANGE_SEQU: the constructor takes the first attribute's value as the job id string
 * and consumes it, and exec hands that string unchanged to the handler's jobChangeSequ.
 */
package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;

/**
 * class to perform JOB_CHANGE_SEQU
 */
class JobChangeSequ extends Builtin {
	/** the string with job ids */
	private String ids = null;

	/**
	 * Constructor
	 *
	 * @param attr
	 */
	protected JobChangeSequ(Attributes<String> attr) {
		super();
		// With no attributes left, ids stays null; exec passes the null on, and getRealFc prints
		// it as "null".
		if (attr.size() > 0) {
			this.ids = attr.elementAt(0).get();
			attr.remove(0);
		}
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#exec(CtrlBuiltin)
	 */
	@Override
	public boolean exec(final CtrlBuiltin handler) throws CfgException, InterruptedException, LockException, SQLException {
		return handler.jobChangeSequ(this.ids);
	}

	/**
	 * @see de.dalrolia.aim.controller.master.builtin.Builtin#getRealFc()
	 */
	@Override
	public String getRealFc() {
		return "(JOB_CHANGE_SEQU="+this.ids+')';
	}

}
