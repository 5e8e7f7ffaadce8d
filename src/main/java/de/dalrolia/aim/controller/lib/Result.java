package de.dalrolia.aim.controller.lib;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The result of a function call, reported by a slave or made by a builtin.
 * An internal result carries the identity of the call (job id, step number,
 * step retry, step level, sequence number, sequence retry, call level); an
 * external ("old style") result only an id string and belongs to no job.
 * The result also carries the variables and EDI object components the call
 * set.
 */
public class Result
{
  private final long jobId;
  private final int stepNo;
  private final int stepRetry;
  private final int stepLevel;
  private final int fcSeqNo;
  private final int fcSeqRetry;
  private final int fcLevel;
  private final String externId;
  private final int rcType;
  private int rc;
  private final String protfile;
  private final String senderHost;
  private Hashtable<String, Value<String>> vars = null;
  private final List<EdiComp> comps = new ArrayList<EdiComp>();

  /**
   * the identity of a call only, to compare it with the awaited one;
   * a negative field is not compared
   */
  public Result(long jobId, int stepNo, int stepRetry, int stepLevel, int fcSeqNo, int fcSeqRetry, int fcLevel)
  {
    this(jobId, stepNo, stepRetry, stepLevel, fcSeqNo, fcSeqRetry, fcLevel, 0, 0, null, null);
  }

  /**
   * the result of a call of a job
   *
   * @param rcType kind of the return code
   * @param rc the return code
   * @param protfile path of the protocol file, may be null
   * @param senderHost host that sent the result, may be null
   */
  public Result(long jobId, int stepNo, int stepRetry, int stepLevel, int fcSeqNo, int fcSeqRetry, int fcLevel,
      int rcType, int rc, String protfile, String senderHost)
  {
    this.jobId = jobId;
    this.stepNo = stepNo;
    this.stepRetry = stepRetry;
    this.stepLevel = stepLevel;
    this.fcSeqNo = fcSeqNo;
    this.fcSeqRetry = fcSeqRetry;
    this.fcLevel = fcLevel;
    this.externId = null;
    this.rcType = rcType;
    this.rc = rc;
    this.protfile = protfile;
    this.senderHost = senderHost;
  }

  /**
   * an external result; it belongs to no job (job id 0)
   *
   * @param externId the id string of the result
   */
  public Result(String externId, int rcType, int rc, String protfile, String senderHost)
  {
    this.jobId = 0;
    this.stepNo = 0;
    this.stepRetry = 0;
    this.stepLevel = 0;
    this.fcSeqNo = 0;
    this.fcSeqRetry = 0;
    this.fcLevel = 0;
    this.externId = externId;
    this.rcType = rcType;
    this.rc = rc;
    this.protfile = protfile;
    this.senderHost = senderHost;
  }

  public long getJobId()
  {
    return jobId;
  }

  public int getStepNo()
  {
    return stepNo;
  }

  public int getStepRetry()
  {
    return stepRetry;
  }

  public int getStepLevel()
  {
    return stepLevel;
  }

  public int getFcSeqNo()
  {
    return fcSeqNo;
  }

  public int getFcSeqRetry()
  {
    return fcSeqRetry;
  }

  public int getFcLevel()
  {
    return fcLevel;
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

  /** @return path of the protocol file, may be null */
  public String getProtfile()
  {
    return protfile;
  }

  public String getSenderHost()
  {
    return senderHost;
  }

  /** @return true for an external result without job identity */
  public boolean isExtern()
  {
    return externId != null;
  }

  public String getExternId()
  {
    return externId;
  }

  /**
   * @return name of the call like {@link FunctionCall#getInstanceName()}, the
   *         id string for an external result
   */
  public String getInstanceName()
  {
    return isExtern() ? externId : getInstanceNameWOL() + '.' + fcLevel;
  }

  /**
   * @return name of the call like {@link FunctionCall#getInstanceName4Log()},
   *         the id string for an external result
   */
  public String getInstanceName4Log()
  {
    if (isExtern())
      return externId;
    return "" + jobId + '.' + stepNo + '.' + stepRetry + '.' + stepLevel + '.' + fcSeqNo + '.' + fcSeqRetry + '.'
        + fcLevel;
  }

  /**
   * @return name of the call like {@link FunctionCall#getInstanceNameWOL()},
   *         the id string for an external result
   */
  public String getInstanceNameWOL()
  {
    if (isExtern())
      return externId;
    return "" + jobId + '.' + stepNo + '.' + stepRetry + '.' + fcSeqNo + '.' + fcSeqRetry;
  }

  /** @return the variables set by the call, null if none */
  public Hashtable<String, Value<String>> getVars()
  {
    return vars;
  }

  public void setVar(String name, Value<String> value)
  {
    if (vars == null)
      vars = new Hashtable<String, Value<String>>();
    vars.put(name, value);
  }

  /** @return the components reported by the call, never null */
  public List<EdiComp> getComps()
  {
    return comps;
  }

  public void addEdiComp(EdiComp comp)
  {
    comps.add(comp);
  }

  @Override
  public String toString()
  {
    return "Result " + getInstanceName4Log() + ", rcType: " + rcType + ", rc: " + rc + ", protfile: " + protfile
        + ", sender: " + senderHost + ", vars: " + vars + ", comps: " + comps.size();
  }
}
