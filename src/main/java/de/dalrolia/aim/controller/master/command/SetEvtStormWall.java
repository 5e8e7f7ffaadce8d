package de.dalrolia.aim.controller.master.command;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.IJob;
import de.dalrolia.aim.controller.master.LockJob;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.cfg.TextCfg;
import de.dalrolia.lockDaemon.LockException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This command will check if the current suspended jobs or arriving jobs are matching the EVT_ATTR in the rules.<br>
 * Will STOP or SUSPEND the matching jobs, according to the defined action in the rule.<br>
 * Use case to avoid storms at a specific event.
 *
 * Format:<br>
 *<code>SET_STORM_WALL
 * jobname = []
 * time_until=[]
 * activate_attr=[]
 * evt_attr
 * action</code>
 */
public class SetEvtStormWall extends Cmd {

  /**
   * 86400 * 10 = 864000, which is ten days counted in seconds. This matches the "default time 10
   * days" warning in getTimeUntil.
   */
  public static final int DEFAULT_TIME_UNTIL = 86400 * 10;
  /**
   * Shared by all commands and checked for every job passed to doSuspStopJob. This class only ever
   * adds to it.
   */
  public static List<StormWallRule> STORM_WALL_RULES = new ArrayList<>();
  private static CtrlDispAppl dispatcher;
  private static Connection connection;
  /**
   * Holds the args of the most recently constructed command. The thread started in execute reads
   * this field, not this.args.
   */
  private static String[] copyArgs;

  /**
   * Constructor of class.
   * @param host
   * @param cmdType
   * @param cmdName
   * @param ubtNr
   * @param initiator
   * @param user
   * @param args
   * @param dispatcher
   * @throws SQLException
   * @throws LockException
   */
  public SetEvtStormWall(String host, int cmdType, String cmdName, int ubtNr, String initiator, String user, String[] args, CtrlDispAppl dispatcher) throws SQLException, LockException {
    super(host, cmdType, cmdName, ubtNr, initiator, user, args, dispatcher);

    copyArgs = this.args;
    // Each new command replaces the shared connection used by the static stop/suspend helpers.
    connection = dispatcher.getConnection();
  }

  /*
   * Execute command.
   *
   * @see de.dalrolia.aim.controller.master.command.Cmd#execute()
   */
  @Override
  public CmdAnswer execute() {
    // Runs in the background so the answer returns at once. The rule is added before the scan so
    // the active jobs are checked against it too.
    new Thread() {
      @Override
      public void run() {
        // add rule
        addRule(copyArgs);
        // will check active jobs and stop if necessary
        doSuspStopActiveJobs();
      }
    }.start();
    // Built without waiting for the thread, so it does not report whether the rule was added.
    CmdAnswer answer = new CmdAnswer(0, cmdNo, 1, 62, null, null);
    return answer;
  }

  /**
   * Create a new rule from the command.<br>
   * If the rule already exist, don't add it.
   * @param args
   */
  private static void addRule(String[] args) {
    // An arg is an action only if it equals STOP_JOB or SUSPEND_JOB, ignoring case. The key checks
    // are case-insensitive substring tests done in this order. The value is the text after the
    // first '=', e.g. "jobname=X" gives indexOf 7, so the value is "X". With no '=', indexOf is -1
    // and the whole arg becomes the value.
    StormWallRule rule = new StormWallRule();
    List<String> evtAttr = new ArrayList<>();
    for (String arg : args) {
      if (StormWallRule.STOP_JOB.equals(arg.toUpperCase()) || StormWallRule.SUSPEND_JOB.equals(arg.toUpperCase())) {
        rule.setAction(arg.toUpperCase());
      }
      else if (arg.toUpperCase().contains("JOBNAME")) {
        rule.setJobName(arg.substring(arg.indexOf("=")+1));
      }
      else if (arg.toUpperCase().contains("TIME_UNTIL")) {
        rule.setTimeUntil(arg.substring(arg.indexOf("=")+1));
      }
      else if (arg.toUpperCase().contains("ACTIVATE_ATTR")) {
        rule.setActivateAttr(arg.substring(arg.indexOf("=")+1));
      }
      else {
        // Kept verbatim. These are later compared case-sensitively to the job's "name=value"
        // strings.
        evtAttr.add(arg);
      }
    }
    // A rule with no event attributes is rejected.
    if (evtAttr.isEmpty()) {
      log.warn("Storm wall rule is missing EVT_ATTRI! Rule not added.");
      return;
    }
    rule.setEvtAttr(evtAttr);
    /** verify if the rule does not exist in the list already, avoid duplicates */
    if (STORM_WALL_RULES.contains(rule)) {
      log.info("Storm wall rule already added: "+rule.toString());
    }
    else {
      STORM_WALL_RULES.add(rule);
      log.info("Added storm wall rule: "+rule.toString());
    }
  }

