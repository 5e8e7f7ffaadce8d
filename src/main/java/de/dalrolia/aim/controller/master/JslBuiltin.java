/*
 * Runs a builtin tied to one event and one job-select config entry, and schedules it as an
 * executable. Its id is the event's id, and its priority is always 0, so ordering falls back to
 * id. Its next run time comes from the entry's time window. Parameters and the suspend time are
 * read from the event's variables. After execution, an event connected to a workflow receives a
 * success or abort result.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.lib.EdiComp;
import de.dalrolia.aim.controller.lib.Event;
import de.dalrolia.aim.controller.master.builtin.Builtin;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;
import de.dalrolia.aim.controller.master.cfg.TextCfg;
import de.dalrolia.aim.controller.master.tcontrol.NormalizedTimewindow;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Jsl builtin call
 */
public class JslBuiltin extends CtrlBuiltin implements IExecutable, Comparable<IExecutable> {

	/**
	 * The logging class.
	 */
	private static Log log = LogFactory.getLog("master.JslBuiltin");

	/**
	 * The event to which this builtin belong.
	 */
	private Event event = null;

	/**
	 * The config entry pointing to this Jsl builtin
	 */
	private CfgJSelectEntry jslEntry = null;

	/**
	 * Set by setSlaves and handed back unchanged by getSlaves; null until set.
	 */
	private List<SlaveHandler> slaves = null;

	/**
	 * @see CtrlBuiltin
	 */
	public JslBuiltin(Builtin builtin, Event event, CfgJSelectEntry jslEntry) {
		super(builtin);
		this.event = event;
		this.jslEntry = jslEntry;
	}


	@Override
	public boolean isGrouped() {
		return false;
	}


	@Override
	public boolean suspendJob(String ids, String activateAttr, long time) throws CfgException, InterruptedException {
		// A TIME_UNTIL event variable replaces the given time when it parses; otherwise the error
		// is logged and the caller's time is kept.
		long suspTime = time;
		String timep = event.getVar("TIME_UNTIL");
		if (timep != null) {
			try {
				suspTime = TextCfg.getTime(timep);
			} catch (NumberFormatException e) {
				log.error(e);
			}
		}
		return super.suspendJob(ids, activateAttr, suspTime);
	}


	public void setSlaves(List<SlaveHandler> bicSlaves) {
		slaves = bicSlaves;
	}


	/**
	 * @see de.dalrolia.aim.controller.master.IExecutable#getPrio()
	 */
	@Override
	public int getPrio() {
		return 0;
	}


	@Override
	public long getNextExecTime() {
		// With no window, 0 is returned. With a window but no upcoming slot, it returns
		// Integer.MAX_VALUE seconds in milliseconds, 2147483647000. Otherwise it returns the
		// nearest slot's epoch milliseconds.
		NormalizedTimewindow window = jslEntry.getNormalizedTimewindow();
		if (window == null) {
			return 0; // no window defined
		}
		Date nearest = window.getNearest(new Date(), null);
		if (nearest == null) {
			return Integer.MAX_VALUE * 1000L; // no next window: far future
		} else {
			return nearest.getTime();
		}
	}


	@Override
	public List<SlaveHandler> getSlaves() {
		return slaves;
	}


	@Override
	public int compareTo(IExecutable job) {
		// Equal ids are always equal. Otherwise, higher priority sorts first, then lower id; for
		// example, equal priorities with ids 3 and 7 give -1 for 3.
		if (this.getId() == job.getId()) {
			return 0;
		} else if (this.getPrio() > job.getPrio()) {
			return -1;
		} else if (this.getPrio() < job.getPrio()) {
			return 1;
		} else if (this.getId() < job.getId()) {
			return -1;
		} else if (this.getId() > job.getId()) {
			return 1;
		} else {
			return 0;
		}
	}


	/**
	 * @see de.dalrolia.aim.controller.master.CtrlBuiltin#getEdiComp(java.lang.String)
	 */
	@Override
	protected EdiComp getEdiComp(String param) {
		return null;
	}


	/**
	 * @see de.dalrolia.aim.controller.master.CtrlBuiltin#getCompSlave()
	 */
	@Override
	protected CtrlSlave getCompSlave() {
		return null;
	}


	/**
	 * @see de.dalrolia.aim.controller.master.IExecutable#getId()
	 */
	@Override
	public long getId() {
		return event.getId();
	}


	/**
	 * @see de.dalrolia.aim.controller.master.IExecutable#exec(de.dalrolia.aim.controller.master.CtrlDispAppl, java.sql.Connection)
	 */
	@Override
	public boolean exec(CtrlDispAppl dispatcher, Connection con) throws Exception {
		// A hidden builtin passes false as the last argument.
		boolean ret = super.exec(dispatcher, con, !isHidden());
		// The cast requires the event to be a CtrlEvent. The result code is 0 with a success text
		// when exec returned true, and 1 with an abort text otherwise.
		if (((CtrlEvent) event).isWrfConnected()) {
			if (ret) {
				((CtrlEvent) event).sendWorkflowResult(true, 0, new Attributes("TEXT=\"Job ID: " + this.getId() + " successfully ended\""));
			} else {
				((CtrlEvent) event).sendWorkflowResult(true, 1, new Attributes("TEXT=\"Job ID: " + this.getId() + " aborted\""));
			}
		}
		return ret;
	}


	public Attributes getEvtAttr() {
		return event.getAttr();
	}


	@Override
	public String[] getParam(String paramList, String paramName) throws CfgException {
		// The paramList argument is ignored. The event variable is split on commas, dropping
		// surrounding spaces, so "a , b,c" gives a, b and c; if the variable is absent, null is
		// returned.
		String param = event.getVar(paramName);
		if (param != null) {
			return param.split(" *, *");
		} else {
			return null;
		}
	}


	@Override
	public boolean isHidden() {
		return builtin.isHidden();
	}

}
