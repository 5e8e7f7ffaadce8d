package de.dalrolia.aim.controller.lib;

import java.util.Iterator;
import java.util.List;

/**
 * The runtime state of one step of a job: retry, exception level, status and
 * sequencing. The configuration comes from a {@link JobStepCfg}.
 * <p>
 * The status is a bit set (the job step status of the C master):
 * 0x1 ready to run, 0x2 waiting for the result of a running function call,
 * 0x4 suspended, 0x8 stopped, 0x10 terminated, 0x20 retry full, 0x40 delayed;
 * a slave also reports 0x80 emergency, 0x100 zombie and 0x800 killed.
 */
public abstract class JobStep
{
  static final int ST_READY = 0x1;
  static final int ST_WAIT4RESULT = 0x2;
  static final int ST_SUSPENDED = 0x4;
  static final int ST_STOPPED = 0x8;
  static final int ST_TERMINATED = 0x10;
  static final int ST_RETRYFULL = 0x20;
  static final int ST_DELAYED = 0x40;

  /** status bits and their names, for {@link #stat2Str(int)} */
  private static final int[] STAT_BITS = { ST_READY, ST_WAIT4RESULT, ST_SUSPENDED, ST_STOPPED, ST_TERMINATED,
      ST_RETRYFULL, ST_DELAYED, 0x80, 0x100, 0x800 };
  private static final String[] STAT_NAMES = { "READY", "WAIT4RESULT", "SUSPENDED", "STOPPED", "TERMINATED",
      "RETRYFULL", "DELAYED", "EMERGENCY", "ZOMBIE", "KILLED" };

  /** assign mode bits: assign before the function call (also / only) */
  private static final int ASSIGN_BEFORE_EXEC = 4096 | 8192;

  /** the configuration of the step, may be null */
  protected JobStepCfg cfg;

  private Job parent;
  private final int stepNo;
  private int retry = 0;
  private int level = 0;
  private int status = 0;
  private boolean seq = false;
  private String slaveExecution = null;

  /**
   * @param parent the job, may be null
   * @param cfg the configuration, may be null
   * @param stepNo the step number, 1-based
   */
  public JobStep(Job parent, JobStepCfg cfg, int stepNo)
  {
    this.parent = parent;
    this.cfg = cfg;
    this.stepNo = stepNo;
  }

  /**
   * copy for another job
   *
   * @param other the step to copy
   * @param newParent the job of the copy
   */
  protected JobStep(JobStep other, Job newParent)
  {
    parent = newParent;
    cfg = other.cfg;
    stepNo = other.stepNo;
    retry = other.retry;
    level = other.level;
    status = other.status;
    seq = other.seq;
    slaveExecution = other.slaveExecution;
  }

  /**
   * @param newParent the job of the copy
   * @return a copy of this step for the job
   */
  public abstract JobStep clone(Job newParent);

  /**
   * @param status a job step status
   * @return the names of the set bits, joined with '|'
   */
  public static String stat2Str(int status)
  {
    StringBuilder buf = new StringBuilder();
    int rest = status;
    for (int x = 0; x < STAT_BITS.length; x++)
    {
      if ((status & STAT_BITS[x]) != 0)
      {
        if (buf.length() > 0)
          buf.append('|');
        buf.append(STAT_NAMES[x]);
        rest &= ~STAT_BITS[x];
      }
    }
    if (rest != 0 || buf.length() == 0)
    {
      if (buf.length() > 0)
        buf.append('|');
      buf.append("0x").append(Integer.toHexString(rest));
    }
    return buf.toString();
  }

  public Job getJob()
  {
    return parent;
  }

  public void setParent(Job job)
  {
    parent = job;
  }

  public JobStepCfg getCfg()
  {
    return cfg;
  }

  /** @return the job id, 0 without job */
  public long getJobId()
  {
    return parent == null ? 0 : parent.getId();
  }

  /** @return the job name, null without job */
  public String getJobName()
  {
    return parent == null ? null : parent.getName();
  }

  /** @return the function name of the current level, null without configuration */
  public String getName()
  {
    return cfg == null ? null : cfg.getName(level);
  }

  public int getStepNo()
  {
    return stepNo;
  }

  /** @return the current attempt, 0 = never run, 1 = first attempt */
  public int getRetry()
  {
    return retry;
  }

  public void setRetry(int retry)
  {
    this.retry = retry;
  }

  /** starts the next attempt */
  public void incRetry()
  {
    retry++;
  }

  public int getMaxRetry()
  {
    return cfg == null ? 0 : cfg.getMaxRetry();
  }

