/*
 * Runs a Builtin command and provides the callbacks it invokes, most of which turn a configured
 * parameter into dispatcher calls. exec stores the dispatcher and connection before passing
 * control to builtin.exec(this), so the callbacks depend on that run. Most callbacks read their
 * values through getParam, do nothing and return true on null, parse each value as a job id and
 * turn a NumberFormatException into a CfgException. Several accept ALL and then return the
 * matching all-jobs result at once. Subclasses supply the id used for logbook entries and
 * dispatcher calls, the parameter lookup and the EDI component and slave lookup.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.lib.EdiComp;
import de.dalrolia.aim.controller.master.builtin.Builtin;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.lib.util.ActisFile;
import de.dalrolia.lockDaemon.LockException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public abstract class CtrlBuiltin {
	/**
	 * Matches EDIOBJ.<name>.FN written bare or wrapped in $(...); the .* is greedy, so the middle
	 * part may itself contain dots.
	 */
	protected static final Pattern EDI_COMP_PATTERN = Pattern
			.compile("(EDIOBJ\\..*\\.FN)|(\\$\\(EDIOBJ\\..*\\.FN\\))");

	protected Builtin builtin = null;

    /**
     * Set by exec and null before the first exec, so every dispatcher-based callback needs exec to
     * have run.
     */
    private CtrlDispAppl dispatcher;

	/**
	 * Connection of the current exec, passed on to those dispatcher calls that take one.
	 */
	private Connection con = null;

    protected CtrlBuiltin(Builtin builtin) {
        this.builtin = builtin;
    }

	public String getCurrentStepName() {
		return builtin.getName();
	}

	public String getRealFc() {
		return "(BUILT_IN=" + builtin.getName() + ") " + builtin.getRealFc();
	}

	/**
	 * Id of this run, used in logbook entries and passed to the dispatcher calls.
	 */
	abstract public long getId();

	public String getName() {
		return builtin.getName();
	}

	public boolean exec(CtrlDispAppl dispatcher, Connection con)
			throws Exception {
		return exec(dispatcher, con, true);
	}

	/**
	 * With doLog a BIC logbook entry is written first, with getId() for all three ids; the
	 * builtin's own result becomes the result of exec.
	 */
	protected boolean exec(CtrlDispAppl dispatcher, Connection con, boolean doLog) throws Exception {
        this.dispatcher = dispatcher;
		this.con = con;
		if (doLog)
			Logbook.getLogbook().createBIC(builtin.getName(), getId(), getId(),
					getId());
		return builtin.exec(this);
	}

	public boolean handleDbi() {
		boolean ret = true;
		return ret;
	}

	/**
	 * Runs the builtins in toExec only when the dispatcher reports a full retry for the job step
	 * named by the first IF_JS_RETRY_FULL value. Otherwise it returns false without running them,
	 * and it returns true when the parameter is absent or empty.
	 */
	public boolean ifJsRetryFull(String idAndSteps, List<Builtin> toExec)
			throws Exception {
		String[] sid = this.getParam(idAndSteps, "IF_JS_RETRY_FULL");
		if (sid == null || sid.length <= 0)
			return true;
		// jobid:StepNo
		String[] s = sid[0].trim().split(":");
		// split drops trailing empty strings, so a value made only of colons, such as "::", gives
		// an empty array and lands here.
		if (s.length < 1)
			throw new CfgException("no jobid for IF_JS_RETRY_FULL");
		try {
			if (!dispatcher.isJsRetryFull(s, getId()))
				return false;
			// Each builtin gets its own logbook entry and runs with this object as context; their
			// results are ignored, and any exception ends the loop.
			Iterator<Builtin> it = toExec.iterator();
			while (it.hasNext()) {
				Builtin exec = it.next();
				Logbook.getLogbook().createBIC(exec.getName(), getId(), getId(),
						getId());
				exec.exec(this);
			}
			return true;
		} catch (NumberFormatException e) {
			// A NumberFormatException raised by the dispatcher or by a builtin is rewrapped, with
			// the original kept as cause.
			CfgException ce = new CfgException("invalid jobid: <" + sid[0]
					+ ">  for IF_JS_RETRY_FULL");
			ce.initCause(e);
			throw ce;
		}
	}

	public boolean jobstepChangeSequ(String ids) throws CfgException,
			InterruptedException, LockException {
		String[] sid = this.getParam(ids, "JS_CHANGE_SEQU");
		if (sid == null)
			return true;
		// An empty list has no mode value, unlike null, which means the parameter is absent.
		if (sid.length < 1)
			throw new CfgException("no parameter");
		// Any first value other than SEQU, in any case, selects false; the remaining values are id
		// or id,step entries.
		boolean flag = sid[0].equalsIgnoreCase("SEQU");
		for (int x = 1; x < sid.length; x++) {
			String[] idStep = sid[x].split(",");
			String id = idStep[0];
			// Without a step part -1 is passed: values "SEQU", "12,3" and "15" give the calls (12,
			// 3, true) and (15, -1, true).
			String step = "-1";
			if (idStep.length > 1)
				step = idStep[1];
			try {
				dispatcher.jobstepChangeSequ(Long.parseLong(id),
						Integer.parseInt(step), flag, this.getId());
			} catch (NumberFormatException e) {
				throw new CfgException("invalid jobid: " + sid[x].trim());
			}
		}
		return true;
	}

	public boolean jobChangeSequ(String ids) throws CfgException,
			InterruptedException, LockException, SQLException {
		String[] sid = this.getParam(ids, "JOB_CHANGE_SEQU");
		if (sid == null)
			return true;
		if (sid.length < 1)
			throw new CfgException("no parameter");
		// Same mode rule as jobstepChangeSequ, but the values after the first are plain job ids.
		boolean flag = sid[0].equalsIgnoreCase("SEQU");
		for (int x = 1; x < sid.length; x++) {
			try {
				dispatcher.jobChangeSequ(Long.parseLong(sid[x]), flag, this
						.getId());
			} catch (NumberFormatException e) {
				CfgException ce = new CfgException("invalid jobid: "
						+ sid[x].trim());
				ce.initCause(e);
				throw ce;
			}
		}
		return true;
	}

	abstract protected EdiComp getEdiComp(String fileName);

	abstract protected CtrlSlave getCompSlave();

	/**
	 * Passes the given attributes as a workflow result to each WORKFLOW_RESULT job id. FILE
	 * attributes that resolve to an EDI component are attached as components. When the component
	 * slave is remote, the file is first fetched through its slave handler, and the local copy is
	 * deleted after the dispatcher call.
	 */
	public boolean workflowResult(String ids, boolean close, int answer,
			Attributes<String>... attr) throws CfgException, InterruptedException {
		String[] sid = this.getParam(ids, "WORKFLOW_RESULT");
		if (sid == null)
			return true;
		for (int x = 0; x < sid.length; x++) {
			// Built anew for every job id, so remote files are also fetched again for each one.
			Attributes newAttr = new Attributes(Attributes.Type.POS);
			CtrlSlave slave = null;
			SlaveHandler sh = null;
			slave = getCompSlave();
			if (slave != null)
				sh = dispatcher.getSlaveHandler(slave.getName());
			List<File> remoteFiles = new ArrayList<File>();
			for (int y = 0; y < attr.length; y++) {
				Iterator<Attribute<String>> it = attr[y].get().iterator();
				while (it.hasNext()) {
					Attribute<String> a = it.next();
					EdiComp comp = null;
					if (a.getName().equalsIgnoreCase("FILE"))
						comp = getEdiComp(a.get());
					// Attributes not named FILE, and FILE values that give no component, are
					// copied as plain values.
					if (comp == null) {
						newAttr.put(new Attribute(a.getName(), a.get()));
					} else if (slave == null || slave.isLocal()) {
						newAttr.put(new Attribute(a.getName(), comp));
					} else {
						if (sh == null) {
							Logbook.getLogbook().error(
									"no slavehandler for slave "
											+ slave.getName() + " started");
							// A missing handler does not abort; the attribute is replaced by a
							// TEXT attribute that carries the error message.
							newAttr.put(new Attribute("TEXT",
									"no slavehandler for slave "
											+ slave.getName() + " started"));
						} else {
							try {
								File file = sh.getRemoteFile(comp.getFileName());
								// The copy points at the fetched local file, which is recorded in
								// remoteFiles so it can be removed after the dispatcher call.
								EdiComp newComp = new EdiComp(comp, null);
								newComp.setFileName(file.getAbsolutePath());
								remoteFiles.add(file);
								newAttr
										.put(new Attribute(a.getName(), newComp));
							} catch (Exception e) {
								Logbook.getLogbook().error(
										"Cannot receive remote file "
												+ comp.getFileName()
												+ " from slave "
												+ slave.getName() + ": "
												+ e.getMessage());
								newAttr.put(new Attribute("TEXT",
										"Cannot receive remote file "
												+ comp.getFileName()
												+ " from slave "
												+ slave.getName() + ": "
												+ e.getMessage()));
							}
						}
					}
				}
			}
			try {
				dispatcher.workflowResult(Long.parseLong(sid[x]), close,
						answer, newAttr, this.getId(), con);
			} catch (NumberFormatException e) {
				throw new CfgException("invalid jobid: " + sid[x].trim());
			}
			// Failures to delete are only logged as warnings and do not change the result.
			Iterator<File> it = remoteFiles.iterator();
			while (it.hasNext()) {
				File file = it.next();
				try {
					FileUtils.forceDelete(file);
				} catch (IOException e) {
					Logbook.getLogbook().warning(
							"can not remove temp file "
									+ file.getAbsolutePath() + ": "
									+ e.getMessage());
				}
			}
		}
		return true;
	}

	public boolean deleteApplic(String ids) throws CfgException {
		String[] sid = this.getParam(ids, "DELETE_APPLIC");
		if (sid == null)
			return true;
		// Each id is parsed without trimming, so surrounding blanks make Long.parseLong fail and
		// give an invalid jobid error.
		for (int x = 0; x < sid.length; x++) {
			try {
				dispatcher.removeAppl(Long.parseLong(sid[x]));
			} catch (NumberFormatException e) {
				throw new CfgException("invalid jobid: " + sid[x].trim());
			}
		}
		return true;
	}

	public boolean stopJob(String ids) throws CfgException,
			InterruptedException, LockException, SQLException {
		String[] sid = this.getParam(ids, "STOP_JOB");
		if (sid == null)
			return true;
		for (int x = 0; x < sid.length; x++) {
			try {
				dispatcher.stopJob(Long.parseLong(sid[x]), getId(), con);
			} catch (NumberFormatException e) {
				throw new CfgException("invalid jobid: " + sid[x].trim());
			}
		}
		return true;
	}

	public boolean jobExit(String ids) throws CfgException,
			InterruptedException, LockException, SQLException {
		String[] sid = this.getParam(ids, "JOB_EXIT");
		if (sid == null)
			return true;
		for (int x = 0; x < sid.length; x++) {
			try {
				// The whole split value, job id first, goes to the dispatcher, which parses it; a
				// NumberFormatException from there is reported as an invalid jobid.
				String[] s = sid[x].trim().split(":");
				if (s.length < 1) {
					throw new CfgException("no jobid");
				}
				dispatcher.jobExit(s, getId(), con);
			} catch (NumberFormatException e) {
				throw new CfgException("invalid jobid: " + sid[x].trim());
			}
		}
		return true;
	}

	public boolean termJs(String ids) throws CfgException,
			InterruptedException, LockException, SQLException {
		String[] sid = this.getParam(ids, "JS_TERMINATE");
		if (sid == null)
			return true;
		for (int x = 0; x < sid.length; x++) {
			try {
				String[] s = sid[x].trim().split(":");
				if (s.length < 1)
					throw new CfgException("no jobid for JS_TERMINATE");
				dispatcher.termJs(s, getId(), con);
			} catch (NumberFormatException e) {
				throw new CfgException("invalid jobid: " + sid[x].trim()
						+ "  for JS_TERMINATE");
			}
		}
		return true;
	}

	public boolean runJs(String ids) throws CfgException,
			InterruptedException, LockException, SQLException {
		String[] sid = this.getParam(ids, "JS_READY_TO_RUN");
		if (sid == null)
			return true;
		for (int x = 0; x < sid.length; x++) {
			try {
				// jobid:StepNo
				String[] s = sid[x].trim().split(":");
				if (s.length < 1) {
					throw new CfgException("no jobid");
				}
				// Without a step part -1 is passed: "42:3" runs step 3 of job 42, and "42" passes
				// step -1.
				if (s.length < 2) {
					long jobid = Long.parseLong(s[0].trim());
					dispatcher.runJs(jobid, -1, getId(), con);
				} else {
					long jobid = Long.parseLong(s[0].trim());
					int stepno = Integer.parseInt(s[1].trim());
					dispatcher.runJs(jobid, stepno, getId(), con);
				}
			} catch (NumberFormatException e) {
				// ALL fails number parsing and lands here; runAllJs's result is returned at once,
				// so values after ALL are ignored, while ids before it have already run.
				if (sid[x].trim().equalsIgnoreCase("ALL"))
					return dispatcher.runAllJs(getId(), con);
				throw new CfgException("invalid jobid: " + sid[x].trim());
			}
		}
		return true;
	}

	/**
	 * Unlike the other callbacks, an absent ACTIVATE_JOB parameter is an error here.
	 */
	public boolean activateJob(String activateAttr) throws CfgException,
			InterruptedException, LockException, SQLException {
		Attributes<String> attributes = new Attributes<String>(
				Attributes.Type.POS);
		String[] attr = this.getParam(activateAttr, "ACTIVATE_JOB");
		if (attr == null)
			throw new CfgException("no activate attributes");
		for (int x = 0; x < attr.length; x++) {
			try {
				// Numeric values activate their job directly, ALL returns the all-jobs result at
				// once, and any other value is collected as an attribute. With the values "7" and
				// "X", job 7 is activated first, and after the loop the set holding X goes to the
				// attribute-based activateJob.
				long id = Long.parseLong(attr[x]);
				dispatcher.activateJob(id, getId(), con, "Selected by JOB_ID");
			} catch (NumberFormatException e) {
				if (attr[x].equalsIgnoreCase("ALL"))
					return dispatcher.activateAllJobs(getId(), con);
				attributes.put(new Attribute<String>(attr[x]));
			}
		}
		if (attributes.size() > 0) {
			return dispatcher.activateJob(attributes, getId(), con);
		}
		return true;
	}

	public boolean suspendJob(String ids, String activateAttr, long suspTime)
			throws CfgException, InterruptedException {
		String[] sid = this.getParam(ids, "SUSPEND_JOB");
		if (sid == null)
			return true;
		// ACTIVATE_ATTR is optional; empty values are skipped, and the same attribute set goes to
		// every suspended job.
		String[] attr = this.getParam(activateAttr, "ACTIVATE_ATTR");
		Attributes<String> a = new Attributes<String>();
		if (attr != null && attr.length > 0)
			for (int x = 0; x < attr.length; x++) {
				if (attr[x].length() > 0)
					a.put(new Attribute<String>(attr[x]));
			}
		for (int x = 0; x < sid.length; x++) {
			try {
				dispatcher.suspendJob(Long.parseLong(sid[x].trim()), a,
						suspTime, getId(), con);
			} catch (NumberFormatException e) {
				if (sid[x].trim().equalsIgnoreCase("ALL"))
					return dispatcher.suspendAllJobs(a, suspTime, getId(), con);
				throw new CfgException("invalid jobid: " + sid[x].trim());
			}
		}
		return true;
	}

	/**
	 * paramName comes from the caller, so one method serves several parameter names, with kill
	 * passed through to the dispatcher.
	 */
	public boolean killOrDelete(String ids, boolean kill, String paramName)
			throws CfgException, InterruptedException, SQLException,
			IOException {
		String[] sid = this.getParam(ids, paramName);
		if (sid == null)
			return true;
		for (int x = 0; x < sid.length; x++) {
			try {
				dispatcher.killJob(Long.parseLong(sid[x].trim()), kill,
						getId());
			} catch (NumberFormatException e) {
				if (sid[x].trim().equalsIgnoreCase("ALL"))
					return dispatcher.killAllJobs(kill, getId());
				throw new CfgException("invalid jobid: " + sid[x].trim());
			}
		}
		return true;
	}

	public boolean assign(long jobid, String dest, String src)
			throws LockException, SQLException, InterruptedException {
		return dispatcher.assign(con, jobid, dest, src, getId());
	}

	public boolean reconfig() {
		return dispatcher.reconfig();
	}

	public boolean location() {
		return dispatcher.location();
	}

	public boolean writeJoeStat() {
		return dispatcher.writeJoeStat();
	}

	public boolean shutdown() {
		return dispatcher.shutdownThread();
	}

	public boolean newLogbook() {
		return dispatcher.newLogbook();
	}

	public boolean status() throws CfgException {
		// The status plus a newline replaces the content of spool/prot/status, encoded with the
		// platform default charset. A write failure becomes a CfgException that keeps only the
		// message, and a failure to close is ignored.
		String status = dispatcher.getStatus() + '\n';
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new ActisFile("spool/prot/status")
					.toFile());
			fos.write(status.getBytes());
		} catch (IOException e) {
			throw new CfgException(e.getMessage());
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e1) {
				}
		}
		return true;
	}

	/**
	 * Callers treat a null result as the parameter being absent and an array as its list of
	 * values.
	 */
	abstract public String[] getParam(String ids, String paramName)
			throws CfgException;

	/**
	 * Returns null when the dispatcher knows no job with this id.
	 */
	public String evalPar(long jobid, String cmd) throws InterruptedException,
			CfgException, SQLException {
		IJob job = dispatcher.getJob(jobid);
		if (job != null)
			return job.evalPar(cmd, false, true);
		return null;
	}
}
