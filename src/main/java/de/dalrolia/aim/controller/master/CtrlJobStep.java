/*
 * Represents one step of a job on the master: it keeps the step's last function call, its function
 * configuration and its planned start time, and stores the step's status in the ctrl_jobstep
 * table. createFc reads the configured reaction to the last call's return code (getLastRc) and
 * from it builds the next call. That call may be another try of the same sequence, the next
 * sequence, a new step retry, or a call at a new level. isRunnable, getActiveSeq and
 * getNextExecTimeWoWindow apply the same counters (sequence retry, sequence number, step retry) to
 * say whether, on which sequence and when the step runs next. Most methods need cfgFctn, set by
 * setFctn or copied by the clone constructor, and throw or log a CfgException from getFctnEntry
 * until it is there.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.CfgJobStepRcReaction;
import de.dalrolia.aim.controller.lib.Event;
import de.dalrolia.aim.controller.lib.Job;
import de.dalrolia.aim.controller.lib.JobStepCfg;
import de.dalrolia.aim.controller.lib.Value;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.cfg.CfgFctn;
import de.dalrolia.aim.controller.master.cfg.CfgFctnEntry;
import de.dalrolia.aim.controller.master.cfg.CfgFctnRcReaction;
import de.dalrolia.aim.controller.master.cfg.CfgJobEntry;
import de.dalrolia.aim.controller.master.cfg.CfgJobStep;
import de.dalrolia.aim.controller.master.cfg.CfgTimeWindowEntry;
import de.dalrolia.aim.controller.master.tcontrol.NormalizedTimewindow;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CtrlJobStep extends IJobStep {
  private static Log log = LogFactory.getLog("master.JobStep");
  private static Log dbLog = LogFactory.getLog("master.DB.JobStep");

  /**
   * Null until the step's first function call; isRunnable, getActiveSeq and createFc treat null as
   * a step that has not run yet.
   */
  private CtrlFunctionCall lastFC = null;
  private CfgFctn cfgFctn = null;
  /**
   * Planned start time in epoch milliseconds; stays 0 unless the constructor or setNextExecTime
   * sets it.
   */
  private long nextRun = 0;

  /**
   * The copy shares the same lastFC and cfgFctn objects as the source, since only the references
   * are assigned.
   */
  private CtrlJobStep(CtrlJobStep step, Job job) {
      super(step, job);
      lastFC = step.lastFC;
      cfgFctn = step.cfgFctn;
      nextRun = step.nextRun;
  }

  @Override
  public CtrlJobStep clone(Job job) {
    return new CtrlJobStep(this, job);
  }

  /**
   * Only steps whose configured step number is at most 1 get a start time here: creation date plus
   * the delay in seconds, so a delay of 30 gives creation + 30000 ms. Later steps keep nextRun 0
   * until setNextExecTime. Status 1 is the same value setReadyToRun writes, and it is set only
   * when cfg is present.
   */
  public CtrlJobStep(Job parent, JobStepCfg cfg, int stepNo) {
    super(parent, cfg, stepNo);

    if (cfg != null) {
      if (cfg.getStep() <= 1) {
        nextRun = parent.getCreationDate() + getDelay() * 1000L;
      }
      setStatus(1);
    } 
  }

  /**
   * Builds a detached step for a known job from the dispatcher's config and the newest stored
   * function call. It returns null if the job or the step is unknown. The job wrapper gets id 0
   * and an Event carrying the real jobId.
   */
  public static CtrlJobStep getJobStep(long jobId, int stepNo, int retryNo, int level, CtrlDispAppl dispatcher) throws SQLException, InterruptedException {
    IJob oj = dispatcher.getJob(jobId);
    if (oj == null) {
      return null;
    }
    IJobStep ojs = (IJobStep) oj.getStep(stepNo);
    if (ojs == null) {
      return null;
    }
    JobStepCfg cfg = ojs.getCfg();
    Event evt = new Event(jobId);
    Job job = new Job(0, evt, null);
    CtrlJobStep js = new CtrlJobStep(job, cfg, stepNo);
    js.setRetry(retryNo);
    Connection con = dispatcher.getConnection();
    try {
      // getLastInstance receives retry and level in mutable holders, so the values read back
      // afterwards may differ from the arguments.
      Value<Integer> retryValue = new Value<Integer>(retryNo);
      Value<Integer> levelValue = new Value<Integer>(level);
      CtrlFunctionCall fc = CtrlFunctionCall.getLastInstance(con, jobId, stepNo, retryValue, levelValue);
      js.setRetry(retryValue.get());
      js.setLevel(levelValue.get());
      js.setLastFC(fc);
      fc.setJobStep(js);
    } finally {
      // The connection is closed on both the normal and the exception path, after the call has
      // been linked back to this step.
      con.close();
    }
    return js;
  }

  /**
   * With no call yet the level is 0. Otherwise it is derived from the last call's return code,
   * retry number and max retry. If cfg is null the level stays as it was.
   */
  public void setLevel() {
    if (lastFC == null) {
      setLevel(0);
    } else {
      if (cfg != null) {
        setLevel(cfg.getLevel(lastFC.getRc(), lastFC.getRetryNo(), lastFC.getMaxRetry()));
      }
    }
  }

  /**
   * Falls back to priority 0 and logs when the function entry is missing or the config fails, so
   * callers always get a number.
   */
  public int getPrio() {
    try {
      CfgFctnEntry cfg = getFctnEntry();
      if (cfg == null) {
      	log.error("no fctnEntry found: " + getName());
      	return 0;
      }
      return cfg.getPrio(getActiveSeq());
    } 
    catch (CfgException ce) {
      log.error("getFctnEntry (" + getName() + ")", ce);
      return 0;
    }
  }

  /**
   * Reads the stored status; -1 means no row exists for this job and step.
   */
  public static int getStatus(Connection con, long jobid, int step) throws SQLException {
    String sql = "select status from ctrl_jobstep where jobid=? and step=?";
    DebPrepStmt stmt = new DebPrepStmt(con, sql, dbLog);
    ResultSet rs = null;
    try {
      stmt.setLong(1, jobid);
      stmt.setLong(2, step);
      if (dbLog.isDebugEnabled())
        dbLog.debug("executeQuery: " + stmt);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return -1;
      }
      return rs.getInt(1);
    } finally {
      if (rs != null) {
        rs.close();
      }
      stmt.close();
    }
  }

  /**
   * Once a call exists, its resolved command is returned; before that, the configured command line
   * of sequence 1 is returned, or an empty string on config errors.
   */
  public String getCmdLine() {
    if (lastFC != null)
      return lastFC.getReal();
    else
      try {
          return getFctnEntry().getCmdLine(1);
      } catch (CfgException e) {
          log.error("getFctnEntry", e);
          return "";
      }
  }

  @Override
  public CtrlJob getJob() {
    return (CtrlJob) super.getJob();
  }

  /**
   * cfgFctn is stored before the check, so it stays set even when the exception is thrown. Only a
   * step named NEXT_JOB_STEP may have no slaves.
   */
  public void setFctn(CfgFctn cfgFctn) throws CfgException {
    this.cfgFctn = cfgFctn;
    if (!"NEXT_JOB_STEP".equals(getName()) && getSlaves() == null) {
        throw new CfgException("no slave for job " + getJobId() + " jobstep " + getName() + " defined");
    }
  }

  /**
   * Evaluates each configured assignment, without quoting empty values or evaluating components,
   * and writes the result as a job variable through con. cfg must be a CfgJobStep.
   */
  public void execAssign(Connection con) throws CfgException, SQLException {
    Iterator<Attribute<String>> it = ((CfgJobStep) cfg).getAssign().get().iterator();
    while (it.hasNext()) {
      Attribute<String> attr = it.next();
      getJob().setVar(con, attr.getName(), evalPar(attr.get(), false, false));
    }
  }

  /**
   * With equal=true the filter is "step = ?"; with false it becomes "step >= ?", which loads this
   * step and all later ones in step order.
   */
  public static String getSql(boolean equal) {
    return "select step, seq, status from ctrl_jobstep where jobid = ? AND step "
    + (equal ? "" : ">") + "= ? order by step";
  }

  /**
   * The row's first column picks both the step number and its config (null without a job entry). A
   * nonzero seq column means true, and the stored status replaces the 1 set by the delegated
   * constructor.
   */
  public CtrlJobStep(Job parent, ResultSet rs, CfgJobEntry cfgJobEntry) throws SQLException {
      // rs must match getSql
      this(parent, ((cfgJobEntry != null) ? cfgJobEntry.getJobStep(rs.getInt(1)) : null), rs.getInt(1));
      setSeq(rs.getInt(2) != 0);
      setStatus(rs.getInt(3));
  }
  
  /**
   * Also links the call back to this step so both sides point to each other.
   */
  public void setLastFC(CtrlFunctionCall fc) {
    lastFC = fc;
    if (fc != null) {
      fc.setJobStep(this);
    }
  }

  /**
   * Expands in two stages: first with the step's own variables, then the result through the job's
   * evalPar. A null command returns null without either stage.
   */
  @Override
  public String evalPar(String cmd, boolean quoteEmpty, boolean evalComps) throws CfgException, SQLException {
    if (log.isDebugEnabled())
      log.debug("evalPar cmd(" + getJobId() + "." + getStepNo() +"): <" + cmd + ">");
    if (cmd == null)
      return null;
    String stepCmd = CtrlVar.eval(cmd, null, getVars());
    if (log.isDebugEnabled())
      log.debug("evalPar stepCmd(" + getJobId() + "." + getStepNo() + "): <" + stepCmd + ">");
    String jobCmd = getJob().evalPar(stepCmd, quoteEmpty, evalComps);
    if (log.isDebugEnabled())
      log.debug("evalPar jobCmd(" + getJobId() + "." + getStepNo() + "): <" + jobCmd + ">");
    return jobCmd;
  }

  @Override
  public List<SlaveHandler> getSlaves() throws CfgException {
    // isRunJs is false when there is no job, but the else branch still calls getJob() and then
    // needs a job.
    boolean isRunJs = getJob() != null && getJob().isRunJs();

    // a built-in exception reaction of the last call runs on the built-in slaves
    if (lastFC != null && !isRunJs
        && getLastRc() != null && getLastRc().getException() != null 
        && getLastRc().isBuiltin())
      return CfgFctnEntry.bics;
    else
      return getFctnEntry().getSlaves(getActiveSeq(), getJob().getEvt().getInitiatorHost());
  }

  public String getRealGroupName() throws CfgException {
    return getFctnEntry().getGroupName(getActiveSeq());
  }

  /**
   * A group already attached under this step's lock wins. Otherwise the configured name for the
   * active sequence is used, evaluated first when the entry requires it. Config errors are
   * rethrown as "invalid group name" with the original as cause.
   */
  @Override
  public String getGroupName() throws CfgException, SQLException {
    synchronized (this) {
      if (getFcGroup() != null) {
        return getFcGroup().getName();
      }
    }
    try {
      CfgFctnEntry fctn = getFctnEntry();
      if (fctn.groupNameMustEval(getActiveSeq())) {
        return evalPar(fctn.getGroupName(getActiveSeq()), false, true);
      } else {
        return fctn.getGroupName(getActiveSeq());
      }
    } catch (CfgException e) {
      CfgException ce = new CfgException("invalid group name");
      ce.initCause(e);
      throw ce;
    }
  }

  @Override
  public int getMaxGroupCalls() {
    try {
      return getFctnEntry().getMaxCalls(getActiveSeq());
    } catch (CfgException e) {
      log.error("getFctnEntry", e);
      return 1;
    }
  }

  public boolean isGrouped() {
    try {
      return getFctnEntry().isGrouped(getActiveSeq());
    } catch (CfgException e) {
      log.error("getFctnEntry", e);
      return false;
    }
  }

  // 0 - nein - es sind keine Starts mehr vorgesehen
  // 1 - ja - ein Start ist vorgesehen
  // 2 - vielleicht - die Reaktion auf den Returncode entscheidet
  @Override
  public int isRunnable(boolean ignoreFc) throws NextJobStepException, CfgException {
    if (getRetry() < getMaxRetry()) {
      return 1;
    }
    if (lastFC == null) {
      return 1;
    }

    if (getName().equals("NEXT_JOB_STEP")) {
      throw new NextJobStepException();
    }

    if (ignoreFc) {
      return 0;
    }
    if (lastFC.getSeqRetry() < getFctnEntry().getMaxSeqRetry(lastFC.getSeqNo())) {
      return 1;
    }
    if (lastFC.getSeqNo() < getFctnEntry().getSeqCount()) {
      return 1;
    }
    if (getLevel() <= 0) {
      CfgJobStepRcReaction rc = ((CfgJobStep) cfg).getRcReaction(lastFC.getRc());
  
      if (rc != null) {
        // FCTN and ON_JS_RETRY_FULL leave it to the reaction (2); NEXT_JOB_STEP throws; any other
        // action ends in 0 below.
        switch (rc.getAction()) {
          case FCTN:
          case ON_JS_RETRY_FULL:
            return 2;
          case NEXT_JOB_STEP:
            throw new NextJobStepException();
        }
      } 
    } 
    if (log.isDebugEnabled()) {
      log.debug("isRunnable(" + getJobId() + "." + getStepNo() + "): false");
    }

    return 0;
  }

  /**
   * Uses the entry for the last call's level, so the name can come from another function than
   * getFctnEntry's. Returns "" with no call or on config errors.
   */
  public String getLastRcName() {
    try {
      if (lastFC == null) {
          return "";
      }

      return getLastFctnEntry().getRcName(lastFC.getSeqNo(), lastFC.getRc(), lastFC.getLevel());
    } catch (CfgException e) {
      log.error("getFctnEntry", e);
      return "";
    }
  }

  /**
   * Returns null with no call or on config errors; callers such as getActiveSeq and
   * getNextExecTimeWoWindow treat null separately.
   */
  @Override
  public CfgFctnRcReaction getLastRc() {
    try {
      if (lastFC == null) {
          return null;
      }
      return getLastFctnEntry().getRcReaction(lastFC.getSeqNo(), lastFC.getRc(), lastFC.getLevel());
    } catch (CfgException e) {
      log.error("getFctnEntry", e);
      return null;
    }
  }

  /**
   * Moves to the next sequence with sequence retry 1 and level 0, e.g. sequence 2 of 3 gives
   * sequence 3; past the last sequence it throws.
   */
  private CtrlFunctionCall nextSeq(CtrlFunctionCall lastFc) throws CfgException, SQLException {
    if (lastFc.getSeqNo() >= getFctnEntry().getSeqCount()) {
        throw new CfgException("end of sequence");
    }
    return getFctnEntry().createFc(this, lastFc.getSeqNo() + 1, 1, 0);
  }

  /**
   * Repeats the same sequence with the retry count plus one; the bound on sequence retries is
   * checked by the callers.
   */
  private CtrlFunctionCall nextSeqRetry(CtrlFunctionCall lastFc) throws CfgException, SQLException {
    return getFctnEntry().createFc(this, lastFc.getSeqNo(), lastFc.getSeqRetry() + 1, 0);
  }

  /**
   * These state setters all change the in-memory state first and then write the status; if the
   * update fails, the in-memory change remains.
   */
  public void termJs(Connection con) throws SQLException {
    setTerminated();
    updateStatus(con);
  }

  public void retryFull(Connection con) throws SQLException {
    setRetryFull();
    updateStatus(con);
  }

  public void stopped(Connection con) throws SQLException {
    setStopped();
    updateStatus(con);
  }

  public void suspended(Connection con) throws SQLException {
    setSuspended();
    updateStatus(con);
  }

  public void activate(Connection con) throws SQLException {
    setActivate();
    updateStatus(con);
  }

  public void setActive(Connection con, boolean active) throws SQLException {
    setActive(active);
    updateStatus(con);
  }

  public void setDelayed(Connection con, boolean delayed) throws SQLException {
    setDelayed(delayed);
    updateStatus(con);
  }

  public void setReadyToRun(Connection con) throws SQLException {
    setStatus(1);
    updateStatus(con);
  }

  // creates the next function call depending on the reaction to the last return code
  @Override
  public synchronized CtrlFunctionCall createFc(Connection con, boolean runJs) throws CfgException, SQLException {
    if (assignModeContainsBefore())
      execAssign(con);

    // The last call's reaction is used only when that call ran at the current level. A new step or
    // a changed level starts over at sequence 1, and only level 0 then counts a step retry.
    if (lastFC != null && lastFC.getStepLevel() == getLevel()) {
      switch (getLastRc().getAction()) {
        case RETURN:
        case STOP_JOB:
        case SUSPEND_JOB:
          if (!runJs) {
            throw new CfgException("create fc on " + getLastRc().getAction());
          } else {
            incRetry();
            lastFC = getFctnEntry().createFc(this, 1, 1, 0);
          }
          break;
        case RETRY:
          // RETRY tries, in order: another try of the same sequence, then the next sequence, then
          // a new step retry, and only with runJs one beyond the max. For example, sequence 1 with
          // 2 of 2 tries used and 3 sequences gives sequence 2, try 1.
          if (lastFC.getSeqRetry() < getFctnEntry().getMaxSeqRetry(lastFC.getSeqNo())) {
            lastFC = nextSeqRetry(lastFC);
            break;
          }
          if (lastFC.getSeqNo() < getFctnEntry().getSeqCount()) {
            lastFC = nextSeq(lastFC);
            break;
          }
          if (getRetry() < getMaxRetry()) {
            incRetry();
            lastFC = getFctnEntry().createFc(this, 1, 1, 0);
            break;
          }
          if (runJs) {
            incRetry();
            lastFC = getFctnEntry().createFc(this, 1, 1, 0);
            break;
          }
          throw new CfgException("create fc on RETRYFULL without runjs");
        case FAIL:
          incRetry();
          lastFC = getFctnEntry().createFc(this, 1, 1, 0);
          break;
        // SKIP goes to the next sequence without repeating the current one; after the last
        // sequence it starts a new step retry.
        case SKIP:
          if (lastFC.getSeqNo() < getFctnEntry().getSeqCount()) {
            lastFC = nextSeq(lastFC);
            break;
          }
          incRetry();
          lastFC = getFctnEntry().createFc(this, 1, 1, 0);
          break;
        // Keeps sequence and try number but switches to the level configured for this sequence and
        // return code.
        case EXCEPTION:
          lastFC = getFctnEntry().createFc(this, lastFC.getSeqNo(), lastFC.getSeqRetry(), 
            getFctnEntry().getLevel(lastFC.getSeqNo(), lastFC.getRc())); 
          break;
        default:
            throw new CfgException("unknown rc: " + getLastRc().getAction());
      }
    } else {
      if (getLevel() == 0)
        incRetry();
      lastFC = getFctnEntry().createFc(this, 1, 1, 0);
    }
    return lastFC;
  }

  public synchronized CtrlFunctionCall getLastFc() {
    return lastFC;
  }

  /**
   * A failed update is rethrown with the SQL text in the message; a failure while closing is only
   * logged.
   */
  public void updateStatus(Connection con) throws SQLException {
    String sql = "update ctrl_jobstep set status=? where jobid = ? AND step = ?";
    DebPrepStmt update = new DebPrepStmt(con, sql, dbLog);
    try {
      update.setInt(1, getStatus());
      update.setLong(2, getJobId());
      update.setInt(3, getStepNo());
      update.executeUpdate();
    } catch (SQLException e) {
      String sqlLog = sql
          + " values= ("
          + getJobId()
          + ","
          + getStepNo()
          + ","
          + isSeq()
          + ","
          + (isSeq() ? 1 : 0) + ")";
      throw new SQLException(sqlLog, e);
    } finally {
      try {
        update.close();
      } catch (SQLException e) {
        log.warn(e);
      }
    }
  }

  /**
   * The seq flag is stored as 1 or 0, matching the nonzero test in the ResultSet constructor.
   */
  public void insert(Connection con) throws SQLException {
    String sql = "insert into ctrl_jobstep (jobid, step, seq, status) values (?,?,?,?)";
    DebPrepStmt insert = null;
    insert = new DebPrepStmt(con, sql, dbLog);
    try {
      insert.setLong(1, getJobId());
      insert.setInt(2, getStepNo());
      insert.setInt(3, isSeq() ? 1 : 0);
      insert.setInt(4, getStatus());
      if (dbLog.isDebugEnabled())
        dbLog.debug("executeUpdate: " + insert);
      insert.executeUpdate();
    } catch (SQLException e) {
      String sqlLog = sql
          + " values= ("
          + getJobId()
          + ","
          + getStepNo()
          + ","
          + isSeq()
          + ","
          + (isSeq() ? 1 : 0) + ")";
      throw new SQLException(sqlLog, e);
    } finally {
        try {
            insert.close();
        } catch (SQLException e) {
            log.warn(e);
        }
    }
  }

  /**
   * Deletes the job's function calls before its step rows, both through the same connection.
   */
  public static void remove(Connection con, long jobid) throws SQLException {
    CtrlFunctionCall.remove(con, jobid);
    String sql = "delete from ctrl_jobstep where jobid=?";
    DebPrepStmt delete = new DebPrepStmt(con, sql, dbLog);
    try {
        delete.setLong(1, jobid);
        if (dbLog.isDebugEnabled())
          dbLog.debug("executeUpdate: " + delete);
        delete.executeUpdate();
    } finally {
        delete.close();
    }
  }

  /**
   * Example: a delay of 45 seconds puts nextRun at creationDate + 45000 ms.
   */
  public void setNextExecTime(long creationDate) {
    nextRun = creationDate + getDelay() * 1000L;
    if (log.isDebugEnabled())
      log.debug("nextRun: " + new Date(nextRun));
  }

  /**
   * Default is sequence 1 (no call, no reaction, or a config error). With runJs and RETURN it
   * starts over at 1. Job status 5 keeps the current sequence. RETRY and SKIP advance while
   * sequences remain, e.g. 2 of 3 gives 3. EXCEPTION, and RETRY or SKIP on the last sequence, stay
   * on the current one. FAIL and every other action go back to 1.
   */
  public int getActiveSeq() {
    try {
      if (lastFC == null || getLastRc() == null) {
          return 1;
      }
      if (getJob().isRunJs() && getLastRc().getAction() == CfgFctnRcReaction.Action.RETURN)
        return 1;
      if (getJob().getStatus() == 5)
        return lastFC.getSeqNo();
      switch (getLastRc().getAction()) {
        case RETRY:
        case SKIP:
          if (lastFC.getSeqNo() < getFctnEntry().getSeqCount()) {
            return lastFC.getSeqNo() + 1;
          }
          break;
        case FAIL:
          return 1;
        case EXCEPTION:
          break;
        default:
            return 1;
      }
      return lastFC.getSeqNo();
    } catch (CfgException e) {
      log.error("getFctnEntry", e);
      return 1;
    }
  }

  @Override
  public long getNextExecTime() {
      log.debug("getNextExecTime start: jobid/name: " + getJobId() + "/" + getJobName() + ", step/name: " + getStepNo() + "/" + getName());
      return Math.max(getNextExecTimeWoWindow(), getNextExecTimeWithWindow());
  }

  /**
   * Uses the step's window, or else the job's. With neither, 0 puts no limit on the start. With no
   * valid time ahead of now, Integer.MAX_VALUE seconds are returned as milliseconds.
   */
  public long getNextExecTimeWithWindow() {
      log.debug("getNextExecTimeWithWindow start: jobid/name: " + getJobId() + "/" + getJobName() + ", step/name: " + getStepNo() + "/" + getName());
      NormalizedTimewindow window = getNormalizedTimewindow();

      if (window == null) {
          if (log.isDebugEnabled())
              log.debug("getnextExecTimeWithWindow: no JS time window defined");
          window = getJob().getNormalizedTimewindow();
          if (window == null){
              if (log.isDebugEnabled())
                  log.debug("getnextExecTimeWithWindow: no job time window defined too, return 0");
              return 0;
          }
      }
      if (log.isDebugEnabled()) {
          if (getJob().getTimeWindow() != null) {
              log.debug("getNextExecTimeWithWindow: look for next valid execution time of time window: " + getJob().getTimeWindow().getName());
          } else {
              log.debug("no job time window");
          }
      }
      Date nearest = window.getNearest(new Date(), null);
      if (nearest == null) {
          return Integer.MAX_VALUE * 1000L; // as ms
      } else {
          long when = nearest.getTime();
          if (log.isDebugEnabled())
              log.debug("getNextExecTimeWithWindow: end: " + new Date(when));
          return when;
      }
  }

  /**
   * New steps and calls still inside sequence retries or sequences use nextRun. Exhausted
   * sequences but step retries left give the last call's ready time plus the retry delay, e.g. 60
   * s gives ready + 60000 ms. Otherwise the ready time itself is returned, and 0 when the reaction
   * or the config is missing.
   */
  public long getNextExecTimeWoWindow() {
      if (log.isDebugEnabled())
          log.debug("start:");
      if (lastFC == null) {
          if (log.isDebugEnabled())
              log.debug("New step on " + new Date(nextRun));
          return nextRun;
      }
      CfgFctnRcReaction lastRc = getLastRc();
      if (lastRc == null) {
           return 0;
      }
      if (lastRc.getAction() == CfgFctnRcReaction.Action.EXCEPTION) {
          if (log.isDebugEnabled())
              log.debug("Next SeqRetry on " + new Date(nextRun));
          return nextRun;
      }
      try {
          if (lastFC.getSeqRetry() < getFctnEntry().getMaxSeqRetry(lastFC.getSeqNo())) {
              if (log.isDebugEnabled())
                  log.debug("Next SeqRetry on " + new Date(nextRun));
              return nextRun;
          }
          if (lastFC.getSeqNo() < getFctnEntry().getSeqCount()) {
              if (log.isDebugEnabled())
                  log.debug("next Seq on " + new Date(nextRun));
              return nextRun;
          }
      } catch (CfgException e) {
          log.error("getFctnEntry", e);
          return 0;
      }
      if (getRetry() < getMaxRetry()) {
          long next = lastFC.getReadyDate() + getRetryDelay() * 1000L;
          if (log.isDebugEnabled()) {
              log.debug("Next step retry on " + new Date(next));
          }
          return next;
      }
      return lastFC.getReadyDate();
  }

  /**
   * cfg must be a CfgJobStep, or the cast fails.
   */
  public CfgTimeWindowEntry getTimeWindow() {
      if (log.isDebugEnabled()) {
          log.debug("getTimeWindow start:");
      }
      CfgTimeWindowEntry window = null;
      window = ((CfgJobStep) cfg).getTimeWindow();
      if (log.isDebugEnabled()) {
          if (window == null) {
              log.debug("getTimeWindow(step): window: null");
          } else {
              log.debug("getTimeWindow(step): window: " + window.getName());
          }
      }
      return window;
  }

  public NormalizedTimewindow getNormalizedTimewindow() {
      NormalizedTimewindow window = null;
      window = ((CfgJobStep) cfg).getNormalizedTimewindow();
      return window;
  }

  
  /**
   * Looks up the function by the name configured for the last call's level, not by the step name.
   * lastFC must be set, since it is dereferenced without a check.
   */
  public CfgFctnEntry getLastFctnEntry() throws CfgException {
    if (cfgFctn != null && getCfg() != null) {
        return cfgFctn.getEntry(getCfg().getName(lastFC.getStepLevel()));
    } else {
        throw new CfgException("getLastFctnEntry: no cfg available: " +
                    getJobId() + "." + getStepNo());
    }
  }
  
  /**
   * Throws until both the step config and the function config are present, which is why many
   * callers catch CfgException and fall back to defaults.
   */
  public CfgFctnEntry getFctnEntry() throws CfgException {
    if (cfgFctn == null || cfg == null) {
      throw new CfgException("getFctnEntry: no cfg available: " +
                  getJobId() + "." + getStepNo());
    }
    return cfgFctn.getEntry(getName());
  }
  
  public String getProtfileName() {
    return getProtfileName(getJobId(), getStepNo(), getRetry());
  }
  
  /**
   * The path is the job's protocol directory plus step and retry, e.g. step 3, retry 2 gives
   * "<dir>/3.2"; null when the job has no directory.
   */
  public static String getProtfileName(long jobId, int stepNo, int stepRetry) {
    String protfileDirName = null;
    protfileDirName = CtrlJob.getProtDirName(jobId);
    if (protfileDirName != null)
      return protfileDirName + "/" + stepNo + '.' + stepRetry;
    return null;
  }
}
