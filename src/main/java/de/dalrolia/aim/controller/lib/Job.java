package de.dalrolia.aim.controller.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory state of one job instance: status, steps, variables and the
 * components of its EDI object. The id is the id of the triggering event.
 * <p>
 * Job status: 1 OK (ready), 2 ERROR (retry full), 3 RETRY, 4 REMOVE (ended),
 * 5 ACTIVE (a function call runs), 6 STOPPED; suspension is a separate flag.
 * The variable table and the components are null while not loaded (the
 * variable table also after {@link #shrink()}).
 */
public class Job
{
  /** the job status codes 1..6 as text */
  private static final String[] STATUS_TEXT = { "OK", "ERROR", "RETRY", "REMOVE", "ACTIVE", "STOPPED" };

  /** bit of the old (C master) job state: job is suspended */
  private static final int OLD_STATE_SUSPENDED = 4;

  /** the active step, 1-based */
  protected int activeStep = 1;
  /** the steps, index = step number - 1 */
  protected List<JobStep> steps = new ArrayList<JobStep>();
  /** the job select entry that created the job, may be null */
  protected JslEntry jslEntry;

  private long id;
  private long creationDate;
  private Event evt;
  private int prio = 0;
  private int status = 1;
  private boolean seq = false;
  private boolean suspended = false;
  private Hashtable<String, Value<String>> varTable = null;
  private Map<String, EdiComp> comps = null;
  private Slave compSlave = null;

  /**
   * copy, to restore the job later (rollback)
   *
   * @param other the job to copy
   */
  public Job(Job other)
  {
    copyFrom(other);
  }

  /**
   * a new job
   *
   * @param creationDate creation time in ms
   * @param evt the triggering event, its id is the job id
   * @param jsl the job select entry, may be null
   */
  public Job(long creationDate, Event evt, JslEntry jsl)
  {
    this.creationDate = creationDate;
    this.evt = evt;
    this.id = evt == null ? 0 : evt.getId();
    this.jslEntry = jsl;
  }

  /**
   * maps an object status of the C master to the job status
   *
   * @param cObjectStatus the C object status
   * @return the job status, null if the code is unknown
   */
  public static Integer cToJavaStatus(int cObjectStatus)
  {
    if (cObjectStatus >= 1 && cObjectStatus <= STATUS_TEXT.length)
      return Integer.valueOf(cObjectStatus);
    return null;
  }

  /** takes over the state of another job (rollback) */
  protected void initFromJob(Job other)
  {
    copyFrom(other);
  }

  /** copies the state; steps, components and variables are copied for this job */
  private void copyFrom(Job other)
  {
    id = other.id;
    creationDate = other.creationDate;
    evt = other.evt;
    jslEntry = other.jslEntry;
    prio = other.prio;
    status = other.status;
    seq = other.seq;
    suspended = other.suspended;
    activeStep = other.activeStep;
    compSlave = other.compSlave;
    steps = new ArrayList<JobStep>(other.steps.size());
    for (JobStep js : other.steps)
      steps.add(js == null ? null : js.clone(this));
    varTable = other.varTable == null ? null : new Hashtable<String, Value<String>>(other.varTable);
    if (varTable != null)
      for (Map.Entry<String, Value<String>> e : varTable.entrySet())
        if (e.getValue() instanceof Variable)
          e.setValue(((Variable<String, ?>) e.getValue()).copy());
    if (other.comps == null)
      comps = null;
    else
    {
      comps = new LinkedHashMap<String, EdiComp>();
      for (EdiComp c : other.comps.values())
        comps.put(c.getName(), c.clone(this));
    }
  }

  public long getId()
  {
    return id;
  }

  /** @return the job name of the job select entry, null if there is none */
  public String getName()
  {
    return jslEntry == null ? null : jslEntry.getName();
  }

  /** @return creation time in ms */
  public long getCreationDate()
  {
    return creationDate;
  }

  public int getPrio()
  {
    return prio;
  }

  public void setPrio(int prio)
  {
    this.prio = prio;
  }

  /** @return the job status (1..6, see class comment) */
  public int getStatus()
  {
    return status;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  /** @return the job status as text */
  public String getStatusText()
  {
    return statusText(getStatus());
  }

  /** @return the object status as text, SUSPENDED for a suspended job */
  public String getObjStatusText()
  {
    return isSuspended() ? "SUSPENDED" : statusText(getObjectStatus());
  }

  /** @return the object status reported to the object browser (the C object status) */
  public int getObjectStatus()
  {
    return getStatus();
  }

  /** @return the job state of the old C master: bit 4 = suspended */
  public int getOldStatus()
  {
    return isSuspended() ? OLD_STATE_SUSPENDED : 0;
  }

  private static String statusText(int status)
  {
    if (status >= 1 && status <= STATUS_TEXT.length)
      return STATUS_TEXT[status - 1];
    return "unknown(" + status + ')';
  }

  /** @return true if the job is sequentialised with other jobs */
  public boolean isSeq()
  {
    return seq;
  }

  public void setSeq(boolean seq)
  {
    this.seq = seq;
  }

  public boolean isSuspended()
  {
    return suspended;
  }

  public void setSuspended()
  {
    suspended = true;
  }

  public void setUnsuspended()
  {
    suspended = false;
  }

  public Event getEvt()
  {
    return evt;
  }

  public void setEvent(Event evt)
  {
    this.evt = evt;
  }

  /** @return the job select entry, may be null */
  public JslEntry getJsl()
  {
    return jslEntry;
  }

  /** @return the number of significant event attributes of the job select entry */
  public int getEaSignific()
  {
    return jslEntry == null ? 0 : jslEntry.getEaSignific();
  }

  /** @return the job parameters of the job select entry, null if there is none */
  public Attributes<String> getPar()
  {
    return jslEntry == null ? null : jslEntry.getPar();
  }

  /** @return the active step number, 1-based */
  public int getActiveStep()
  {
    return activeStep;
  }

  /** @return the active step, null if there is none */
  public JobStep getCurrentStep()
  {
    return getStep(getActiveStep());
  }

  /**
   * @return the step that runs next: the first step from the active one on
   *         that is not terminated, null if there is none
   */
  public JobStep getNextJs()
  {
    for (int x = Math.max(getActiveStep(), 1); x <= steps.size(); x++)
    {
      JobStep js = steps.get(x - 1);
      if (js != null && (js.getStatus() & JobStep.ST_TERMINATED) == 0)
        return js;
    }
    return null;
  }

  /**
   * @param stepNo the step number, 1-based
   * @return the step, null if there is none
   */
  public JobStep getStep(int stepNo)
  {
    if (stepNo < 1 || stepNo > steps.size())
      return null;
    return steps.get(stepNo - 1);
  }

  /** appends the next step */
  public void addStep(JobStep js)
  {
    steps.add(js);
  }

  /** @return the steps that are sequentialised */
  public List<JobStep> getSeqSteps()
  {
    List<JobStep> ret = new ArrayList<JobStep>();
    for (JobStep js : steps)
    {
      if (js != null && js.isSeq())
        ret.add(js);
    }
    return ret;
  }

  /**
   * drops the variables to save memory; they are reloaded on demand. The
   * components stay: a finished job is shrunk before its removal, which
   * archives them by name (IJob.execArchiveCmd, getComp) without reloading.
   */
  public void shrink()
  {
    varTable = null;
  }

  /** @return the variable table, null if not loaded */
  public Hashtable<String, Value<String>> getVarTable()
  {
    return varTable;
  }

  public void setEmptyVarTable()
  {
    varTable = new Hashtable<String, Value<String>>();
  }

  /**
   * @param name variable name
   * @return the variable, null if there is none or the table is not loaded
   */
  public Value<String> getVar(String name)
  {
    return varTable == null ? null : varTable.get(name);
  }

  /**
   * puts a variable into the table, without saving it; a variable of that
   * name already there takes the new value, so it keeps its number and is
   * updated, not inserted again, when saved
   */
  protected void setInternalVar(String name, Value<String> value)
  {
    if (varTable == null)
      setEmptyVarTable();
    Value<String> old = varTable.get(name);
    if (old != null)
      old.updateValue(value.get());
    else
      varTable.put(name, value);
  }

  /** @return the components, null if not loaded */
  public Collection<EdiComp> getAllComps()
  {
    return comps == null ? null : comps.values();
  }

  public void setEmptyComps()
  {
    comps = new LinkedHashMap<String, EdiComp>();
  }

  /**
   * @param name component name
   * @return the component, null if there is none or they are not loaded
   */
  public EdiComp getComp(String name)
  {
    return comps == null ? null : comps.get(name);
  }

  /** adds a component, replacing one of the same name */
  public void addComp(EdiComp comp)
  {
    if (comps == null)
      setEmptyComps();
    comps.put(comp.getName(), comp);
  }

  /** @return the number of components, 0 if not loaded */
  public int getCompSize()
  {
    return comps == null ? 0 : comps.size();
  }

  /** @return the slave that holds the component files */
  public Slave getCompSlave()
  {
    return compSlave;
  }

  public void setCompSlave(Slave compSlave)
  {
    this.compSlave = compSlave;
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    buf.append("Job id: ").append(id);
    buf.append(", name: ").append(jslEntry == null ? null : jslEntry.getName());
    buf.append(", status: ").append(status).append(suspended ? " suspended" : "");
    buf.append(", prio: ").append(prio).append(", seq: ").append(seq);
    buf.append(", active step: ").append(activeStep).append('/').append(steps.size());
    buf.append(", vars: ").append(varTable == null ? "<not loaded>" : "" + varTable.size());
    buf.append(", comps: ").append(comps == null ? "<not loaded>" : "" + comps.size());
    for (Iterator<JobStep> it = steps.iterator(); it.hasNext();)
      buf.append("\n  ").append(it.next());
    return buf.toString();
  }
}