  /** @return the delay between attempts in seconds */
  public int getRetryDelay()
  {
    return cfg == null ? 0 : cfg.getRetryDelay();
  }

  /** @return the delay before the first attempt in seconds */
  public int getDelay()
  {
    return cfg == null ? 0 : cfg.getDelay();
  }

  /** @return the maximum run time of a function call in seconds, 0 = unlimited */
  public int getMaxExecTime()
  {
    return cfg == null ? 0 : cfg.getMaxExecTime();
  }

  /** @return the exception level: 0 = the step's function, k = the function of the k-th rc reaction */
  public int getLevel()
  {
    return level;
  }

  public void setLevel(int level)
  {
    this.level = level;
  }

  /** @return the status bits (see class comment) */
  public int getStatus()
  {
    return status;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  /** @return true if the step is sequentialised with the same step of other jobs */
  public boolean isSeq()
  {
    return seq;
  }

  public void setSeq(boolean seq)
  {
    this.seq = seq;
  }

  /**
   * @return the name of the step sequence: job name and step number, followed by
   *         the significant event attributes of the job
   */
  public String getSeqName()
  {
    StringBuilder buf = new StringBuilder();
    buf.append(getJobName()).append('.').append(stepNo);
    if (parent != null && parent.getEvt() != null)
      buf.append(' ').append(parent.getEvt().getAttr(parent.getEaSignific()));
    return buf.toString();
  }

  /**
   * @return the parameters of the current level: those of the step at level 0,
   *         those of the k-th rc reaction at level k
   */
  public Attributes<String> getVars()
  {
    Attributes<String> vars = new Attributes<String>(Attributes.Type.PAR);
    if (cfg == null)
      return vars;
    Iterator<Attribute<String>> it = null;
    if (level <= 0)
      it = cfg.getParIt();
    else
    {
      List<CfgRcEntry> rcList = cfg.getRclist();
      if (level <= rcList.size())
      {
        CfgJobStepRcReaction rcr = cfg.getRcClass().get(rcList.get(level - 1));
        if (rcr != null && rcr.getPar() != null)
          it = rcr.getParIt();
      }
    }
    while (it != null && it.hasNext())
      vars.put(it.next());
    return vars;
  }

  /**
   * @param mask assign mode bits
   * @return true if the configured assign modes contain all bits of mask
   */
  public boolean assignModesContains(int mask)
  {
    return cfg != null && (cfg.getAssignModes() & mask) == mask;
  }

  /** @return true if the assignments are executed before a function call is created */
  public boolean assignModeContainsBefore()
  {
    return cfg != null && (cfg.getAssignModes() & ASSIGN_BEFORE_EXEC) != 0;
  }

  /** @return the error class for RCB accounting */
  public String getErrorClass()
  {
    return cfg == null ? null : cfg.getErrorClass();
  }

  /** @return true if the results are written to the RCB log */
  public boolean getRcbLog()
  {
    return cfg != null && cfg.getRcbLog();
  }

  /** @return true if the step marks the logical end of the job */
  public boolean getLogicalEndFlag()
  {
    return cfg != null && cfg.getLogicalEndFlag();
  }

  /** @return the name of the slave that runs the current function call */
  public String getSlaveExecution()
  {
    return slaveExecution;
  }

  public void setSlaveExecution(String slave)
  {
    slaveExecution = slave;
  }

  /** sets or clears the bit "waiting for the result" */
  public void setActive(boolean active)
  {
    if (active)
      status |= ST_WAIT4RESULT;
    else
      status &= ~ST_WAIT4RESULT;
  }

  /** sets or clears the bit "delayed" */
  public void setDelayed(boolean delayed)
  {
    if (delayed)
      status |= ST_DELAYED;
    else
      status &= ~ST_DELAYED;
  }

  /** clears the bit "suspended" */
  public void setActivate()
  {
    status &= ~ST_SUSPENDED;
  }

  /** sets the bit "suspended" */
  public void setSuspended()
  {
    status |= ST_SUSPENDED;
  }

  /** all attempts failed */
  public void setRetryFull()
  {
    status = ST_RETRYFULL;
  }

  /** the job was stopped in this step */
  public void setStopped()
  {
    status = ST_STOPPED;
  }

  /** the step is done */
  public void setTerminated()
  {
    status = ST_TERMINATED;
  }

  @Override
  public String toString()
  {
    return "JobStep " + getJobId() + '.' + stepNo + '.' + retry + " level: " + level + ", name: " + getName()
        + ", status: " + status + " (" + stat2Str(status) + "), seq: " + seq + ", slave: " + slaveExecution;
  }
}
