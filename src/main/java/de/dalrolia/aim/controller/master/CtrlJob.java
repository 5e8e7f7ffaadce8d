/*
 * Keeps the stored state of one job and moves it forward: its steps, variables, EDI components,
 * suspension data and activation attributes, read from and written to tables such as ctrl_job,
 * ctrl_jobvar and ctrl_activate. getJob rebuilds a job from the database in a fixed order: job
 * row, select entry, event, steps, function bindings (which also set the data source), variables,
 * components. Outside getJob, variables and components load lazily on first use. setResult is the
 * main transition: it records a function-call result, applies returned variables and components,
 * then uses the step's rc reaction and setNextJs to pick the next status and active step, and
 * saves everything through update. Suspension, RUN_JS requests (the runJs field, read by
 * getActiveStep) and job exits change that flow, while static helpers do wildcard matching, SQL
 * criteria building and protocol-directory naming.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.lib.EdiComp;
import de.dalrolia.aim.controller.lib.Event;
import de.dalrolia.aim.controller.lib.JobStep;
import de.dalrolia.aim.controller.lib.ParameterException;
import de.dalrolia.aim.controller.lib.Result;
import de.dalrolia.aim.controller.lib.Value;
import de.dalrolia.aim.controller.lib.Variable;
import de.dalrolia.aim.controller.master.account.FcAccountSums;
import de.dalrolia.aim.controller.master.account.JobAccountSums;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.cfg.CfgFctn;
import de.dalrolia.aim.controller.master.cfg.CfgFctnRcReaction;
import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;
import de.dalrolia.aim.controller.master.cfg.CfgTimeWindowEntry;
import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.aim.controller.master.command.MatchCmdParam;
import de.dalrolia.aim.controller.master.command.MatchCmdValue;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.aim.controller.master.tcontrol.NormalizedTimewindow;
import de.dalrolia.lib.util.ActisFile;
import de.dalrolia.lockDaemon.LockException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;

/**
 * this represents a job and all data from tables ctrl_job, ctrl_event, and ctrl_jobvar
 */
public class CtrlJob extends IJob<Connection> {
	/** the next time the job may be executed */
	private long								activateDate	= 0;
	/**  attributes for the activation event to be remembered */
	private Attributes<String>					activateAttr	= null;
	/** time the last result was processed */
	private long								lastReady		= 0;
	/**
	 * Return code of the last processed result, saved to and reloaded from column lastRc.
	 */
	private int									lastRc			= 0;
	/** number of step to be executed by RUN_JS */
	private int									runJs			= -1;
	/** the rc of the job_exit execution */
	private Integer								errorCodeJobExit = null;
	/** connection to database */
	private DataSource dataSource = null;

	/** prototype for copy */
	public CtrlJob(CtrlJob job) {
		// The base constructor copies the shared job data; initFromJob then copies this class's
		// fields, and the data source is shared with the source job rather than copied.
		super(job);
		initFromJob(job);
	}
	
	/**
	 * Copies this class's state from a snapshot: activation attributes go into a new Attributes
	 * wrapper, every other field is assigned directly, and errorCodeJobExit is not part of the
	 * snapshot.
	 */
	private void initFromJob(CtrlJob job) {
		activateDate = job.activateDate;
		if (job.activateAttr != null) {
			activateAttr = new Attributes<String>(job.activateAttr);
		}
		lastReady    = job.lastReady;
		lastRc       = job.lastRc;
		runJs        = job.runJs;
		dataSource   = job.dataSource;
	}
	
	/** create job from copy */
	public void rollback(CtrlJob jobState){
		// Resets the base state first and then this class's fields, so the job returns to the
		// snapshot taken with the copy constructor; a pending job-exit code keeps its current
		// value.
		super.initFromJob(jobState);
		initFromJob(jobState);
	}
	
	/** create new job */
	public CtrlJob(final long creationDate, final Event parent, final CfgJSelectEntry jslEntry) {
		// Trace logging prints the whole event, while debug logging prints only its id, which
		// keeps debug output short.
		super(creationDate, parent, jslEntry);
		if (log.isTraceEnabled()) {
			log.trace("create job: " + getName() + ", created: " + new Date(creationDate) + ", event: " + parent + "\njslEntry: " + jslEntry);
		} else if (log.isDebugEnabled()) {
			log.debug("create job: " + getName() + ", created: " + new Date(creationDate) + ", event ID: " + parent.getId() + "\njslEntry: " + jslEntry);
		}
		// A new job counts as ready at its creation time, so getRemoveDate and the first step's
		// timing start from that moment.
		lastReady = creationDate;
		// When the parent event carries attributes the job starts with empty variable and
		// component tables, so no database reload happens for it; otherwise both stay null and are
		// read from the database on first access.
		if (parent.getAttr() != null) {
			setEmptyVarTable();
			setEmptyComps();
		}
	}

	/** create new job */
	public CtrlJob(final Event parent, final CfgJSelectEntry jslEntry) {
		// Uses the current wall-clock time in milliseconds as the creation date.
		this(System.currentTimeMillis(), parent, jslEntry);
	}

	/**
	 * The priority is the job's own priority plus the current step's, for example 5 + 2 = 7; with
	 * no current step only the job priority counts. insert and update save only the job's part.
	 */
	@Override
	public int getPrio() {
		CtrlJobStep js = getCurrentStep();
		if (js != null) {
			return super.getPrio() + js.getPrio();
		} else {
			return super.getPrio();
		}
	}

	/**
	 * Delegates to the current step chosen through getActiveStep, so a pending RUN_JS step decides
	 * the grouping.
	 */
	@Override
	public boolean isGrouped() {
		return getCurrentStep().isGrouped();
	}

	/** 
	 * if the step to be executed on return has 
	 * ASSIGN_MODE_M_RETRY_FULL set
	 * @param step the step to be checked
	 * @param dispatcher connection to db if step is shrinked
	 * @return true if the event has markFull set
	 */
	public boolean isJsRetryFull(final int step, final CtrlDispAppl dispatcher) throws SQLException {
		// Step numbers run from 1 to getStepCount; anything outside that range is answered with
		// false without touching the database.
		if (step < 1 || step > getStepCount()) {
			if (log.isDebugEnabled()) {
				log.debug("IF_JS_RETRY_FULL: job " + getId() + "." + step + ": invalid step");
			}
			return false;
		}
		CtrlJobStep js = null;
		js = (CtrlJobStep) getStep(step);
		if (js == null) {
			if (log.isDebugEnabled()) {
				log.debug("IF_JS_RETRY_FULL: job " + getId() + "." + step + ": step is shrinked");
			}
			// A shrunk step is no longer in memory, so its status is read from the database over a
			// read-only connection, which is closed in the finally block even when the query
			// fails.
			Connection con = dispatcher.getConnection();
			int status;
			try {
				con.setReadOnly(true);
				status = CtrlJobStep.getStatus(con, getId(), step);
			} finally {
				con.close();
			}
			if (log.isDebugEnabled()) {
				log.debug("IF_JS_RETRY_FULL: job " + getId() + "." + step + ": " + (status == 32));
			}
			return status == 32;
		} else {
			if (log.isDebugEnabled()) {
				log.debug("IF_JS_RETRY_FULL: job " + getId() + "." + step + ": " + (js.getStatus() == 32));
			}
			return js.getStatus() == 32;
		}
	}
	
	/**
	 * Uses the base class's active step, not this class's override, so a pending RUN_JS step
	 * number does not choose the slaves; steps is 0-based, hence the minus one.
	 */
	@Override
	public List<SlaveHandler> getSlaves() throws CfgException {
		CtrlJobStep js = (CtrlJobStep) steps.get(super.getActiveStep() - 1);
		return js.getSlaves();
	}

	/**
	 * set status ST_TERM in job steps with step no. >= stepNo
	 * @param stepNo  the first step to be terminated
	 */
	public void termJs(final int stepNo, final Connection con) throws SQLException {
		// An unknown step number is only logged as a warning and nothing is terminated.
		CtrlJobStep step = (CtrlJobStep) getStep(stepNo);
		if (step == null) {
			log.warn("job " + getId()+ " step "+ stepNo +" not valid for terminate");
			return;
		}
		step.termJs(con);
	}

	/** 
	 * read variables from db 
	 */
	private void reloadVars() throws SQLException {
		// Opens its own connection from the data source set by setFctn, so it only works after
		// setFctn or the copy constructor has set that field.
		Connection con = dataSource.getConnection();
		try {
			con.setReadOnly(true);
			reloadVarTable(con);
		} finally {
			con.close();
		}
	}

