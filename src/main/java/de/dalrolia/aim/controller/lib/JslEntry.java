package de.dalrolia.aim.controller.lib;

import java.util.Hashtable;

/**
 * A job select entry: the job declaration an event starts, the job
 * parameters and per-entry settings.
 */
public class JslEntry
{
  private JobDcl cfgJob;
  private Attributes<String> par = new Attributes<String>(Attributes.Type.PAR);
  private int eaSignific = 0;
  private String onError = null;
  private String onRetryFull = null;
  /** null: not set */
  private Boolean accountingOn = null;

  /** @param cfgJob the job declaration, may be null (set by setJobNPar) */
  public JslEntry(JobDcl cfgJob)
  {
    this.cfgJob = cfgJob;
  }

  public JobDcl getCfgJob()
  {
    return cfgJob;
  }

  /** @return the job name, null if there is no job */
  public String getName()
  {
    return cfgJob == null ? null : cfgJob.getName();
  }

  /** @return the job parameters */
  public Attributes<String> getPar()
  {
    return par;
  }

  public void addPar(Attribute<String> a)
  {
    par.put(a);
  }

  /**
   * sets job and parameters from JOBN_PAR=&lt;job name&gt; [NAME=VALUE ...]
   *
   * @param jobs the declared jobs by name
   * @param spec the JOBN_PAR text
   * @throws ParameterException if the job name is missing or unknown
   */
  public void setJobNPar(Hashtable<String, ? extends JobDcl> jobs, String spec) throws ParameterException
  {
    Attributes<String> words = new Attributes<String>(spec, Attributes.Type.POS);
    if (words.size() == 0 || words.elementAt(0).get() != null)
      throw new ParameterException("no job name in JOBN_PAR: " + spec);
    String name = words.remove(0).getName();
    JobDcl job = jobs.get(name);
    if (job == null)
      throw new ParameterException("job " + name + " not defined");
    cfgJob = job;
    while (words.size() > 0)
      addPar(words.remove(0));
  }

  /** @return number of significant event attributes, 0: all */
  public int getEaSignific()
  {
    return eaSignific;
  }

  public void setEaSignific(int eaSignific)
  {
    this.eaSignific = eaSignific;
  }

  /** @return the own ON_ERROR command, may be null */
  public String getOnError()
  {
    return onError;
  }

  public void setOnError(String onError)
  {
    this.onError = onError;
  }

  /** @return the own ON_RETRY_FULL command, may be null */
  public String getOnRetryFull()
  {
    return onRetryFull;
  }

  public void setOnRetryFull(String onRetryFull)
  {
    this.onRetryFull = onRetryFull;
  }

  /** @return the own accounting flag, meaningful if isAccountingOnSet() */
  public boolean getAccountingOn()
  {
    return accountingOn != null && accountingOn.booleanValue();
  }

  public void setAccountingOn(boolean accountingOn)
  {
    this.accountingOn = Boolean.valueOf(accountingOn);
  }

  public boolean isAccountingOnSet()
  {
    return accountingOn != null;
  }

  @Override
  public String toString()
  {
    return "job: " + getName() + ", par: " + par + ", eaSignific: " + eaSignific + ", onError: " + onError
        + ", onRetryFull: " + onRetryFull + ", accountingOn: " + accountingOn;
  }
}
