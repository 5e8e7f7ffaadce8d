package de.dalrolia.aim.controller.master.command;

import java.util.List;

/**
 * Stormwall rule.<br>
 * - STOP_JOB action will stop the matching job.<br>
 * - SUSPEND_JOB action will suspend the mattching job and activate it according to the conditions defined in the rule.<br>
 * This rule is set by the command set_storm_wall.<br>
 */
public class StormWallRule {

  public final static String SUSPEND_JOB = "SUSPEND_JOB";
  public final static String STOP_JOB = "STOP_JOB";
  public final static String CLEAR_ALL_RULES = "ALL";
  /**
   * Stays null if the command gave neither keyword. Such a rule is never applied.
   */
  private String action;
  private String jobName;
  /**
   * Kept as raw text and parsed only when a job is suspended.
   */
  private String timeUntil;
  private String activateAttr;
  /**
   * Entries are "name=value" strings exactly as given in the command.
   */
  private List<String> evtAttr;

  /**
   * Type of action : STOP_JOB or SUSPEND_JOB.
   */
  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  /**
   * Name of the ACT to be compared.
   */
  public String getJobName() {
    return jobName;
  }

  public void setJobName(String jobName) {
    this.jobName = jobName;
  }

  /**
   * TIME UNTIL for the SUSPEND_JOB
   */
  public String getTimeUntil() {
    return timeUntil;
  }

  public void setTimeUntil(String timeUntil) {
    this.timeUntil = timeUntil;
  }

  /**
   * ACTIVATE_ATTR from the EVT for compare the SUSPEND_JOB
   */
  public String getActivateAttr() {
    return activateAttr;
  }

  public void setActivateAttr(String activateAttr) {
    this.activateAttr = activateAttr;
  }

  /**
   * EVT_ATTR from the EVT to be compared
   */
  public List<String> getEvtAttr() {
    return evtAttr;
  }

  public void setEvtAttr(List<String> evtAttr) {
    this.evtAttr = evtAttr;
  }

  /**
   * All five fields are compared null-safely. evtAttr uses List.equals, so element order matters.
   * addRule relies on this to skip duplicate rules.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;

    if (obj != null && obj instanceof StormWallRule) {
      StormWallRule that = (StormWallRule) obj;
      return ((this.getAction() == null)
          ? that.getAction() == null
          : this.getAction().equals(that.getAction()))
              && (this.getJobName() == null
                  ? that.getJobName() == null : this.getJobName().equals(that.getJobName()))
              && (this.getTimeUntil() == null
                  ? that.getTimeUntil() == null : this.getTimeUntil().equals(that.getTimeUntil()))
              && (this.getActivateAttr() == null ? that.getActivateAttr() == null
                  : this.getActivateAttr().equals(that.getActivateAttr()))
              && (this.getEvtAttr() == null ? that.getEvtAttr() == null : this.getEvtAttr().equals(that.getEvtAttr()));
    }

    return false;
  }

  @Override
  public String toString() {
    // Used in the add, duplicate and stop/suspend log lines.
    return " action=" + this.action + " jobName=" + this.jobName + " timeUntil=" + timeUntil + " activateAttr="
        + this.activateAttr + " evtAttr=" + this.evtAttr;
  }
}
