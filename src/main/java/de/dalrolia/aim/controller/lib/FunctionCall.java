package de.dalrolia.aim.controller.lib;

import java.util.List;

/**
 * One execution attempt of a step's function on a slave. It is identified by
 * job id, step number, step retry (all from the job step), sequence number,
 * sequence retry and call level. Values taken from the job step are read when
 * asked for, because the step may be attached later ({@link #setJobStep}).
 */
public abstract class FunctionCall
{
  /** the job step, may be null until {@link #setJobStep} */
  protected JobStep parent;
  /** the call level */
  protected int level;
  /** the return code */
  protected int rc = 0;
  /** the kind of the return code (1 communication error, 2 accepted, 3/4 result, 5 core function) */
  protected int rcType = 0;
  /** the command line actually executed */
  protected String real = null;
  /** the name of the executing slave */
  protected String slave = null;

  private Attributes<String> cmd;
  private final int stepLevel;
  private final int seqNo;
  private final int seqRetry;
  private long creationDate = System.currentTimeMillis();
  private long readyDate = 0;

  /**
   * @param cmd the command line split into words, may be null
   * @param parent the job step, may be null
   * @param stepLevel the exception level of the step at creation
   * @param seqNo position in the function's sequence, 1-based
   * @param seqRetry retry within the sequence, 1-based
   * @param level the call level
   */
  public FunctionCall(Attributes<String> cmd, JobStep parent, int stepLevel, int seqNo, int seqRetry, int level)
  {
    this.cmd = cmd;
    this.parent = parent;
    this.stepLevel = stepLevel;
    this.seqNo = seqNo;
    this.seqRetry = seqRetry;
    this.level = level;
  }

  /** drops the command line to save memory */
  public void shrink()
  {
    cmd = null;
  }

  /** @return the command line words, null if dropped or not loaded */
  public Attributes<String> getCmd()
  {
    return cmd;
  }

  /** @return the command line words as array */
  public String[] getCmdArr()
  {
    if (cmd == null)
      return new String[0];
    List<Attribute<String>> words = cmd.get();
    String[] ret = new String[words.size()];
    for (int x = 0; x < ret.length; x++)
      ret[x] = words.get(x).toString();
    return ret;
  }

  /** @return creation time in ms */
  public long getCreationDate()
  {
    return creationDate;
  }

  public void setCreationDate(long creationDate)
  {
    this.creationDate = creationDate;
  }

  /** @return the time the result arrived in ms, 0 while none arrived */
  public long getReadyDate()
  {
    return readyDate;
  }

  public void setReadyDate(long readyDate)
  {
    this.readyDate = readyDate;
  }

  /**
   * @return the name of the call towards the slave:
   *         jobId.stepNo.stepRetry.seqNo.seqRetry.level
   */
  public String getInstanceName()
  {
    return getInstanceNameWOL() + '.' + level;
  }

  /** @return the name of the call without the level: jobId.stepNo.stepRetry.seqNo.seqRetry */
  public String getInstanceNameWOL()
  {
    return "" + getJobId() + '.' + getStepNo() + '.' + getStepRetry() + '.' + seqNo + '.' + seqRetry;
  }

  /**
   * @return the name of the call for the logbook, with the step level:
   *         jobId.stepNo.stepRetry.stepLevel.seqNo.seqRetry.level
   */
  public String getInstanceName4Log()
  {
    return "" + getJobId() + '.' + getStepNo() + '.' + getStepRetry() + '.' + stepLevel + '.' + seqNo + '.'
        + seqRetry + '.' + level;
  }

  /** @return the job, null without step */
  public Job getJob()
  {
    return parent == null ? null : parent.getJob();
  }

  /** @return the job id, 0 without step */
  public long getJobId()
  {
    return parent == null ? 0 : parent.getJobId();
  }

  /** @return the job name, null without step */
  public String getJobName()
  {
    return parent == null ? null : parent.getJobName();
  }

  public JobStep getJobStep()
  {
    return parent;
  }

  public void setJobStep(JobStep js)
  {
    parent = js;
  }

  /** @return the function name of the step, null without step */
  public String getStepName()
  {
    return parent == null ? null : parent.getName();
  }

  /** @return the step number, 0 without step */
  public int getStepNo()
  {
    return parent == null ? 0 : parent.getStepNo();
  }

  /** @return the retry of the step, 0 without step */
  public int getStepRetry()
  {
    return parent == null ? 0 : parent.getRetry();
  }

  /** @return the exception level of the step at creation */
  public int getStepLevel()
  {
    return stepLevel;
  }

  /** @return the retry of the step, 0 without step */
  public int getRetryNo()
  {
    return getStepRetry();
  }

  /** @return the maximum retry of the step, 0 without step */
  public int getMaxRetry()
  {
    return parent == null ? 0 : parent.getMaxRetry();
  }

  public int getSeqNo()
  {
    return seqNo;
  }

  public int getSeqRetry()
  {
    return seqRetry;
  }

  public int getLevel()
  {
    return level;
  }

  public int getRc()
  {
    return rc;
  }

  public void setRc(int rc)
  {
    this.rc = rc;
  }

  public int getRcType()
  {
    return rcType;
  }

  public void setRcType(int rcType)
  {
    this.rcType = rcType;
  }

  /** @return the command line actually executed */
  public String getReal()
  {
    return real;
  }

  /** sets the executed command line from the words reported by the slave */
  public void setReal(String[] words)
  {
    StringBuilder buf = new StringBuilder();
    for (int x = 0; words != null && x < words.length; x++)
    {
      if (x > 0)
        buf.append(' ');
      buf.append(words[x]);
    }
    real = buf.toString();
  }

  /** sets the executed command line from the command words */
  public void setReal(Attributes<String> cmd)
  {
    real = cmd == null ? null : cmd.get(-1, ' ');
  }

  /** @return the name of the executing slave */
  public String getSlave()
  {
    return slave;
  }

  public void setSlave(String slave)
  {
    this.slave = slave;
  }

  @Override
  public String toString()
  {
    return getInstanceName4Log() + ", rc: " + rc + ", rcType: " + rcType + ", created: " + creationDate
        + ", ready: " + readyDate + ", slave: " + slave + ", real: " + real;
  }
}