  /**
   * If any srormwall rule macthes the job, the action defined in rule is done.
   *
   * @param job
   * @param doUnlock boolean: indicate if needs to unlock.
   */
  public static void doSuspStopJob(CtrlJob job, boolean doUnlock) {

    // Catches everything so a storm wall failure never aborts the caller's job processing.
    try {
      // skip if there is no storm rule or the job was not initiated by USR
      if (!STORM_WALL_RULES.isEmpty() && "USR".equals(job.getEvt().getInitiator())) {
        // Every rule is tried, so a job matching several rules gets each action. Rules with a null
        // action do nothing.
        for (StormWallRule rule : STORM_WALL_RULES) {
          if (StormWallRule.SUSPEND_JOB.equals(rule.getAction())) {
            suspendJobStormWall(job, rule, doUnlock);
          }
          else if (StormWallRule.STOP_JOB.equals(rule.getAction())) {
            stopJobStormWall(job, rule, doUnlock);
          }
        }
      }
    } catch (Exception e) {
      // don't let an exception here fails the execution!
      log.warn("Fail to execute storm wall rule on job "+job.getId(), e);
    }
  }

  /**
   * If job maches the rule, stop the job.
   * @param job
   * @param rule
   * @param doUnlock
   */
  private static void stopJobStormWall(CtrlJob job, StormWallRule rule, boolean doUnlock) {

    // verify if job macthes the storm rule
    if (isJobNameMaching(job, rule) && isEvtAttrMaching(job, rule)) {
      // An SQLException arrives wrapped in a RuntimeException. It is retried exactly once with a
      // fresh connection. A second failure propagates to doSuspStopJob's catch.
      try {
        // stop evt
        callDispStopJob(job, rule, connection, doUnlock);
        return;
      } catch (RuntimeException e) {
        // in case of sql error, try again to get a new sql connection
        if (e.getCause() instanceof SQLException) {
          log.warn("StormWall: error at stop job: " + job.getId() + ". Will retry.", e);
          connection = getConnection();
          callDispStopJob(job, rule, connection, doUnlock);
        }
        else {
          throw e;
        }
      }
    }
  }

  /**
   * If job maches the rule, suspend the job.
   * @param job
   * @param rule
   * @param doUnlock
   */
  private static void suspendJobStormWall(CtrlJob job, StormWallRule rule, boolean doUnlock) {

    // verify if job macthes the storm rule
    if (isJobNameMaching(job, rule) && isEvtAttrMaching(job, rule)) {
      try {
        callDispSuspendJob(job, rule, connection, doUnlock);
      } catch (RuntimeException e) {
        // in case of sql error, try again to get a new sql connection
        if (e.getCause() instanceof SQLException) {
          log.warn("StormWall: error at susp job:" + job.getId() + ". Will retry.", e);
          connection = getConnection();
          callDispSuspendJob(job, rule, connection, doUnlock);
        }
        else {
          throw e;
        }
      }
    }
  }

  /**
   * Call dispatcher stopJob().
   * @param job
   * @param rule
   * @param connection
   * @param doUnlock
   */
  private static void callDispStopJob(CtrlJob job, StormWallRule rule, Connection connection, boolean doUnlock) {
    // Unlock failure is only logged; the stop is still attempted. Relocking happens only if this
    // call did the unlock.
    boolean isJobUnlocked = false;
    LockJob lj = new LockJob(job.getId());
    try {
      if (doUnlock) {
        try {
          dispatcher.getLockDaemon().globalUnLock(lj);
          isJobUnlocked = true;
        } catch (LockException e) {
          log.warn("Fail to unlock job", e);
        }
      }
      // -1L is passed unchanged from this class; its meaning is not set here.
      dispatcher.stopJob(job.getId(), -1L, connection);
      log.info("Storm wall : job "+ job.getId()+" stopped because a maching storm wall rule was found. Rule: "+rule.toString());
    } catch (InterruptedException e) {
      log.error("StormWall: error at stop job: " + job.getId(), e);
    } catch (LockException e) {
      log.error("StormWall: error at stop job: " + job.getId(), e);
    } catch (SQLException e) {
      // Wrapped so stopJobStormWall can recognise it by cause and retry.
      throw new RuntimeException(e);
    } finally {
      try {
        if (doUnlock && isJobUnlocked) {
          dispatcher.getLockDaemon().globalLock(lj);
        }
      } catch (LockException e) {
        log.warn("Fail to lock job", e);
      }
    }
  }

