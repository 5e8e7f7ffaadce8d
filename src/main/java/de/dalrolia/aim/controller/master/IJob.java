/*
 * Abstract base for master-side jobs: it orders jobs in the execution queue, reads per-job
 * settings from the job selection entry with fallbacks when none is attached, and runs the
 * onError, onRetryFull and archive shell commands. Subclasses supply persistence against a
 * database handle of type Dest, activation and parameter evaluation. execShell relies on their
 * evalPar to expand a command line before it runs. The archive path collects the existing
 * components, puts their file names into the command, runs it through execShell and books each
 * component as OK or FAILED in the Logbook.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.lib.Event;
import de.dalrolia.aim.controller.lib.FunctionCall;
import de.dalrolia.aim.controller.lib.Job;
import de.dalrolia.aim.controller.lib.JobStep;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;
import de.dalrolia.aim.controller.master.cfg.CfgTimeWindowEntry;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.lib.util.JSystem;
import de.dalrolia.lib.util.JSystemStreamHandlerImpl;
import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dest is the database handle type that the persistence methods take. The natural ordering follows
 * the execution queue, as defined in compareTo.
 */
public abstract class IJob<Dest> extends Job implements IRemovable, IExecutable, Comparable<IExecutable> {

	/**
	 * Archive log line: the job id twice in ten-wide columns, the action label, the return code, a
	 * status word, the 1-based component number, and the component name=file name.
	 */
	private static final String archiveMsg = "%10d|%10d|%s|RC=%d errno=0 %s|Comp #%d %s=%s|";

	/** Standard logger */
	protected static Log log = LogFactory.getLog("master.Job");

	/** Database logger*/
	protected static Log dbLog = LogFactory.getLog("master.DB.Job");

	/**
	 * Matches a command that contains $(EDIOBJ.n), where n is one or more digits. Group 1 captures
	 * the whole placeholder so it can be replaced literally.
	 */
	private static final String CRAZY_EDIOBJ_PATTERN = ".*(\\$\\(EDIOBJ\\.[0-9]+\\)).*";

	
	@Override
	public abstract long getRemoveDate();

	public abstract long getActivateDate();
	
	public abstract void suspend(long stopDate, Attributes<String> update, Dest db) throws SQLException;
	
	public abstract void activate (Dest db) throws SQLException;
	
	public abstract boolean matchActivateAttr(Attribute<String> obResetting);
	
	public abstract void update(Dest db) throws SQLException;
        
	public abstract void insert(Dest db) throws SQLException, LockException;
        
	public abstract String evalPar(String pattern, boolean check, boolean add) throws CfgException, SQLException;

	public abstract FunctionCall getLastFc();

	public IJob(IJob anotherIJob) {
		super((Job) anotherIJob);
	}

	/**
	 * Marks the selection entry as used, when one is given.
	 */
	public IJob(long now, Event evt, CfgJSelectEntry jsl) {
		super(now, evt, jsl);
		if (jsl != null) {
			jsl.setUsed(true);
		}

	}
	
	/**
	 * Higher priority sorts first, and ties are broken by the lower id first. Equal ids compare
	 * equal whatever the priority. Example: prio 5 id 9 against prio 3 id 2 gives -1, and prio 4
	 * id 7 against prio 4 id 8 also gives -1.
	 */
	public int compareTo (IExecutable other){
		//-1 means this job go before other job in execution queue,
		//0 means they are equal
		//1 this job is located after other job in execution queue

		if (getId() == other.getId())
			return 0;
		if (getPrio() > other.getPrio())
			return -1;
		if (getPrio() < other.getPrio())
			return 1;
		if (getId() < other.getId())
			return -1;
		if (getId() > other.getId())
			return 1;
		return 0;

	}
	
	
	public boolean isHidden() {
		return false;
	}
	
	@Override
	public String getCurrentStepName() {
		JobStep js = getCurrentStep();
		if (js != null) {
			return js.getName();
		} else {
			// Placeholder returned when the job has no current step.
			return "<invalid>";
		}
	}
	
