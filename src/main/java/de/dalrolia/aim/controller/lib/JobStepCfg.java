package de.dalrolia.aim.controller.lib;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Configuration of one step of a job declaration: the function per level,
 * retry policy, times, assign modes, level-0 parameters and the ordered
 * return-code reactions. Level 0 is the step's own function, level k the
 * function of the k-th rc reaction.
 */
public class JobStepCfg
{
  private String name;
  private int step;
  private int maxRetry = 1;
  private int retryDelay = 0;
  private int delay = 0;
  private int maxExecTime = 0;
  private int assignModes = 0;
  private String errorClass = null;
  private boolean rcbLog = false;
  private boolean logicalEnd = false;
  private Attributes<String> par = new Attributes<String>(Attributes.Type.PAR);
  private List<CfgRcEntry> rclist = new ArrayList<CfgRcEntry>();
  private Hashtable<CfgRcEntry, CfgJobStepRcReaction> rcClass = new Hashtable<CfgRcEntry, CfgJobStepRcReaction>();

  /**
   * @param spec the function name, optionally followed by NAME=VALUE words
   *          that become the level-0 parameters (JOBSTEP=&lt;fctn&gt; A=B)
   * @param step step number, 1..n
   */
  public JobStepCfg(String spec, int step)
  {
    this.step = step;
    Attributes<String> words = new Attributes<String>(spec, Attributes.Type.POS);
    if (words.size() > 0)
      name = words.remove(0).toString();
    while (words.size() > 0)
      addPar(words.remove(0));
  }

  public int getStep()
  {
    return step;
  }

  /**
   * @param level 0: the step's own function, k: the function of the k-th rc reaction
   * @return the function name of the level, null if there is no such level
   */
  public String getName(int level)
  {
    if (level == 0)
      return name;
    if (level < 0 || level > rclist.size())
      return null;
    CfgJobStepRcReaction r = rcClass.get(rclist.get(level - 1));
    return r == null ? null : r.getFctn();
  }

  /**
   * The level to switch to after a function call ended with rc: the position
   * (1..n) of the first rc class matching rc if its reaction calls a function
   * (FCTN, ON_JS_RETRY_FULL) and the retries of the step are used up,
   * otherwise 0.
   *
   * @param rc return code of the last call
   * @param retryNo retry of the step of the last call
   * @param maxRetry maximum retries of the step
   * @return the new level
   */
  public int getLevel(int rc, int retryNo, int maxRetry)
  {
    for (int x = 0; x < rclist.size(); x++)
    {
      CfgRcEntry e = rclist.get(x);
      if (e.match(rc))
      {
        CfgJobStepRcReaction r = rcClass.get(e);
        if (r != null && r.getAction() != CfgJobStepRcReaction.Action.NEXT_JOB_STEP && retryNo >= maxRetry)
          return x + 1;
        return 0;
      }
    }
    return 0;
  }

  public int getMaxRetry()
  {
    return maxRetry;
  }

  public void setMaxRetry(int maxRetry)
  {
    this.maxRetry = maxRetry;
  }

  /** @return seconds between step retries */
  public int getRetryDelay()
  {
    return retryDelay;
  }

  public void setRetryDelay(int retryDelay)
  {
    this.retryDelay = retryDelay;
  }

  /** @return seconds to wait before the step starts */
  public int getDelay()
  {
    return delay;
  }

  public void setDelay(int delay)
  {
    this.delay = delay;
  }

  /** @return maximum execution time in seconds, 0: unlimited */
  public int getMaxExecTime()
  {
    return maxExecTime;
  }

  public void setMaxExecTime(int maxExecTime)
  {
    this.maxExecTime = maxExecTime;
  }

  /** @return the assign mode bits */
  public int getAssignModes()
  {
    return assignModes;
  }

  public void setAssignModes(int assignModes)
  {
    this.assignModes = assignModes;
  }

  /** adds the bits of an assign mode */
  public void addAssignMode(int mode)
  {
    assignModes |= mode;
  }

  public String getErrorClass()
  {
    return errorClass;
  }

  public void setErrorClass(String errorClass)
  {
    this.errorClass = errorClass;
  }

  public boolean getRcbLog()
  {
    return rcbLog;
  }

  public void setRcbLog(boolean rcbLog)
  {
    this.rcbLog = rcbLog;
  }

  public boolean getLogicalEndFlag()
  {
    return logicalEnd;
  }

  public void setLogicalEndFlag(boolean logicalEnd)
  {
    this.logicalEnd = logicalEnd;
  }

  /** @return the level-0 parameters */
  public Iterator<Attribute<String>> getParIt()
  {
    return par.iterator(0);
  }

  public void addPar(Attribute<String> a)
  {
    par.put(a);
  }

  /** @return rc class to reaction, modifiable */
  public Hashtable<CfgRcEntry, CfgJobStepRcReaction> getRcClass()
  {
    return rcClass;
  }

  /** @return the rc classes in configuration order, modifiable */
  public List<CfgRcEntry> getRclist()
  {
    return rclist;
  }

  @Override
  public String toString()
  {
    return step + ":" + name + (par.size() > 0 ? " " + par : "");
  }
}