  /**
   * Call suspendJob().
   * @param job
   * @param rule
   * @param connection
   * @param doUnlock
   */
  private static void callDispSuspendJob(CtrlJob job, StormWallRule rule, Connection connection, boolean doUnlock) {
    boolean isJobUnlocked = false;
    LockJob lj = new LockJob(job.getId());
    try {
      if (doUnlock) {
        try {
          dispatcher.getLockDaemon().globalUnLock(lj);
          isJobUnlocked = true;
        } catch (LockException e) {
          log.warn("Fail to unlock job", e);
        }
      }
      // Activate attributes are null when the rule has none. Time falls back to
      // DEFAULT_TIME_UNTIL.
      dispatcher.suspendJob(job.getId(), getActivateAttrMaching(rule), getTimeUntil(rule.getTimeUntil()), -1L, connection);
      log.info("Storm wall : job "+ job.getId()+" suspended because a maching storm wall rule was found. Rule: "+rule.toString());

    } catch (InterruptedException e) {
      log.error("StormWall: error at susp job: " + job.getId(), e);
    } finally {
      try {
        if (doUnlock && isJobUnlocked) {
          dispatcher.getLockDaemon().globalLock(lj);
        }
      } catch (LockException e) {
        log.warn("Fail to lock job", e);
      }
    }
  }

  /**
   * If there is a jobname in the rules, this method will check if job matches the rule.
   * @param job
   * @param rule
   * @return
   */
  private static boolean isJobNameMaching(CtrlJob job, StormWallRule rule) {
    if (rule.getJobName() != null && !rule.getJobName().isEmpty()) {
      return rule.getJobName().equals(job.getEvt().getJob().getName());
    }
    // always true if no jobname is present
    return true;
  }

  /**
   * Check if the job attributes matches the rule.
   * @param job
   * @param rule
   * @return
   */
  private static boolean isEvtAttrMaching(CtrlJob job, StormWallRule rule) {
    List<String> jobEvtAttrToCompare = new ArrayList<>();
    // A job without event attributes never matches.
    if (job.getEvt().getAttr() == null) {
      return false;
    }

    // get the list of attributes from job, formatting to name=VALUE
    List<Attribute<String>> attrList = job.getEvt().getAttrList();
    for (Attribute<String> obj : attrList) {
      jobEvtAttrToCompare.add(obj.getName() + "=" + obj.get());
    }

    /** compare attribute lists */
    if (rule.getEvtAttr().size() == jobEvtAttrToCompare.size() && rule.getEvtAttr().containsAll(jobEvtAttrToCompare)) {
      return true;
    }

    return false;
  }

  /**
   * Convert the time.
   * Set default time if it's absent.
   * @param ruleTimeUntil
   * @return
   */
  private static int getTimeUntil(String ruleTimeUntil) {
    int timeUntil;
    try {
      // A null time gives the default, and so does an unparseable one via the catch.
      timeUntil = ruleTimeUntil != null ? TextCfg.getTime(ruleTimeUntil) : DEFAULT_TIME_UNTIL;
    } catch (CfgException e1) {
      log.warn("SUSPEND_JOB. Wrong format time_until. Will set default time 10 days.");
      timeUntil = DEFAULT_TIME_UNTIL;
    }
    return timeUntil;
  }

  /**
   * If rule has an activate attribute, use it.
   * @param rule
   * @return
   */
  private static Attributes<String> getActivateAttrMaching(StormWallRule rule) {
    Attributes<String> activateAttr = null;
    // Returns null when the rule has no activate attribute, including an empty string.
    if (rule.getActivateAttr() != null && !rule.getActivateAttr().isEmpty()) {
      activateAttr = new Attributes<>();
      String tmpAttr = rule.getActivateAttr();
      activateAttr = new Attributes<>(tmpAttr);
    }
    return activateAttr;
  }

  /**
   * At the moment of receiveing the command, verify if there is active jobs that matches the storm wall rules.
   */
  private void doSuspStopActiveJobs() {
    // Runs with doUnlock false. Every job in the map is cast to CtrlJob.
    Map<Long, IJob> jobs = dispatcher.getJobs();
    for (Map.Entry<Long, IJob> entry : jobs.entrySet()) {
      CtrlJob job = (CtrlJob) entry.getValue();
      doSuspStopJob(job, false);
    }
  }

  /**
   * Set the dispatcher used to stop or suspend the jobs.
   * @param dispatcher
   */
  public static void setDispatcher(CtrlDispAppl dispatcher) {
    // The constructor does not set this field. All static helpers use only the value set here, so
    // it must be set before rules are applied.
    SetEvtStormWall.dispatcher = dispatcher;
  }

  /**
   * Get a new sql connection.
   * @return
   */
  public static Connection getConnection() {
    try {
      // Also replaces the shared connection field, so later calls use the new one.
      connection = dispatcher.getConnection();
    } catch (SQLException e) {
      log.error("Can't get sql connection: " + e.getMessage()+ " ", e);
      throw new RuntimeException(e);
    }
    return connection;
  }

}