	public String getSeqName() {
		// Returns the event attribute selected by getEaSignific().
		return getEvt().getAttr(getEaSignific());
	}
	
	public int getStepCount() {
		return ((CfgJSelectEntry) getJsl()).getJobEntry().getStepCount();
	}

	public long getJslId() {
		// Without a selection entry, the getters below return neutral defaults: -1, an empty
		// string, false or null.
		if (jslEntry == null) {
			return -1;
		} else {
			return ((CfgJSelectEntry) jslEntry).getId();
		}
	}
	
	public String getOnError() {
		if (jslEntry == null) {
			return "";
		} else {
			return jslEntry.getOnError();
		}
	}

	public boolean getAccountingOn() {
		if (jslEntry == null) {
			return false;
		} else {
			return ((CfgJSelectEntry) jslEntry).getAccountingOn();
		}
	}
	
	public Set<String> getComps2Archive() {
		if (jslEntry == null) {
			return null;
		} else {
			return ((CfgJSelectEntry) jslEntry).getComps2Arch();
		}
	}
	
	public Set<String> getComps2Keep() {
		if (jslEntry == null) {
			return null;
		} else {
			return ((CfgJSelectEntry) jslEntry).getComps2Keep();
		}
	}

	public String getOnRetryFull() {
		if (jslEntry == null) {
			return "";
		} else {
			return jslEntry.getOnRetryFull();
		}
	}

	public String getArchiveCmd() {
		if (jslEntry == null) {
			return "";
		} else {
			return ((CfgJSelectEntry) jslEntry).getArchiveCmd();
		}
	}

	public CfgTimeWindowEntry getTimeWindow() {
		if (jslEntry == null) {
			return null;
		} else {
			return ((CfgJSelectEntry) jslEntry).getTimeWindow();
		}
	}
	
	public void execOnError() {
		// Delegates with a timeout of -1, which is passed on to execShell.
		execOnError(-1);
	}

	public void execOnRetryFull() {
		execOnRetryFull(-1);
	}

	public void execOnError(int timeout) {
		log.debug("execOnError start:");
		execShell("onError", getOnError(), timeout);
	}

	public void execOnRetryFull(int timeout) {
		log.debug("execOnRetryFull start:");
		execShell("onRetryFull", getOnRetryFull(), timeout);
	}

	public Set<String> execArchiveCmd() {
		return execArchiveCmd(-1);
	}
	