	/**
	 * The event is reloaded and bound to this job again before the variables, so variable
	 * evaluation sees the event attributes and parameters as they are in the database.
	 */
	private void reloadVarTable(final Connection con) throws SQLException {
		((CtrlEvent) getEvt()).reload(con);
		getEvt().setJob(this);
		// Variables come back in their stored num order; each new CtrlJobVar takes the current
		// table size as its index, so indexes follow that order from 0 upward.
		String sql = "select name, value from ctrl_jobvar where jobid = ? order by num";
		DebPrepStmt stmt = new DebPrepStmt(con, sql, dbLog);
		try {
			stmt.setLong(1, getId());
			if (dbLog.isDebugEnabled()) { dbLog.debug("executeQuery: " + stmt); }
			ResultSet rs = stmt.executeQuery();
			try {
				while (rs.next()) {
					// The table is null until the first setInternalVar creates it, so the first
					// row gets index 0.
					CtrlJobVar v = new CtrlJobVar(rs.getString(2), rs.getString(1), getId(), getVarTable() == null ? 0 : getVarTable().size(), true);
					setInternalVar(v.getName(), v);
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		// If the job has no stored variables the table is still created empty, so later callers do
		// not reload it again.
		if (getVarTable() == null) {
			setEmptyVarTable();
		}
	}

	/** 
	 * read components from db 
	 */
	private void reloadComps() throws SQLException {
		// Components come from CtrlEdiComp.getSql with the job id as the only parameter; the
		// connection is read-only and closed in all cases.
		ResultSet rs;
		Connection con = dataSource.getConnection();
		try {
			con.setReadOnly(true);
			String sql = CtrlEdiComp.getSql();
			DebPrepStmt stmt = new DebPrepStmt(con, sql, dbLog);
			try {
				stmt.setLong(1, getId());
				rs = stmt.executeQuery();
				try {
					while (rs.next()) {
						// A row that raises ParameterException is skipped and the other components
						// still load.
						try {
							addComp(new CtrlEdiComp(this, rs));
						} catch (ParameterException e) {
						}
					}
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		} finally {
			con.close();
		}
		if (getAllComps() == null) {
			setEmptyComps();
		}
	}

	/**
	 * -1 means no RUN_JS is pending, and getActiveStep falls back to the stored active step again.
	 */
	public void unsetRunJs() {
		runJs = -1;
	}

	/**
	 * set job to STOPPED and 
	 * stop the current step
	 */
	public void stopJob(final Connection con) throws SQLException {
		// The job is activated first so a suspended job loses its suspension and activation
		// attributes before it is marked stopped (status 6); any pending RUN_JS is then cleared.
		activate(con);
		setStatus(6);
		CtrlJobStep js = getCurrentStep();
		if (js != null) {
			js.stopped(con);
		}
		runJs = -1;
	}

	/**
	 * Activates the job and sets status 4 for exit code 0 and status 2 otherwise. The code is kept
	 * in errorCodeJobExit, where setResult uses it to override the step's return code and
	 * terminate steps. The method always returns true.
	 */
	public boolean jobExit(int exitCode, Connection con) throws SQLException {
		activate(con);
		if (exitCode == 0) {
			setStatus(4);
			log.info("JobExit: Setting status Remove for job: " + getId());
		} else {
			setStatus(2);
			log.info("JobExit: Setting status Error for job: " + getId());
		}
		errorCodeJobExit = exitCode;
		return true;
	}
	
	/**
	 * runJs holds -1 when unset, and any value of 0 or more counts as a pending RUN_JS.
	 */
	public boolean isRunJs() {
		return runJs > -1;
	}

	/**
	 * make the given step the one to be executed next
	 * @param stepNo  the step to be executed next (-1 = the active step)
	 */
	public boolean runJs(final int stepNo, final Connection con) throws SQLException {
		// oldActive is taken before any change, because it is stored in runJs at the end and is
		// then what getActiveStep reports.
		int oldActive = activeStep;
		final int oldStatus = getStatus();
		int stepIdToRun = -1;

		// -1 picks the active step, but a job already in status 4 cannot be restarted that way and
		// the call returns false with nothing changed.
		if (stepNo == -1) {
			if (getStatus() == 4) {
				return false;
			}
			stepIdToRun = activeStep;
		} else {
			stepIdToRun = stepNo;
		}
		
		// The step is made ready before the status checks below, so it stays ready even if the
		// method then returns false for status 5.
		CtrlJobStep step = (CtrlJobStep) getStep(stepIdToRun);
		if (step.getStatus() != 1) {
			step.setReadyToRun(con);
		}
		
		// Rerunning the current step activates the job and sets status 1; choosing another step
		// only moves activeStep and leaves the job status as it is.
		if (stepIdToRun < 0 || stepIdToRun == activeStep) { // the active step
			if (getStatus() == 5) {
				return false;
			}
			activate(con);
			setStatus(1);
		} else {
			activeStep = stepIdToRun;
		}
		
		// The attempt level is set back to 0 unless the job was in status 1, 3, 5 or 6 before the
		// call; for example a job in status 2 starts the step again at level 0.
		switch (oldStatus) {
		case 1:
		case 3:
		case 5:
		case 6:
			// keep current attempt on level / do not reset:
			break;
		default:
			// reset attempt on level 0:
			step.setLevel(0);
			break;
		}
		// The database row is written while runJs still holds its old value, and runJs is set to
		// the previous active step only afterwards.
		update(con);
		runJs = oldActive;
		return true;
	}

	/**
	 * Returns null both when the active step is past the configured step count and when it is past
	 * the steps loaded in memory, so callers must handle a missing step.
	 */
	@Override
	public CtrlJobStep getCurrentStep() {
		if (log.isDebugEnabled()) { log.debug("getCurrentStep start: runJs: " + runJs + ", activeStep: " + activeStep); }
		if (getActiveStep() > getStepCount()) {
			return null;
		} else if (getActiveStep() > steps.size()) {
			return null;
		} else {
			return (CtrlJobStep) steps.get(getActiveStep() - 1);
		}
	}

	/** get last function call of active step */
	@Override
	public CtrlFunctionCall getLastFc() {
		// Returns null when there is no current step, for example after the last step has
		// finished.
		CtrlJobStep js = getCurrentStep();
		if (js == null) {
			return null;
		} else {
			return getCurrentStep().getLastFc();
		}
	}

	/**
	 * An exact, case-sensitive comparison: true only when a remembered attribute with the same
	 * name has exactly the same value; no wildcards are used.
	 */
	public boolean matchActivateAttrOld(Attribute<String> attr) {
		if (activateAttr == null) {
			return false;
		}
		String ja = activateAttr.get(attr.getName());
		if (ja == null) {
			return false;
		}
		if (ja == null && attr.get() == null) {
			return true;
		}
		if (ja == null || attr.get() == null) {
			return false;
		}
		return ja.equals(attr.get());
	}

	/**
	 * Returns true as soon as any remembered activation attribute matches both the name and the
	 * value of toCheck under matchString wildcard rules; a null list, argument or name gives
	 * false.
	 */
	@Override
	public boolean matchActivateAttr(Attribute<String> toCheck) {
		if ((activateAttr == null) || (toCheck == null) || (toCheck.getName() == null)) {
			return false;
		}
		String toCheckName = toCheck.getName();
		String toCheckVal = toCheck.get();
		Collection<Attribute<String>> attrs = activateAttr.values();
		// Example: a remembered attribute FILE=*.xml matches FILE=order.XML, because matchString
		// ignores case and its star takes the text "order".
		for (Attribute<String> attr : attrs) {
			if ((matchString(attr.getName(), toCheckName))
					&& (matchString(attr.get(), toCheckVal))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * like matching as used at wildcards in command lines
	 * @param source will be searched in target, accepts wildcards * and ?
	 * @param target is where source will be searched
	 * @return true if source matches target, false otherwise
	 */
	public static boolean matchString(String source, String target) {
		// Two nulls match and one null never does; otherwise both strings are lowercased, so the
		// match ignores case.
		if (source == null && target == null) {
			return true;
		}
		if (source == null || target == null) {
			return false;
		}
		char sChar, tChar;
		// Trace for "a*c" against "abc": a matches a, the star saves sBack=2 and tBack=1, the
		// mismatch c/b moves the target on while sStar is set, then c matches c and both strings
		// are used up, giving true.
		final String s = source.toLowerCase();
		final String t = target.toLowerCase();
		int cs, ct, ls, lt;
		ls = s.length();
		lt = t.length();
		cs = 0;
		ct = 0;
		boolean sStar = false;
		boolean tStar = false;
		int sBack = -1;
		int tBack = -1;
		// The loop runs while target characters remain and either source characters remain or a
		// star in the source can still be retried after the source was used up.
		while (ct < lt && (cs < ls || (sBack >= 0 && !sStar))) {
			if (cs >= ls) {
				// retry after the last star of source with one more target character
				cs = sBack;
				ct = ++tBack;
				sStar = true;
				continue;
			}
			sChar = s.charAt(cs);
			tChar = t.charAt(ct);
			// check '?'
			if (sChar != '?' && tChar != '?') {
				// check '*'
				if (sChar != '*') {
					// Equal characters end any star run and move on in both strings; a plain
					// mismatch outside a star run backtracks to just after the last source star
					// and tries one more target character, or fails if the source had no star, as
					// with "abc" against "abd".
					if (tChar != '*') {
						if (sChar == tChar) {
							sStar = false;
							tStar = false;
							cs++;
							ct++;
						} else if (!(sStar || tStar)) {
							// With no star seen so far there is nothing to backtrack to, so a
							// single mismatch decides the result.
							if (sBack < 0) {
								return false;
							}
							cs = sBack;
							ct = ++tBack;
							sStar = true;
						} else if (sStar) {
							// While a source star is open it takes in one more target character,
							// and tBack is moved so a later backtrack starts after it.
							ct++;
							tBack = ct;
						} else if (tStar) {
							cs++;
						}
					} else {
						// A star in the target is handled like one in the source: from then on
						// extra source characters are skipped until the characters line up again.
						tStar = true;
						ct++;
					}
				} else {
					// sBack and tBack store where matching continues after this star, which is
					// what backtracking returns to.
					sStar = true;
					cs++;
					sBack = cs;
					tBack = ct;
				}
			} else {
				// A question mark on either side takes exactly one character from both strings.
				cs++;
				ct++;
			}
		}
		// Source text left over only matches when it is a single star, unless a target star is
		// open; for example "ab" against "a" fails because "b" is left.
		if (cs < ls && !tStar) {
			if (!"*".equals(s.substring(cs))) {
				return false;
			}
		}
		// In the same way, leftover target text must be exactly "*" unless a source star is open.
		if (ct < lt && !sStar) {
			if (!"*".equals(t.substring(ct))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Does nothing for a job that is not suspended; otherwise it clears the suspension and the
	 * stored activation attributes, writes the susp flag, and activates the current step as well.
	 */
	@Override
	public void activate(Connection con) throws SQLException {
		if (isSuspended()) {
			setUnsuspended();
			dropActivateAttr(con);
			updateSusp(con);
			CtrlJobStep js = getCurrentStep();
			if (js != null) {
				js.activate(con);
			}
		}
	}

	/**
	 * suspend job and remember all given activation parameters to initiate activation
	 * @param time the suspend time, not positive = forever
	 * @param activateAttr attributes to initiate activation
	 */
	@Override
	public void suspend(final long time, final Attributes<String> activateAttr, final Connection con) throws SQLException {
		// time is in seconds: 30 gives now plus 30000 ms, and 0 or less leaves activateDate at 0,
		// which getActivateDate reports as Long.MAX_VALUE, so no time limit applies.
		if (time > 0) {
			activateDate = System.currentTimeMillis() + time * 1000;
		} else {
			activateDate = 0;
		}
		// Attributes left from an earlier suspension are deleted first, so ctrl_activate only
		// holds the current set.
		if (isSuspended()) {
			dropActivateAttr(con);
		}
		setActivateAttr(activateAttr);
		setSuspended();
		// Attribute rows are written only when activation attributes were given; the susp_time
		// column is written by update, not by this method.
		if (activateAttr != null) {
			saveActivateAttr(con);
		}
		updateSusp(con);
		getCurrentStep().suspended(con);
	}

	/**
	 * Sets the in-memory attributes only; rows in ctrl_activate are written by saveActivateAttr
	 * during suspend.
	 */
	public void setActivateAttr(Attributes<String> activateAttr) {
		this.activateAttr = activateAttr;
	}

	/**
	 * Writes only the susp flag, 1 or 0; if the number of changed rows is not exactly one, the
	 * error is logged and an SQLException is thrown.
	 */
	public void updateSusp(final Connection con) throws SQLException {
		String sql = "update ctrl_job set susp=? where id=?";
		DebPrepStmt update = null;
		update = new DebPrepStmt(con, sql, dbLog);
		try {
			update.setInt(1, isSuspended() ? 1 : 0);
			update.setLong(2, getId());
			if (dbLog.isDebugEnabled()) { dbLog.debug("executeUpdate: " + update); }
			if (update.executeUpdate() != 1) {
				dbLog.error("Job " + getId() + " not found to update.");
				throw new SQLException("Job " + getId() + " not found to update");
			}
		} finally {
			update.close();
		}
	}

	/**
	 * An activation time of 0 or less means no time limit, shown as Long.MAX_VALUE so any
	 * comparison with the current time keeps the job waiting.
	 */
	@Override
	public long getActivateDate() {
		if (activateDate <= 0) {
			return Long.MAX_VALUE;
		} else {
			return activateDate;
		}
	}

	/**
	 * replace $()-expressions in command
	 *
	 * first with constants, variables, event attributes, event parameters and job select parameters,
	 * then the result with variables, event attributes, event parameters and constants
	 */
	@Override
	public String evalPar(final String cmd, boolean quoteEmpty, boolean evalComps) throws CfgException, SQLException {
		//make sure variable table is loaded
		if (getVarTable() == null) {
			// The variable table may still be null for a job loaded from the database, so it is
			// read first; reloadVars needs the data source from setFctn.
			reloadVars();
		}

		CtrlJob job4comps;

		// job4comps is passed to CtrlVar.eval only when evalComps is true, and null otherwise.
		if (evalComps) {
			job4comps = this;
		} else {
			job4comps = null;
		}

		// The select entry's parameters first have references to each other resolved by
		// replaceValues, and then act as the last lookup map of the first evaluation.
		Attributes<String> jslPars = jslEntry.getPar();

		List<Attribute<String>> pars = jslPars.get();

		replaceValues(pars);
		
		// The first evaluation gets the job constants, variables, event attributes, event
		// parameters and select parameters, in that order, with Ediboss.isKeepEmptyVars as its
		// flag.
		String jslCmd = CtrlVar.eval(cmd, false, Ediboss.isKeepEmptyVars(), job4comps, 0,
				new Map[] { getConst(), getVarTable(), getEvt().getAttr(), getEvt().getParams(), jslPars });

		// The second evaluation works on the first one's output with the maps reordered and the
		// constants last; whether unknown references stay is controlled by
		// Ediboss.isKeepUnknownVars, and quoteEmpty is passed through.
		String evtConstCmd = CtrlVar.eval(jslCmd, !Ediboss.isKeepUnknownVars(), quoteEmpty, job4comps, new Map[] { getVarTable(), getEvt().getAttr(), getEvt().getParams(), getConst() });

		return evtConstCmd;

	}
	
	/**
	 * Resolves $(name) references between the parameters themselves. Example: A="x" and B="$(A)/y"
	 * becomes B="x/y". Resolved values are stored in hashParVal, so later references see them too.
	 */
	private void replaceValues(List<Attribute<String>> pars) {
		HashMap<String, String> hashParVal = new HashMap<String, String>();
		Attribute<String> parameter;
		String name;
		String value;
		int noOfReplacements;
		boolean replaceNeeded = false;
		int startParamName;
		int endParamName;
		
		// The first pass maps each name to its value and checks for "$(" in any value; without
		// one, the second pass is skipped.
		for (int i = 0; i < pars.size(); i++) {
			parameter = pars.get(i);
			name = parameter.getName();
			value = parameter.get();
			hashParVal.put(name, value);
			if (value != null && value.contains("$(")) {
				replaceNeeded = true;
			}
		}
		
		// Each parameter is rewritten on its own; paramValueCopy is the scan cursor and
		// paramValueOriginal keeps the full resolved value.
		if (replaceNeeded) {
			for (int i = 0; i < pars.size(); i++) {
				parameter = pars.get(i);
				String origName = parameter.getName();
				name = origName;
				String paramValueOriginal = parameter.get();
				String paramValueCopy = paramValueOriginal;
				noOfReplacements = 0;
				// References are resolved one at a time until none is left, and chains also
				// resolve: C="$(D)", D="$(E)", E="e" gives C="e" after two rounds.
				while (isReplaceNeeded(paramValueCopy)){
					noOfReplacements++;
					// After 100 substitutions on one parameter the loop stops with an error, so
					// references that go round in a circle cannot loop without end.
					if (noOfReplacements > 100) {
						log.error("The evaluation of the parameter " + origName + " generated an infinite loop. ");
						break;
					}
					// Only the first "$(" and the ")" after it are handled per round;
					// isReplaceNeeded has already checked that this pair exists.
					startParamName = paramValueCopy.indexOf("$(");
					endParamName = paramValueCopy.indexOf(")", startParamName);
					String replacePar = paramValueCopy.substring(startParamName + 2, endParamName);
					// Names that are not parameters are left in place; the else branch cuts the
					// cursor after that reference so the scan goes on with the rest.
					if (hashParVal.containsKey(replacePar)) {
						value = hashParVal.get(replacePar);
						// A value that contains a reference to its own name is rejected at once,
						// because replacing it would bring the same reference back every time.
						if (value.contains("$(" + replacePar + ")")) {
							log.error("The evaluation of the parameter " + origName + " is " + value + " and contains " + replacePar + ". " + "Please change de configuration in order not "
									+ "to generate an infinite loop. ");
							break;
						}
						// Every occurrence of the reference is replaced in both the cursor and the
						// full value, and the parameter object is then updated and put back at
						// index i.
						paramValueCopy = paramValueCopy.replace("$(" + replacePar + ")", value);
						paramValueOriginal = paramValueOriginal.replace("$(" + replacePar + ")", value);
						parameter.updateValue(paramValueOriginal.replace("$(" + replacePar + ")", value));
						pars.set(i, parameter);

						// The resolved value is stored under the parameter's own name, so later
						// parameters that reference it get the resolved text.
						hashParVal.put(name, paramValueOriginal);

						if (log.isDebugEnabled()) {
							log.debug("The value of parameter " + name + " has been replaced with " + value + ".");
						}
					}
					else {
						// If the cursor ends at the closing parenthesis, the remaining text is
						// empty and the next isReplaceNeeded check ends the loop.
						if ((endParamName + 1) <= paramValueCopy.length()) {
							paramValueCopy = paramValueCopy.substring(endParamName + 1);
						}
						else {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Needs a "$(" followed later by ")"; for example "$(A" or a null value gives false.
	 */
	private boolean isReplaceNeeded(String paramValue){
		if (paramValue != null) {
			int startParamName = paramValue.indexOf("$(");
			int endParamName = paramValue.indexOf(")", startParamName);
			return (paramValue!= null && paramValue.contains("$(") && ((startParamName + 2) <= endParamName));
		} else {
			return false;
		}
	}

	/** all columns of table ctrl_job */
	public static String getSql() {
		// Columns 1 to 12 are in the order the ResultSet constructor reads them; creationDate and
		// susp_time are in seconds, lastReady in milliseconds.
		return "select id, step, status, susp, prio, seq, creationDate, compslave, susp_time, lastReady, lastRc, jslid "
		     + "from ctrl_job "
			 + "order by id";
	}

	/** column creation date must be startDate /1000 */
	public CtrlJob(final Event parent, final ResultSet rs, final CfgJSelectEntry jslEntry, final CtrlDispAppl dispatcher) throws SQLException {
		// Column 7 holds seconds, so it is multiplied by 1000; for example 1000 stored gives
		// 1000000 ms.
		this(rs.getLong(7) * 1000, parent, jslEntry);
		activeStep = rs.getInt(2);
		setStatus(rs.getInt(3));
		// Column 4 (susp) is 0 for not suspended and any other value for suspended.
		if (rs.getInt(4) == 0) {
			setUnsuspended();
		} else {
			setSuspended();
		}
		setPrio(rs.getInt(5));
		setSeq(rs.getInt(6) != 0);
		// An empty or null compslave column means no component slave; otherwise the slave is
		// looked up by name through the dispatcher.
		String slaveName = rs.getString(8);
		if (slaveName != null && slaveName.length() > 0) {
			setCompSlave(dispatcher.getSlave(slaveName));
		}
		// susp_time is stored in seconds, and update writes activateDate / 1000, so the
		// milliseconds below a second are lost on a round trip.
		activateDate = rs.getLong(9) * 1000;
		lastReady = rs.getLong(10);
		lastRc = rs.getInt(11);
	}

	/**
	 * The two parameters are the job id and 1; the selected steps are added in the order the query
	 * returns them.
	 */
	private void reloadSteps(final Connection con) throws SQLException {
		DebPrepStmt stmt = null;
		ResultSet rsjs = null;
		stmt = new DebPrepStmt(con, CtrlJobStep.getSql(false), dbLog);
		try {
			stmt.setLong(1, getId());
			// Each step also gets its latest function call from the database; retry and level come
			// back through the Value holders, which start at -1.
			stmt.setLong(2, 1);
			if (dbLog.isDebugEnabled()) { dbLog.debug("executeQuery: " + stmt); }
			rsjs = stmt.executeQuery();
			while (rsjs.next()) {
				CtrlJobStep js = new CtrlJobStep(this, rsjs, ((CfgJSelectEntry) jslEntry).getJobEntry());
				if(log.isDebugEnabled())
					log.debug("new step created: job id: "+getId()+", js: "+js);
				try {
					// A step that cannot be added is logged, and the loop still restores its last
					// call and moves on to the next row.
					addStep(js);
				}	catch (Exception e) {
					log.error("addStep", e);
				}
				// getLastInstance fills these holders; if it leaves them untouched, the step gets
				// retry and level -1.
				Value<Integer> stepRetry = new Value<Integer>(-1);
				Value<Integer> stepLevel = new Value<Integer>(-1);
				js.setLastFC(CtrlFunctionCall.getLastInstance(con, getId(), js.getStepNo(), stepRetry, stepLevel));
				js.setRetry(stepRetry.get());
				js.setLevel(stepLevel.get());
			}
		} finally {
			if (rsjs != null) {
				rsjs.close();
			}
			stmt.close();
		}
		// The current step's next run time is worked out from lastReady, the time the last result
		// was processed, after all steps are loaded.
		CtrlJobStep js = getCurrentStep();
		if (js != null) {
			if (log.isDebugEnabled()) { log.debug("Set next exec time for step : "+js.getJobId()+"."+js.getStepNo()+", base time: "+new Date(lastReady)); }
			js.setNextExecTime(lastReady);
		}
	}

	/** read everything.. */
	public static CtrlJob getJob(final long jobid, final CtrlDispAppl dispatcher) throws SQLException, ParameterException {
		// Opens one read-only connection for the job row, event and steps, and closes it in
		// finally; the variables and components are then read over separate connections from the
		// data source.
		DataSource dataSource = dispatcher.getDataSource();
		if (log.isDebugEnabled()) { log.debug("getJob start: ID: " + jobid); }
		final String sql = "select id, step, status, susp, prio, seq, creationDate, compslave, susp_time, lastReady, lastRc, jslid "
				         + "from ctrl_job " + "where id = ?";
		DebPrepStmt stmt = null;
		ResultSet rs = null;
		CtrlJob job = null;
		CtrlEvent event = null;
		Connection con = dataSource.getConnection();
		try {
			con.setReadOnly(true);
			stmt = new DebPrepStmt(con, sql, dbLog);
			stmt.setLong(1, jobid);
			if (dbLog.isDebugEnabled()) { dbLog.debug("executeQuery: " + stmt); }
			rs = stmt.executeQuery();
			// A missing job is logged and reported as an SQLException, so the caller never gets a
			// null job.
			if (!rs.next()) {
				dbLog.error("Job " + jobid + " not found in db");
				throw new SQLException("Job " + jobid + " not found in db");
			}
			if (log.isDebugEnabled()) {
				log.debug("getJob load JSelect data for job ID: " + jobid + ", jslid: " + rs.getInt(12));
			}
			// The select entry is loaded again from column 12 (jslid) with the dispatcher's rc and
			// time-window configuration, because steps and time windows depend on it.
			CfgJSelectEntry oldjsl = CfgJSelectEntry.load(dataSource, rs.getInt(12),
					dispatcher.getCfgRc(), dispatcher.getCfgTimeWindow());
			// Column 1 is the job id, and the event is looked up by that id.
			event = CtrlEvent.getEvent(con, rs.getLong(1));
			job = new CtrlJob(event, rs, oldjsl, dispatcher);
			// Steps are loaded before setFctn, because setFctn binds functions to the steps it
			// finds in the list.
			job.reloadSteps(con);
			event.setJob(job);
			// setFctn sets the data source in its first statement, so reloadVars and reloadComps
			// below work even when binding the functions throws CfgException, which is ignored
			// here.
			try {
				job.setFctn(dispatcher.getCfg(), dispatcher.getDataSource());
			} catch (CfgException e) {
			}
			// Variables and components are loaded at once here, so the returned job does not need
			// lazy reloads later.
			job.reloadVars();
			job.reloadComps();
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			con.close();
		}
		return job;
	}

	/**
	 * Loads the variable table on first use; the returned count also serves as the index of the
	 * next new variable.
	 */
	public int varCount() throws SQLException {
		if (getVarTable() == null) {
			reloadVars();
		}
		return getVarTable().size();
	}

	/**
	 * Loads the table first if needed; the keys come from the Hashtable the table returns.
	 */
	public Enumeration<String> getVarKeys() throws SQLException {
		if (getVarTable() == null) {
			reloadVars();
		}
		return getVarTable().keys();
	}

	/**
	 * Loads the table before writing, so a new variable cannot replace a table that has not been
	 * read yet.
	 */
	private void setVar(final CtrlJobVar var) throws SQLException {
		if (getVarTable() == null) {
			reloadVars();
		}
		super.setInternalVar(var.getName(), var);
	}

	/**
	 * Creates the variable with the current variable count as its index, plus the given saved
	 * flag.
	 */
	private void setVar(final String name, final String value, final boolean saved) throws SQLException {
		setVar(new CtrlJobVar(value, name, getId(), varCount(), saved));
	}

	/**
	 * EDIOBJ.REFNO is not stored as a job variable; it updates the event's reference number in the
	 * database.
	 */
	public void setVar(final Connection con, final String name, final String value) throws SQLException {
		if (name.equals("EDIOBJ.REFNO")) {
			((CtrlEvent) getEvt()).updateRefNo(con, value);
		} else {
			setVar(new CtrlJobVar(value, name, getId(), varCount()));
		}
	}

	/** bind the appropriate function calls to the job steps */
	public void setFctn(final CfgFctn cfgFctn, final DataSource dataSource) throws CfgException {
		// Stores the data source before binding functions, so lazy reloads work even if a step
		// throws CfgException partway through.
		this.dataSource = dataSource;
		for (Iterator it = steps.iterator(); it.hasNext(); ) {
			((CtrlJobStep) it.next()).setFctn(cfgFctn);
		}
	}

	/** write to db with steps and all other data */
	@Override
	public void insert(final Connection con) throws SQLException, LockException {
		// Writes the job row first, then steps, variables and components; the susp_time, lastRc
		// columns are left out here and filled later by update.
		if (log.isDebugEnabled()) { log.debug("start: "); }
		String sql = "insert into ctrl_job (id, step, status, susp, prio, seq, creationdate, compslave, lastready, jslid) values (?,?,?,?,?,?,?,?,?,?)";
		DebPrepStmt insert = null;
		insert = new DebPrepStmt(con, sql, dbLog);
		try {
			insert.setLong(1, getId());
			insert.setInt (2, activeStep);
			insert.setInt (3, getStatus());
			insert.setInt (4, isSuspended() ? 1 : 0);
			insert.setInt (5, super.getPrio());
			insert.setInt (6, isSeq() ? 1 : 0);
			// creationDate is kept in milliseconds but stored in seconds, for example 1700000 ms
			// becomes 1700.
			insert.setLong(7, getCreationDate() / 1000);
			// With no component slave an empty string is stored, which the ResultSet constructor
			// reads back as no slave.
			if (getCompSlave() != null) {
				insert.setString(8, getCompSlave().getName());
			} else {
				insert.setString(8, "");
			}
			insert.setLong(9, lastReady);
			if (dbLog.isDebugEnabled()) { dbLog.debug("executeUpdate: " + insert); }
			insert.setLong(10, getJslId());
			insert.executeUpdate();
		} finally {
			insert.close();
		}
		// Steps are written in list order after the job row.
		for (Iterator<JobStep> it = steps.iterator(); it.hasNext();) {
			((CtrlJobStep) it.next()).insert(con);
		}
		// reload is false, so a job whose variable table was never loaded writes no variables.
		writeVars(con, false);
		for (Iterator<?> it = getComps().iterator(); it.hasNext();) {
			((CtrlEdiComp) it.next()).save(con);
		}
		if (log.isDebugEnabled()) { log.debug("end: "); }
	}

	/**
	 * isRunnable above 0 means the step may run again: job status 3 (logged as RETRY) and, unless
	 * assign mode 8192 is set, the assignment that goes with the rc action when its mode bit (2, 4
	 * or 16) is set; 0 or less gives status 2 (logged as ERROR).
	 */
	private void setRetrySkipFail(final int isRunnable, final CfgFctnRcReaction.Action rcr, final Connection con, final CtrlJobStep js) throws CfgException, SQLException {
		if (isRunnable > 0) {
			if (log.isDebugEnabled()) { log.debug("set status RETRY"); }
			setStatus(3);
			// The database time spent on the assignment is added to the worker thread's counter.
			if (!js.assignModesContains(8192)) {
				long start = System.currentTimeMillis();
				switch (rcr) {
				case RETRY:
					if (js.assignModesContains(2)) {
						js.execAssign(con);
					}
					break;
				case SKIP:
					if (js.assignModesContains(4)) {
						js.execAssign(con);
					}
					break;
				case FAIL:
					if (js.assignModesContains(16)) {
						js.execAssign(con);
					}
					break;
				default:
					break;
				}
				WorkerThread.addDbTime(System.currentTimeMillis() - start);
			}
			// A value above 1 also raises the step's retry level by one; a value of exactly 1
			// retries on the same level.
			if (isRunnable > 1) {
				js.setLevel();		// increment level
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("set status ERROR");
			}
			// On the error path retryFull runs before the assignment, and the assignment runs only
			// when the step has assign mode 23 and not mode 8192.
			setStatus(2);
			long start = System.currentTimeMillis();
			js.retryFull(con);
			if (!js.assignModesContains(8192)) {
				switch (rcr) {
				case RETRY:
				case SKIP:
				case FAIL:
					if (js.assignModesContains(23)) {
						js.execAssign(con);
					}
					break;
				default:
					break;
				}
			}
			WorkerThread.addDbTime(System.currentTimeMillis() - start);
		}
	}

	/**
	 * process result and save function call
	 *
	 * this changes state, active step, ...
	 *
	 * @param res result from FRA
	 * @param con connection to db
	 * @param resultSlave slave executing the function call
	 * @param dispatcher this
	 * @return true when the following JS can be immediately executed, false otherwise
	 */
	public boolean setResult(
			final Result res, final Connection con, final CtrlSlave resultSlave, final CtrlDispAppl dispatcher)
			throws SQLException, InterruptedException, CfgException, LockException {
		// isOk stays false unless a branch below decides that the next step may run at once.
		boolean isOk = false;
		if (log.isTraceEnabled()) {  log.trace("start: job: " + this + ", result: " + res + ", slave: " + resultSlave); }
		else
			if (log.isDebugEnabled()) {  log.debug("start: jobId: " + getId() + ", rc: " + res.getRc() + ", instance: " + res.getInstanceName() + ", slave: " + resultSlave.getName()); }
		// steps is 0-based and result step numbers start at 1, so result step 3 uses index 2.
		CtrlJobStep js = (CtrlJobStep) steps.get(res.getStepNo() - 1);
		if (js == null) {
			throw new SQLException("Step not found Job ID: " + getId() + ", step: " + res.getStepNo());
		}
		long start = System.currentTimeMillis();
		/**
		 * reload the variable table from the database if it is missing or empty;
		 * with environment variable "reloadVartableAlways" set to true an empty table is always reloaded
		 */
		if (getVarTable() == null || getVarTable().size() == 0 && !js.assignModesContains(8192)) {
			reloadVarTable(con);
		}
		if (System.getenv("reloadVartableAlways") != null && (System.getenv("reloadVartableAlways").equalsIgnoreCase("true"))) {
			if (getVarTable() == null || getVarTable().size() == 0) {
				reloadVarTable(con);
			}
		}

		// The step is marked inactive and the executing slave is recorded before the result is
		// applied, whatever the outcome.
		js.setActive(con, false);				// reset active
		js.setSlaveExecution(resultSlave.getName());
		WorkerThread.addDbTime(System.currentTimeMillis() - start);
		CtrlFunctionCall fc = js.getLastFc();
		if (log.isTraceEnabled()) {  log.trace("step: " + js); log.trace("function call: " + fc); }
		else
			if (log.isDebugEnabled()) {  log.debug("id: " + getId() + "." + js.getStepNo() + "." + js.getRetry()); }
		long now = System.currentTimeMillis();
		// The ready time is also kept as lastReady, which getRemoveDate and the next step's timing
		// start from.
		fc.setReadyDate(now);
		lastReady = now;
		// After a JOB_EXIT the exit code replaces the reported return code, so the saved function
		// call and lastRc both show the exit code.
		if(errorCodeJobExit != null){
			res.setRc(errorCodeJobExit);
		}
		fc.setRc(res.getRc());
		lastRc = res.getRc();
		fc.setRcType(res.getRcType());
		start = System.currentTimeMillis();
		// The function call result is saved before the variables are written, and both count
		// toward the worker's database time.
		fc.saveResult(con, dispatcher);
		setAllVars(con, res.getVars());
		WorkerThread.addDbTime(System.currentTimeMillis() - start);
		if (log.isDebugEnabled()) {  log.debug("New job variables set: " + res.getVars()); }
		// If a component cannot be taken over, the job is stopped (status 6) and logged; the rc
		// reaction below is then skipped because of that status.
		try {
			setAllComps(res.getComps(), con);
		} catch (ParameterException pex){
			stopJob(con);
			Logbook.getLogbook().stopJob(this);
		}
		if (log.isDebugEnabled()) {  log.debug("New/changed EDI object components set: " + res.getComps()); }
		// The component slave changes only when this result brought components, so a result
		// without them keeps the earlier slave.
		if (res.getComps() != null && res.getComps().size() > 0) {
			setCompSlave(resultSlave);
			if (log.isDebugEnabled()) {  log.debug("Component slave set: " + resultSlave); }
		}

		// The step's rc reaction decides the branch below unless a job exit overrides it.
		CfgFctnRcReaction rcr = js.getLastRc();

		//--- JOB_EXIT was executed -> terminate rest and set job status
		if (errorCodeJobExit != null && errorCodeJobExit.intValue() != 0){
			setStatus(2);
			rcr = CfgFctnRcReaction.RcFail;
			for (int i = res.getStepNo(); i < steps.size(); i++) {
				CtrlJobStep s = (CtrlJobStep) steps.get(i);
				s.termJs(con);
			}
			log.info("JOB_EXIT was executed for jobId: " + js.getJobId() + " with rc: " + js.getLastFc().getRc() + ". Terminate all steps except current step.");
		}
		// Exit code 0 sets status 4 and starts terminating at index getStepNo - 1, so the current
		// step is included; for step 2 of 4 that is steps 2, 3 and 4.
		if (errorCodeJobExit != null && errorCodeJobExit.intValue() == 0){
			setStatus(4);
			rcr = CfgFctnRcReaction.RcReturn;
			for (int i = res.getStepNo() - 1; i < steps.size(); i++) {
				CtrlJobStep s = (CtrlJobStep) steps.get(i);
				s.termJs(con);
			}
			log.info("JOB_EXIT was executed for jobId: " + js.getJobId() + " with rc: " + js.getLastFc().getRc() + ". Terminate all following steps.");
		}
		//--- job was stopped or removed by FC_JOB_EXIT -> no further execution at all
		if ((getStatus() != 6 && getStatus() != 4)) {
			//--- job has not been stopped by FC_JOB_STOP -> search new active step
			if (log.isDebugEnabled()) {
				log.debug("rc reaction is " + rcr.getAction());
			}
			// Reached only when the status is neither 6 nor 4, so a job exit with code 0 or a stop
			// from the component handling skips all reaction handling.
			switch (rcr.getAction()) {
				case RETRY:
				case SKIP:
					try {
						// A step that already has status 16 gets no retry handling; setNextJs
						// picks the next runnable step and the result counts as ok.
						if (js.getStatus() == 16) {
							setNextJs();	// next (and last) step
							isOk = true;
							break;
						}
						// isRunnable(false) decides between retry and error; a
						// NextJobStepException from this call or the assignment sends control to
						// the catch below.
						setRetrySkipFail(js.isRunnable(false), rcr.getAction(), con, js);
					}	catch (NextJobStepException e) {
						// If a RUN_JS request points at a different step, the job stays on that
						// request and does not move on.
						if (isRunJs() && activeStep != js.getStepNo()) {
							break;
						}
						// The finished step is marked retry-full before the job moves on, and the
						// new active step's time starts from this call's ready time.
						js.retryFull(con);
						if (setNextJs()) {
							CtrlJobStep step = (CtrlJobStep) getStep(activeStep);
							step.setNextExecTime(fc.getReadyDate());
						}
						isOk = true;
					}
					break;
				case FAIL:
					try {
						// After a job exit the step gets status 2048, and runnability is forced to
						// -1 below, so it always takes the error path.
						if (errorCodeJobExit != null){
							js.setStatus(2048);
						}
						if (js.getStatus() == 16) {
							setNextJs();	// next (and last) step
							isOk = true;
							break;
						}
						//--- JOB_EXIT was executed when current or later step -> ignore possible runnable job steps
						if (errorCodeJobExit != null){
							setRetrySkipFail(-1, rcr.getAction(), con, js);
						} else {
							setRetrySkipFail(js.isRunnable(true), rcr.getAction(), con, js);
						}
					} catch (NextJobStepException e) {
						if (isRunJs() && activeStep != js.getStepNo()) {
							break;
						}
						js.retryFull(con);
						if (setNextJs()) {
							CtrlJobStep step = (CtrlJobStep) getStep(activeStep);
							step.setNextExecTime(fc.getReadyDate());
						}
						isOk = true;
					}
					break;

				case RETURN:
					// A return reaction always reports ok, even when no next step is found and
					// setNextJs sets status 4.
					isOk = true;
					if (log.isDebugEnabled()) {
						log.debug("rc reaction is RcReturn");
					}
					start = System.currentTimeMillis();
					// The assignment runs unless assign mode 8192 is set, and the step is then
					// terminated, before the next step is chosen.
					if (!js.assignModesContains(8192)) {
						js.execAssign(con);
					}
					js.termJs(con);
					WorkerThread.addDbTime(System.currentTimeMillis() - start);
					// A pending RUN_JS for another step keeps that step chosen; setNextJs would
					// move activeStep.
					if (isRunJs() && activeStep != js.getStepNo()) {
						break;
					}
					if (setNextJs()) {
						if (log.isDebugEnabled()) {  log.debug("set next exec time for step: "+js.getJobId()+"."+js.getStepNo()+", base time getReadyDate: "+new Date(fc.getReadyDate())); }
						CtrlJobStep step = (CtrlJobStep) getStep(activeStep);
						step.setNextExecTime(fc.getReadyDate());
						if (log.isDebugEnabled()) {  log.debug("next exec time set: "+new Date(step.getNextExecTime())); }
					}
					break;
				case STOP_JOB:
					if (log.isDebugEnabled()) {  log.debug("set status STOPPED"); }
					// Stopping sets status 6 here, and the step itself is marked stopped.
					setStatus(6);
					js.stopped(con);
					break;
				case SUSPEND_JOB:
					// The assignment runs only with assign mode 1024 and without 8192; the job
					// keeps status 1 but is marked suspended.
					if (!js.assignModesContains(8192) && js.assignModesContains(1024)) {
						js.execAssign(con);
					}
					if (log.isDebugEnabled()) {  log.debug("set status OK"); }
					setStatus(1);
					js.suspended(con);
					setSuspended();
					break;
				case EXCEPTION:
					if (log.isDebugEnabled()) {  log.debug("set status RETRY"); }
					// An exception reaction sets status 3 and runs the assignment only for assign
					// mode 1 without 8192.
					setStatus(3);
					if (!js.assignModesContains(8192) && js.assignModesContains(1)) {
						js.execAssign(con);
					}
					break;
				default:
					// An unknown reaction is logged and treated as an error with status 2, using
					// the same assignment check as setRetrySkipFail's error path.
					log.error("unknown rc reaction " + rcr);
					if (log.isDebugEnabled()) {  log.debug("rc reaction is something else -> set status ERROR"); }
					setStatus(2);
					if (!js.assignModesContains(8192) && js.assignModesContains(23)) {
						js.execAssign(con);
					}
			}
		}

		// update always runs, so status, step, variables and components are saved whichever branch
		// was taken.
		start = System.currentTimeMillis();
		update(con);
		WorkerThread.addDbTime(System.currentTimeMillis() - start);
		if (log.isDebugEnabled()) {  log.debug("end: "+isOk); }
		return isOk;
	}

	/**
	 * Every returned variable goes through setVar, so EDIOBJ.REFNO updates the event and the other
	 * names become job variables.
	 */
	private void setAllVars(final Connection con, Hashtable<String, Value<String>> vars) throws SQLException {
		if (vars == null) {
			return;
		}
		for (Enumeration<String> en = vars.keys(); en.hasMoreElements();) {
			String k = en.nextElement();
			setVar(con, k, vars.get(k).get());
		}
	}

	/** set first retry JS, or error if none available or status != STATUS_OK */
	protected boolean setNextJs() throws CfgException {
		// Searches from step 1 upward and leaves activeStep on the first step that is not
		// finished; steps with bit 0x10 in their status count as finished and are skipped.
		if (log.isDebugEnabled()) { log.debug("start: ID: " + getId()); }
		// activeStep is raised before use, so it holds 1-based step numbers; if every step is
		// skipped it ends at steps.size().
		for (activeStep = 0; activeStep < steps.size(); ) {
			activeStep++;
			if (log.isDebugEnabled()) { log.debug("nextjs: " + activeStep + " runjs: " + runJs); }
			CtrlJobStep step = (CtrlJobStep) getStep(activeStep);
			if ((step.getStatus() & 0x10) == 16) {
				continue;
			}
			CfgFctnRcReaction rc = step.getLastRc();
			// A step with no return code yet has not run, so it becomes active and the job gets
			// status 1.
			if (rc == null) {
				setStatus(1);
				if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " end: true"); }
				return true;
			}
			try {
				switch (rc.getAction()) {
				case RETRY:
					if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " rc is RcRetry"); }
					// A retry step that may still run gives status 3 and true; otherwise the job
					// stops here with status 2.
					if (step.isRunnable(false) > 0) {
						if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " set status RETRY"); }
						setStatus(3);
						if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " end: true"); }
						return true;
					}
					if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " set status ERROR"); }
					setStatus(2);
					if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " end: false"); }
					return false;
				case SKIP:
					if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " rc is RcSkip"); }
					// A skipped step that may still run gives status 1; otherwise the search goes
					// on to the next step.
					if (step.isRunnable(false) > 0) {
						if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " set status  OK"); }
						setStatus(1);
						if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " end: true"); }
						return true;
					}
					if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " remove active step"); }
					break;
				case FAIL:
					if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " rc is RcFail. Set status ERROR"); }
					// Fail uses isRunnable(true) and otherwise behaves like retry: status 3 when
					// runnable, else status 2.
					if (step.isRunnable(true) > 0) {
						if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " set status RETRY"); }
						setStatus(3);
						if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " end: true"); }
						return true;
					}
					if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " set status ERROR"); }
					setStatus(2);
					if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " end: false"); }
					return false;
				case RETURN:
					// Steps that returned, or that ended in suspension, are passed over and the
					// search goes on.
					if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " rc is RcReturn"); }
					break;
				case STOP_JOB:
					if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " rc is RcStopJob, set status STOPPED"); }
					setStatus(6);
					if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " end: false"); }
					return false;
				case SUSPEND_JOB:
					if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " rc is RcSuspendJob, remove active stop"); }
					break;
				case EXCEPTION:
					// An exception step that may still run gives status 1; otherwise the search
					// ends with status 2.
					if (step.isRunnable(false) > 0) {
						if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " set status OK"); }
						setStatus(1);
						if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " end: true"); }
						return true;
					} else {
						setStatus(2);
						if (log.isDebugEnabled()) {
							log.debug("Id: " + getId() + " set status ERROR");
							log.debug("Id: " + getId() + " end: false");
						}
						return false;
					}
				default:
					// An action not listed here is a configuration error and ends the search with
					// CfgException.
					throw new CfgException("unknown rc");
				}
			} catch (NextJobStepException e) {
				// A step that signals it cannot be used is skipped and the search goes on to the
				// next one.
				continue;
			}
		}
		// With no step left to run the job gets status 4 and the method returns false. Example:
		// steps 1 and 2 finished and step 3 without a return code makes step 3 active and returns
		// true instead.
		if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " set status REMOVE"); }
		setStatus(4);
		if (log.isDebugEnabled()) { log.debug("Id: " + getId() + " end: false"); }
		return false;
	}

	/** delay before removing this job if success */
	public int getRemoveDelay() {
		// The delay is in seconds and comes from the job entry of the select configuration.
		return ((CfgJSelectEntry) getJsl()).getJobEntry().getRemoveDelay();
	}

	/** date when the job can be removed */
	@Override
	public long getRemoveDate() {
		// 1000L makes the multiplication use long arithmetic; a delay of 60 adds 60000 ms to
		// lastReady.
		return lastReady + getRemoveDelay() * 1000L;
	}

	public long getLastReady() {
		return lastReady;
	}

	public int getLastRc() {
		return lastRc;
	}

	/**
	 * get all special variables as VarTable
	 * @return JobConst
	 */
	public Hashtable<String, Value<String>> getConst() {
		// A new JobConst is built on each call, so the constants always reflect the job's current
		// state.
		return new JobConst(this).getTable();
	}

	/**
	 * A pending RUN_JS takes precedence over the stored active step; getActiveStepNo returns the
	 * stored value only.
	 */
	@Override
	public int getActiveStep() {
		if (isRunJs()) {
			return runJs;
		} else {
			return super.getActiveStep();
		}
	}

	@Override
	public long getNextExecTime(){
		// if job on state st_runJs
		if (isRunJs()) {
			// A pending RUN_JS ignores time windows and may run at once.
			log.debug("runJs -> no timewindow");
			return 0L;
		}
		// first get value from active step in job
		long nextTime = 0;
		// Starts from the current step's own time and then moves it later if the time window opens
		// later.
		if(getCurrentStep() != null) nextTime = getCurrentStep().getNextExecTime();
		// then check time window from jsl 
		if(((CfgJSelectEntry)getJsl()).getTimeWindow() != null) {
			// getNearest is called with the current date; its start is used only if it comes after
			// the step's own time.
			NormalizedTimewindow window = ((CfgJSelectEntry)getJsl()).getNormalizedTimewindow();
			if (window != null) {
				Date nearest = window.getNearest(new Date(), null);	// search for begin
				if (nearest == null) {
					// No window start means the job should not run: Integer.MAX_VALUE seconds,
					// given in milliseconds, is returned.
					return Integer.MAX_VALUE * 1000L; // no start of the time window found
				} else {
					// The later of the step time and the window start wins; for example a step due
					// at 1000 ms with a window opening at 5000 ms gives 5000.
					nextTime = Math.max(nextTime, nearest.getTime());
				}
			} else {
				log.debug("no normalized timewindow");
			}
		} else {
			log.debug("no jsl timewindow");
		}
		if (log.isDebugEnabled()) {  log.debug("next exec time: " + new Date(nextTime)); }
		return nextTime;
	}

	/**
	 * shrink the event and the job data
	 */
	@Override
	public void shrink() {
		// Shrinks the event before the job data.
		getEvt().shrink();
		super.shrink();
	}

	/** update status and activeStep and save to db, with variables and components */
	@Override
	public void update(final Connection con) throws SQLException {
		// Exactly one row must change; a missing job raises SQLException before variables or
		// components are written.
		String sql = "update ctrl_job set status=?, step=?, compslave=?, susp_time=?, lastReady=?, lastRc=?, prio=? where id=?";
		DebPrepStmt update = null;
		update = new DebPrepStmt(con, sql, dbLog);
		try {
			update.setInt(1, getStatus());
			update.setInt(2, activeStep);
			if (getCompSlave() != null) {
				update.setString(3, getCompSlave().getName());
			} else {
				update.setString(3, "");
			}
			// activateDate is in milliseconds and saved in seconds, matching the ResultSet
			// constructor that multiplies it by 1000.
			update.setLong(4, activateDate / 1000);
			update.setLong(5, lastReady);
			update.setInt(6, lastRc);
			// Only the job's own priority is stored, without the current step's share added by
			// getPrio.
			update.setInt(7, super.getPrio());
			update.setLong(8, getId());
			if (dbLog.isDebugEnabled()) { dbLog.debug("executeUpdate: " + update); }
			if (update.executeUpdate() != 1) {
				dbLog.error("Job not found to update ID: " + getId());
				throw new SQLException("Job not found to update ID: " + getId());
			}
		} finally {
			update.close();
		}
		// reload is true, so a job whose variables were never loaded reads them from the database
		// and saves them again.
		writeVars(con, true);
		Collection<?> comps = getComps();
		if (comps != null) {
			for (Iterator<?> it = comps.iterator(); it.hasNext();) {
				((CtrlEdiComp) it.next()).save(con);
			}
		}
	}

	/**
	 * With reload false and no table loaded nothing is written; with reload true the table is read
	 * first.
	 */
	private void writeVars(Connection con, boolean reload) throws SQLException {
		if (getVarTable() == null) {
			if (reload) {
				reloadVars();
			} else {
				return;
			}
		}
		Enumeration<Value<String>> e = getVarTable().elements();
		if (e == null) {
			return;
		}
		while (e.hasMoreElements()) {
			// Each variable saves itself; when one fails, the rest are not saved in this call.
			try {
				((Variable) e.nextElement()).save(con);
			} catch (IOException ec){
				// The IOException is wrapped in an SQLException with the original as cause, after
				// the table has been emptied and reloaded from the database.
				SQLException se = new SQLException(ec.getMessage());
				se.initCause(ec);
				log.warn("The variables table of the job "+getId()+" will be emptied and then reloaded (reinit from database).");
				setEmptyVarTable();
				reloadVars();
			    throw se;
			}
		}
	}

	@SuppressWarnings("unused")
	private void insertAllVars(final Connection con, final List<Variable<String, Connection>> listVars) throws SQLException {
		boolean autoCommitBkp = con.getAutoCommit();
		if (listVars != null && listVars.size() > 0) con.setAutoCommit(false);
		for (Variable<String, Connection> var : listVars) {
			try {
				con.createStatement();
			} catch (SQLException e) {
				con.setAutoCommit(autoCommitBkp);
				throw e;
			}
		}
		con.setAutoCommit(autoCommitBkp);
	}

	/**
	 * The component table is read from the database on first use.
	 */
	public Collection<EdiComp> getComps() throws SQLException {
		if (super.getAllComps() == null) {
			reloadComps();
		}
		return super.getAllComps();
	}

	/**
	 * Every reported component is tried before any error is reported, and failures are only
	 * counted and logged; the list must not be null.
	 */
	private void setAllComps(final List<EdiComp> comps, final Connection con) throws SQLException, ParameterException {
		int errorCount = 0;
		for (Iterator<EdiComp> it = comps.iterator(); it.hasNext();) {
			EdiComp oneComp = it.next();
			try {
				// newComp updates a component with the same name or adds a new one, and the
				// reported size is then copied onto it.
				EdiComp yaComp = newComp(oneComp.getName(), oneComp.getFileName());
				yaComp.setSize(oneComp.getSize());
			} catch (ParameterException e) {
				Logbook.getLogbook().error("Job " + getId() + " new comp " + oneComp.getName() + ": " + e);
				errorCount++;
			}
		}
		// A logbook entry listing all job components is written whenever components were reported,
		// even if some failed.
		if (comps.size() > 0) {
			Logbook.getLogbook().object(getCompSlave() == null ? "undefined Slave" : getCompSlave().getHostname(), getId(), getId(), getEvt().getRefNo(), getComps4log());
		}
		// After the logbook entry, one ParameterException reports how many components failed;
		// setResult then stops the job.
		if (errorCount > 0) {
			throw new ParameterException("Failed to add " + errorCount + " components. See previous errors.");
		}
	}

	public EdiComp newComp(String name, String fileName) throws SQLException, ParameterException {
		// An empty or null name or file name is rejected with ParameterException.
		if (name == null || name.length() <= 0) {
			throw new ParameterException("no name");
		} else if (fileName == null || fileName.length() <= 0) {
			throw new ParameterException("no filename");
		} else {
			// Loads existing components first so a name already in the database is updated and not
			// added twice.
			getComps();
			EdiComp comp = getComp(name);
			// An existing component only gets the new file name; its size and step stay as they
			// were.
			if (comp != null) {
				comp.setFileName(fileName);
			} else {
				// A new component is tied to the stored active step and takes the current
				// component count as its index.
				comp = new CtrlEdiComp(this, activeStep, name, fileName, getCompSize());
				addComp(comp);
			}
			return comp;
		}
	}

	/**
	 * Deletes the protocol file first and then the job's database rows; the job row itself is
	 * deleted last.
	 */
	public void remove(final Connection con) throws SQLException, IOException{
		// Protocol path example: job 123456 gives spool/prot/til130000/123456 with the default
		// directory.
		ActisFile af = new ActisFile(protfileDir + CtrlJob.getTil(getId()) + '/' + getId(), 4);
		File protFile = af.toFile();
		if (protFile != null) {
			FileUtils.forceDelete(protFile);
		}
		// Variables, event attributes and parameters, steps, components and activation attributes
		// are deleted, each keyed by the job id.
		CtrlJobVar.remove(con, getId());
		CtrlEvent.removeAttrParam(con, getId());
		CtrlJobStep.remove(con, getId());
		CtrlEdiComp.remove(con, getId());
		dropActivateAttr(con);
		String sql = "delete from ctrl_job where id=?";
		DebPrepStmt delete =  null;
		delete = new DebPrepStmt(con, sql, dbLog);
		try {
			delete.setLong(1, getId());
			if (dbLog.isDebugEnabled()) { dbLog.debug("executeUpdate: " + delete); }
			// A missing job row is only logged as a warning, so removing a job twice does not
			// fail.
			if (delete.executeUpdate() != 1) {
				dbLog.warn("Job not found to remove ID: " + getId());
			}
		} finally {
			delete.close();
		}
	}
	
	/** the root for all protocol files */
	private static String protfileDir = "spool/prot/";

	/**
	 * Backslashes become slashes and a final slash is added, so spool\prot becomes spool/prot/;
	 * null keeps the current directory.
	 */
	public static void setProtfileDir(String path) {
		if (path != null) {
			protfileDir = path.replace('\\', '/');
			if (!protfileDir.endsWith("/")) {
				protfileDir = protfileDir + "/";
			}
		}
	}

	/**
	 * Builds the same path as remove but passes 12 to ActisFile.
	 */
	public static File getProtDir(final long id) {
		return new ActisFile(protfileDir + getTil(id) + '/' + id, 12).toFile();
	}

	/**
	 * Returns the path with forward slashes, or null when there is no directory.
	 */
	public static String getProtDirName(final long id) {
		File f = getProtDir(id);
		if (f == null) {
			return null;
		}
		String fn = f.toString();
		if (fn != null) {
			return fn.replace('\\', '/');
		} else {
			return null;
		}
	}

	/**
	 * Groups jobs by ten thousand: id 123456 gives 12 + 1 = 13 and so til130000; ids 0 to 9999
	 * give til10000.
	 */
	public static String getTil(final long id) {
		final long sigJobId = id / 10000 + 1;
		return "til" + sigJobId + "0000";
	}

	/**
	 * One entry per component, shaped as name: file name.
	 */
	public List<String> getComps4log() throws SQLException {
		List<String> ret = new ArrayList<String>();
		for (Iterator<EdiComp> it = getComps().iterator(); it.hasNext(); ) {
			EdiComp comp = it.next();
			ret.add(comp.getName() + ": " + comp.getFileName());
		}
		return ret;
	}

	/**
	 * Joins file names or sizes with sep; for sizes 10 and 20 with sep ',' and part SIZE the
	 * result is "10,20". Any other part gives an empty string.
	 */
	public String getAllComps(final char sep, final EDIOBJ_PART part) throws SQLException {
		StringBuilder buf = new StringBuilder();
		if (part == EDIOBJ_PART.FN) {
			Iterator<EdiComp> it = getComps().iterator();
			while (it.hasNext()) {
				if (buf.length() > 0) {
					buf.append(sep);
				}
				buf.append(it.next().getFileName());
			}
		} else if(part == EDIOBJ_PART.SIZE){
			Iterator<EdiComp> it = getComps().iterator();
			while (it.hasNext()) {
				if (buf.length() > 0) {
					buf.append(sep);
				}
				buf.append(Long.toString(it.next().getSize()));
			}
		}
		return buf.toString();
	}

	/**
	 * Uses a blank as separator when all components are requested.
	 */
	public String evalEdiObjComp(final String spec) throws SQLException {
		return evalEdiObjComp(spec, ' ');
	}

	/**
	 * check whether spec is EDIOBJ.* or EDIOBJ.<name>, respectively EDIOBJ.<name>.FN or EDIOBJ.<name>.SIZE
	 * @param spec
	 * @param sep separator if from all
	 * @return appropriate file name or size, or null
	 */
	public String evalEdiObjComp(final String spec, final char sep) throws SQLException {
		// Examples: EDIOBJ.* gives all file names joined by sep, EDIOBJ.INV.SIZE gives the size of
		// component INV, and EDIOBJ.INV.XYZ gives null.
		if (spec.startsWith("EDIOBJ.")) {
			// String.split drops trailing empty parts, so "EDIOBJ." yields one part and is
			// rejected below.
			String parts[] = spec.split("\\.");
			/*
			 * EDIOBJ.* or EDIOBJ.<NAME>, optionally followed by .FN (default) or .SIZE
			 */
			if (parts.length < 2) {
				if (log.isTraceEnabled()) { log.trace("Invalid Specification '" + spec + "'. EDIOBJ.<NAME> or EDIOBJ.* expected."); }
				return null;
			}
			EDIOBJ_PART part = EDIOBJ_PART.FN;
			// The third part defaults to FN; only FN and SIZE are accepted.
			if (parts.length > 2 && !parts[2].equals("FN")) {
				if (parts[2].equals("SIZE")) {
					part = EDIOBJ_PART.SIZE;
				} else {
					if (log.isTraceEnabled()) { log.trace(parts[0] + " component part isn't file name (FN) or file size (SIZE): " + parts[2]); }
					return null;
				}
			}
			// The name "*" stands for all components, and sep is used only in that case.
			if (parts[1].equals("*")) {
				if (log.isTraceEnabled()) { log.trace("Component name is * (all)"); }
				return getAllComps(sep, part);
			} else {
				if (log.isTraceEnabled()) { log.trace("Look for component named " + parts[1]); }
				// Loads components first so a stored component can be found by name.
				if (super.getAllComps() == null) {
					reloadComps();
				}
				EdiComp comp = getComp(parts[1]);
				if (comp != null) {
					if (part == EDIOBJ_PART.FN) {
						if (log.isTraceEnabled()) { log.trace("Component named " + parts[1] + " found. " + parts[0] + "." + parts[1] + ".FN=" + comp.getFileName()); }
						return comp.getFileName();
					} else if (part == EDIOBJ_PART.SIZE) {
						if (log.isTraceEnabled()) { log.trace("Component named " + parts[1] + " found. " + parts[0] + "." + parts[1] + ".SIZE=" + comp.getSize()); }
						return Long.toString(comp.getSize());
					}
				}
				if (log.isTraceEnabled()) { log.trace("Component named " + parts[1] + " not found!"); }
				return null;
			}
		} else {
			if (log.isTraceEnabled()) { log.trace("Specification isn't edi comp: '" + spec + "'"); }
			return null;
		}
	}

	/**
	 * Writes one row per attribute, numbered from 0 in iteration order; suspend calls it only when
	 * activateAttr is not null.
	 */
	private void saveActivateAttr(final Connection con) throws SQLException {
		String sql = "insert into ctrl_activate (jobid, attrno, name, value) values (?,?,?,?)";
		DebPrepStmt stmt = null;
		stmt = new DebPrepStmt(con, sql, dbLog);
		try {
			int x = 0;
			for (Iterator<Attribute<String>> it = activateAttr.iterator(0); it.hasNext();) {
				Attribute<String> attr = it.next();
				stmt.setLong(1, getId());
				stmt.setInt(2, x);
				stmt.setString(3, attr.getName());
				stmt.setString(4, attr.get());
				if (dbLog.isDebugEnabled()) { dbLog.debug("executeUpdate: " + stmt); }
				stmt.executeUpdate();
				x++;
			}
		} finally {
			stmt.close();
		}
	}

	/**
	 * Clears the attributes in memory and deletes their database rows together, so both stay in
	 * step.
	 */
	private void dropActivateAttr(Connection con) throws SQLException {
		activateAttr = null;
		DebPrepStmt stmt = null;
		stmt = new DebPrepStmt(con, "delete from ctrl_activate where jobid = ?", dbLog);
		try {
			stmt.setLong(1, getId());
			if (dbLog.isDebugEnabled()) { dbLog.debug("executeQuery: " + stmt); }
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	/**
	 * Equality and hash code both depend only on the job id, so two copies of the same job count
	 * as equal, for example a snapshot and its source.
	 */
	@Override
	public int hashCode() {
		return Long.valueOf(getId()).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CtrlJob) {
			return getId() == ((CtrlJob) obj).getId();
		} else {
			return false;
		}
	}

	/**
	 * Turns command wildcards into SQL LIKE wildcards: * becomes % and ? becomes _, so "ab*"
	 * becomes LIKE 'ab%'.
	 */
	private static void addStringVal(StringBuilder buf, String name, MatchCmdValue val, List<Object> params){
		String strVal = val.getValue().toString();
		// With a params list the value is bound as a parameter; without one it is written into the
		// SQL text.
		strVal = strVal.replace("*", "%");
		strVal = strVal.replace("?", "_");
		buf.append(name);
		if (params != null) {
			buf.append(" like ?");
			params.add(strVal);
			return;
		}
		// quotes are doubled to keep the value inside the SQL literal
		strVal = strVal.replace("'", "''");
		buf.append(" like '");
		buf.append(strVal);
		buf.append("'");
	}

	/**
	 * A value with a range becomes (name >= min and name <= max); for example 5 to 9 on id gives
	 * (id >= ? and id <= ?). A single value becomes name = value.
	 */
	private static void addNumVal(StringBuilder buf,String name, MatchCmdValue val, List<Object> params){
		if(val.hasMinMax()){
			buf.append("(");
			buf.append(name);
			buf.append(" >= ");
			if (params != null) {
				buf.append("?");
				params.add(val.getMinValue());
			} else {
				buf.append(val.getMinValue().toString());
			}
			buf.append(" and ");
			buf.append(name);
			buf.append(" <= ");
			if (params != null) {
				buf.append("?");
				params.add(val.getMaxValue());
			} else {
				buf.append(val.getMaxValue().toString());
			}
			buf.append(")");
		}
		else{
			buf.append(name);
			buf.append(" = ");
			if (params != null) {
				buf.append("?");
				params.add(val.getValue());
			} else {
				buf.append(val.getValue().toString());
			}
		}
	}

	/**
	 *
	 * @param param the parameter from which the select criterias are generated
	 * @return if include group is filled a string with a select clause
	 *         if only exclude list contain values a string with a deselect clause
	 *         if both lists are filled a string with a selective select clause
	 */
	public static StringBuilder getCriterias(MatchCmdParam param, String dbField){
		// Builds the criteria with values written into the SQL text rather than bound as
		// parameters.
		return getCriterias(param, dbField, null);
	}

	/**
	 * Returns null when the parameter has no values; otherwise include values are joined with or,
	 * exclude values likewise, and the result is include and not exclude, or only not exclude.
	 */
	private static StringBuilder getCriterias(MatchCmdParam param, String dbField, List<Object> params){
		StringBuilder currentCriteria = null;
		if(param.hasValues()){
			if(log.isDebugEnabled())log.debug("Build select clause of parameter: "+param.getName());
			StringBuilder include = new StringBuilder();
			StringBuilder exclude = new StringBuilder();
			StringBuilder criterias = new StringBuilder();
			// Example on id with include 1, include 5 to 9, exclude 7: include " (id = ? or (id >=
			// ? and id <= ?))", exclude " (id = ?)", and params 1, 5, 9, 7.
			for(int i = 0; i < param.size(); i++){
				MatchCmdValue val = param.get(i);
				if(log.isDebugEnabled())log.debug("add one select value: "+val);
				if(val.isInclude()){
					currentCriteria = include;
					if(log.isDebugEnabled())log.debug("add it to include list.");
				}
				else{
					currentCriteria = exclude;
					if(log.isDebugEnabled())log.debug("add it to exclude list.");
				}
				// The first value in a list opens a bracket, and each later one is joined with "
				// or ".
				if(currentCriteria.length() > 0 ){
					currentCriteria.append(" or ");
				}
				else{
					currentCriteria.append(" (");
				}
				if(val.isNumeric()){
					addNumVal(currentCriteria, dbField, val, params);
				}
				else{
					addStringVal(currentCriteria, dbField, val, params);
				}
			}
			// Only lists that received values are closed.
			if(include.length() > 0){
				include.append(")");
			}
			if(exclude.length() > 0){
				exclude.append(")");
			}
			if(log.isDebugEnabled())log.debug("include/exclude = "+include+"/"+exclude);
			// The example above becomes "( (id = ? or (id >= ? and id <= ?)) and not  (id = ?))".
			criterias.append("(");
			if(include.length() > 0){
				criterias.append(include);
				if(exclude.length() > 0){
					criterias.append(" and not ");
					criterias.append(exclude);
				}
			}
			else{
				// With excludes only, the clause selects everything except the matches, for
				// example "( not  (id = ?))".
				criterias.append(" not ");
				criterias.append(exclude);
			}
			criterias.append(")");
			return criterias;
		}
		else{
			return null;
		}
	}

	/**
	 * Returns null when no criterion was given, so the caller can tell "no filter" apart from an
	 * empty result set.
	 */
	public static HashSet<Long> matchJob
	(
			MatchCmdParam jobIdSpec,
			MatchCmdParam jobStatus,
			MatchCmdValue<Date> fromDate,
			MatchCmdValue<Date> toDate,
			boolean suspended,
			Connection con
	) throws SQLException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		HashSet<Long> jobIds = null;
		StringBuilder selectCmd = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		Date nullDate = new Date(0L);
		boolean firstCondition = true;
		if(log.isDebugEnabled()){
			log.debug("start: ");
			log.debug("jobIdSpec  : "+jobIdSpec);
			log.debug("jobStatus  : "+jobStatus);
			log.debug("fromDate   : "+fromDate);
			log.debug("toDate     : "+toDate);
			log.debug("suspended  : "+suspended);
		}
		// A date equal to the epoch counts as not given, the same as null.
		if(!suspended &&
			(jobIdSpec == null || !jobIdSpec.hasValues()) &&
			(jobStatus == null || !jobStatus.hasValues()) &&
			(fromDate == null || fromDate.getValue().equals(nullDate) ) &&
			(toDate ==  null || toDate.getValue().equals(nullDate)))
		{
			log.debug("No job selection parameters specified. return <null>!");
			return null;
		}

		// Conditions are joined with " and " as they are added; firstCondition stops an " and "
		// before the first one.
		selectCmd.append("select id from ctrl_job where ");
		if(jobIdSpec != null && jobIdSpec.hasValues()){
			selectCmd.append(getCriterias(jobIdSpec, "id", params));
			firstCondition = false;
		}
		if(fromDate != null && !fromDate.getValue().equals(nullDate)){
			if(!firstCondition){
				selectCmd.append(" and ");
			}
			// Dates are turned into seconds because creationdate is stored in seconds.
			selectCmd.append(" creationdate >= ");
			selectCmd.append(fromDate.getValue().getTime() / 1000);
			firstCondition = false;
		}
		if(toDate != null && !toDate.getValue().equals(nullDate)){
			if(!firstCondition){
				selectCmd.append(" and ");
			}
			selectCmd.append(" creationdate <= ");
			selectCmd.append(toDate.getValue().getTime() / 1000);
			firstCondition = false;
		}
		if(suspended){
			if(!firstCondition){
				selectCmd.append(" and ");
			}
			selectCmd.append(" susp = 1 ");
			firstCondition = false;
		}
		if(jobStatus != null && jobStatus.hasValues()){
			if(!firstCondition){
				selectCmd.append(" and ");
			}
			selectCmd.append(getCriterias(jobStatus, "status", params));
			firstCondition = false;
		}
		if(log.isDebugEnabled()) log.debug("selectCmd: "+selectCmd);
		try{
			stmt = con.prepareStatement(selectCmd.toString());
			// Parameters are bound in the order they were collected while the SQL was built; the
			// date and susp conditions are literals and add none.
			for (int i = 0; i < params.size(); i++) {
				stmt.setObject(i + 1, params.get(i));
			}
			rs = stmt.executeQuery();
			jobIds = new HashSet<Long>();
			while(rs.next()){
				jobIds.add(rs.getLong(1));
			}
			if(log.isDebugEnabled()){
				log.debug("Matching job parameterss returns "+jobIds.size()+" job ids");
			}
		}
		finally{
			if(rs!=null){
				rs.close();
			}
			if(stmt!=null){
				stmt.close();
			}
		}
		return jobIds;
	}

	/**
	 * Every call is passed on and, for a connected workflow, status 4 sends a success result with
	 * code 0 and statuses 2 and 6 send an abort with code 1, even if the job already had that
	 * status.
	 */
	@Override
	public void setStatus(int newStatus){
		if(log.isDebugEnabled()) log.debug("set status: jobId: "+getId()+", status: "+newStatus);
		super.setStatus(newStatus);
		// Only events connected to a workflow get a result; other status values send nothing.
		if(getEvt() != null && ((CtrlEvent)getEvt()).isWrfConnected()){
			if(newStatus == 4){
				((CtrlEvent)getEvt()).sendWorkflowResult(true, 0, new Attributes<String>("TEXT=\"Job ID: " + getId() + " successfully ended\""));
			}
			else if(newStatus == 2 || newStatus == 6) {
				((CtrlEvent)getEvt()).sendWorkflowResult(true, 1, new Attributes<String>("TEXT=\"Job ID: " + getId() + " aborted\""));
			}
		}
	}

	/**
	 * Counts the components and sums their sizes; for sizes 100 and 250 this gives 2 components, a
	 * total of 350 and the array [100, 250].
	 */
	public JobAccountSums getJobAccounting(Connection con) throws SQLException {
		int noOfComps = 0;
		long totalCompSize = 0L;
		Long[] compsSizes = null;
		FcAccountSums fcas = null;
		ArrayList<Long> sizes = null;
		// A failure while reading the function-call totals is logged and the totals are passed on
		// as null instead.
		try {
			fcas = CtrlFunctionCall.getFcAccountSums(this, con);
		} catch (SQLException e) {
			log.error("Cannot create Function Call accounting data!", e);
		}
		Iterator<EdiComp> it = getComps().iterator();
		if (it != null) {
			sizes = new ArrayList<Long>();
			while (it.hasNext()) {
				noOfComps ++;
				EdiComp comp = it.next();
				totalCompSize += comp.getSize();
				sizes.add(comp.getSize());
			}
			compsSizes = new Long[sizes.size()];
			sizes.toArray(compsSizes);
		}
		return new JobAccountSums(fcas, noOfComps, totalCompSize, compsSizes);
	}

	/**
	 * a time window is attached to a job, forever otherwise
	 */
	@Override
	public CfgTimeWindowEntry getTimeWindow() {
		// Without a select entry there is no time window, and null is returned.
		CfgTimeWindowEntry window = null;
		if (log.isDebugEnabled()) {
			log.debug("getTimeWindow start: Jobname/ID: " + getName() + "/" + getId());
		}
		final CfgJSelectEntry jsl = (CfgJSelectEntry) getJsl();
		if (jsl != null) {
			window = jsl.getTimeWindow();
		}
		if (log.isDebugEnabled()) {
			if (window == null) {
				log.debug("getTimeWindow(job) end: window: null");
			} else {
				log.debug("getTimeWindow(job) end: window: " + window.getName());
			}
		}
		return window;
	}
	
	/**
	 * Returns null when the job has no select entry.
	 */
	public NormalizedTimewindow getNormalizedTimewindow(){
		NormalizedTimewindow window = null;
		final CfgJSelectEntry jsl = (CfgJSelectEntry) getJsl();
		if (jsl != null) {
			window = jsl.getNormalizedTimewindow();
		}
		return window;
	}
	
	/**
	 * Returns the stored active step even while a RUN_JS is pending, unlike getActiveStep.
	 */
	public int getActiveStepNo() {
		return activeStep;
	}

	/**
	 * Chooses whether component values give file names or file sizes.
	 */
	private enum EDIOBJ_PART {
		FN, SIZE
	};
}