	/**
	 * Returns null when the archive command is unset, empty or "n" in any case, when no components
	 * are listed, or when none of them exist. Otherwise it returns the names of the components
	 * whose archive call failed. That set is empty when every call succeeded or when the command
	 * has no known placeholder.
	 */
	public Set<String> execArchiveCmd(int timeout) {
		log.debug("execArchiveCmd start: ");
		HashSet<String> archFailed = new HashSet<String>();
		Set<String> comps2Arch = null;
		HashSet<String> currCompNames = null;
		LinkedList<CtrlEdiComp> currComps = new LinkedList<CtrlEdiComp>();
		String archCmdPattern = null;
		String archCmd = null;
		Pattern p = null;
		Matcher m = null;
		StringBuilder fileNames = null;
		Iterator<String> strIt;
		// Ordered by CtrlEdiComp's natural ordering; components that compare equal are kept once.
		TreeSet<CtrlEdiComp> sortedComp = new TreeSet<CtrlEdiComp>();

		archCmdPattern = getArchiveCmd();
		if (log.isDebugEnabled()) {
			log.debug("archive command pattern: '" + archCmdPattern + "'");
		}
		if (archCmdPattern == null || archCmdPattern.length() == 0
				|| archCmdPattern.equalsIgnoreCase("n")) {
			log.debug("No archive shell script defined!");
			return null;
		}
		comps2Arch = getComps2Archive();
		if (comps2Arch == null || comps2Arch.size() == 0) {
			log.debug("No components to archive defined.");
			return null;
		}
		strIt = comps2Arch.iterator();
		while (strIt.hasNext()) {
			// Names that have no component on this job are skipped.
			CtrlEdiComp comp = (CtrlEdiComp) getComp(strIt.next());
			if (comp != null) {
				sortedComp.add(comp);
			}
		}
		if (sortedComp.size() == 0) {
			log
					.debug("All EDI object components to be archived do not exist!");
			return null;
		}
		// $(EDIOBJ.*) means a single call with every file name, separated by spaces, so success or
		// failure applies to all components alike.
		if (archCmdPattern.contains("$(EDIOBJ.*)")) {
			// Execute command for all, only components existing
			fileNames = new StringBuilder();
			Iterator<CtrlEdiComp> it = sortedComp.iterator();
			CtrlEdiComp comp = null;
			int rc;
			int i = 0;
			while (it.hasNext()) {
				if (i > 0) {
					fileNames.append(" ");
				}
				fileNames.append(it.next().getFileName());
				i++;
			}
			archCmd = archCmdPattern.replace("$(EDIOBJ.*)", fileNames);
			// Archive!
			rc = execShell("ARCHIVE EDI file", archCmd, timeout);
			if (rc == 0) {
				it = sortedComp.iterator();
				while (it.hasNext()) {
					comp = it.next();
					Logbook.getLogbook().info(
							String.format(archiveMsg, getId(), getId(),
									"ARCHIVE EDI file", rc, "OK", 1 + comp
											.getNum(), comp.getName(), comp
											.getFileName()));
				}
			} else {
				it = sortedComp.iterator();
				while (it.hasNext()) {
					comp = it.next();
					archFailed.add(comp.getName());
					Logbook.getLogbook().error(
							String.format(archiveMsg, getId(), getId(),
									"ARCHIVE EDI file", rc, "FAILED", 1 + comp
											.getNum(), comp.getName(), comp
											.getFileName()));
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Look for pattern '" + CRAZY_EDIOBJ_PATTERN + "'");
			}
			// Otherwise look for $(EDIOBJ.n), which archives files in batches of n per call.
			p = Pattern.compile(CRAZY_EDIOBJ_PATTERN);
			m = p.matcher(archCmdPattern);
			if (m.matches()) {
				String ediObjPat = m.group(1);
				if (log.isDebugEnabled()) {
					log.debug("Found EDIOBJ.n: " + ediObjPat);
				}
				int i = ediObjPat.indexOf('.'); 
				int j = ediObjPat.indexOf(')');
				// The digits between '.' and ')' give the batch size, at least 1, so $(EDIOBJ.0)
				// archives one file per call. Example: n=2 with five components gives three calls
				// of 2, 2 and 1 files.
				int numPerCall = Math.max(1, Integer.valueOf(ediObjPat.substring(i + 1, j)).intValue());
				if (log.isDebugEnabled()) {
					log.debug("Number per archive call: " + numPerCall);
				}
				currCompNames = new HashSet<String>();
				Iterator<CtrlEdiComp> it = sortedComp.iterator();
				CtrlEdiComp comp = null;
				int rc;
				while (it.hasNext()) {
					fileNames = new StringBuilder();
					currComps.clear();
					// Fills one batch; the last batch may be shorter.
					for (i = 0; i < numPerCall && it.hasNext(); i++) {
						if (i > 0) {
							fileNames.append(" ");
						}
						comp = it.next();
						fileNames.append(comp.getFileName());
						currCompNames.add(comp.getName());
						currComps.add(comp);
						if (log.isDebugEnabled()) {
							log.debug("File group: " + fileNames);
						}
					}
					archCmd = archCmdPattern.replace(ediObjPat, fileNames);
					rc = execShell("ARCHIVE EDI file", archCmd, timeout);
					if (rc != 0) {
						// A failed call marks every component of this batch as failed; the
						// remaining batches still run.
						archFailed.addAll(currCompNames);
						for (j = 0; j < currComps.size(); j++) {
							comp = currComps.get(j);
							Logbook.getLogbook().error(
									String.format(archiveMsg, getId(), getId(),
											"ARCHIVE EDI file", rc, "FAILED",
											1 + comp.getNum(), comp.getName(),
											comp.getFileName()));
						}
					} else {
						for (j = 0; j < currComps.size(); j++) {
							comp = currComps.get(j);
							Logbook.getLogbook().info(
									String.format(archiveMsg, getId(), getId(),
											"ARCHIVE EDI file", 0, "OK",
											1 + comp.getNum(), comp.getName(),
											comp.getFileName()));
						}
					}
					// Cleared so that names do not carry over into the next batch's failure set.
					currCompNames.clear();
				}
			} else {
				// Nothing is run, and the returned set stays empty.
				log.warn("Neither $(EDIOBJ.*) nor $(EDIOBJ.n) pattern found in archive command line!");
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Archive of " + archFailed.size()	+ " components failed.");
			strIt = archFailed.iterator();
			while (strIt.hasNext()) {
				log.debug("Archive failed for: " + strIt.next());
			}
		}
		return archFailed;
	}

	/**
	 * Returns the shell return code. It returns -1 when the command is empty or "N" in any case,
	 * or when expansion or execution throws.
	 */
	private int execShell(String what, String cmd, int timeout) {
		int rc = -1;
		String currCmd = null;
		String stderrData = null;
		String stdoutData = null;
		CtrlFunctionCall fc = null;

		if (cmd == null || cmd.length() <= 0 || cmd.equalsIgnoreCase("N")) {
			if (log.isDebugEnabled()) {
				log.debug("No shell script for " + what + " defined!");
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Call shell-" + what + " command: " + cmd);
			}

			JSystem jsystem = new JSystem(new JSystemStreamHandlerImpl());
			long startTime = System.currentTimeMillis();
			try {
				// Expands the variables in the configured command through the subclass's evalPar
				// before running it.
				currCmd = evalPar(cmd, true, true);
				if (log.isDebugEnabled()) {
					log.debug(what + ": Evaluated command line: " + currCmd);
				}
				rc = jsystem.exec(currCmd, timeout);
				stdoutData = jsystem.getStdoutData();
				stderrData = jsystem.getStderrData();

			} catch (Exception e) {
				// Any failure in expansion or execution is reported as rc -1. currCmd stays null
				// if evalPar itself failed.
				rc = -1;
			}
			// The booking depends on which command ran. onError and onRetryFull record the job
			// name, the step and the last function call's instance name; anything else is booked
			// as a generic system call. Durations are whole seconds since the start.
			if (cmd == getOnError()) {
				fc = (CtrlFunctionCall) getLastFc();
				Logbook.getLogbook().onError(
						getName(),
						getId(),
						getCurrentStepName(),
						fc != null ? fc.getInstanceNameWOL() : "",
						rc,
						(System.currentTimeMillis() - startTime) / 1000, 
						currCmd
						);
			} else if (cmd.equals(getOnRetryFull())) {
				fc = (CtrlFunctionCall) getLastFc();
				Logbook.getLogbook().onRetryFull(
						getName(),
						getId(),
						getCurrentStepName(),
						fc != null ? fc.getInstanceNameWOL() : "",
						rc,
						(System.currentTimeMillis() - startTime) / 1000, 
						currCmd
						);
			} else {
				Logbook.getLogbook().systemCall(
						what, 
						getId(), 
						"",
						rc,
						(System.currentTimeMillis() - startTime) / 1000, 
						currCmd
						);
			}
			// Any output on stdout or stderr is booked as an error, even when rc is 0.
			if ((stderrData != null && stderrData.length() > 0)
					|| (stdoutData != null && stdoutData.length() > 0)) {
				Logbook.getLogbook().error(
						"Cannot execute '" + currCmd + "'\nstderr: "
								+ stderrData + "\nstdout: " + stdoutData);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("execShell: rc: " + rc);
		}
		return rc;
	}

}
