package de.dalrolia.aim.controller.lib;

import java.util.List;

/**
 * The event that started a job; its id is the job id. It holds the event
 * attributes (SENDER, RECEIVER, OBJ_CLASS, ...), the event parameters and the
 * event data. Attributes and parameters that are null are not loaded (or were
 * dropped by {@link #shrink()}); subclasses reload them.
 */
public class Event
{
  /** event type bit: timer event */
  private static final int TYPE_TIMER = 0x2;
  /** event type bit: sync event */
  private static final int TYPE_SYNC = 0x80;

  /** the event attributes, null if not loaded */
  protected Attributes<String> attr;
  /** the event parameters, null if not loaded */
  protected Attributes<String> params;

  private final long id;
  private Job job = null;
  private int type = 0;
  private String initiator = "";
  private String initiatorHost = "";
  private String refNo = "";
  private String corefuncId = "";
  private int jslLine = 0;

  /**
   * an event whose attributes and parameters are not loaded
   *
   * @param id the event (= job) id
   */
  public Event(long id)
  {
    this.id = id;
  }

  /**
   * a new event
   *
   * @param id the event (= job) id
   * @param attrString the attributes, "NAME=VALUE NAME=VALUE ..."
   */
  public Event(long id, String attrString)
  {
    this.id = id;
    attr = attrString == null ? new Attributes<String>() : new Attributes<String>(attrString);
    params = new Attributes<String>();
  }

  /**
   * cuts a string to at most max characters
   *
   * @param s the string, may be null
   * @param max the maximum length
   * @return s or its first max characters
   */
  public static String truncateByIndex(String s, int max)
  {
    if (s == null || s.length() <= max)
      return s;
    return s.substring(0, max);
  }

  public long getId()
  {
    return id;
  }

  /** @return the job created for this event, or null */
  public Job getJob()
  {
    return job;
  }

  public void setJob(Job job)
  {
    this.job = job;
  }

  /** @return the event attributes, null if not loaded */
  public Attributes<String> getAttr()
  {
    return attr;
  }

  /**
   * @param name attribute name
   * @return the attribute value, null if there is none or the attributes are not loaded
   */
  public String getAttr(String name)
  {
    return attr == null ? null : attr.get(name);
  }

  /**
   * @param n number of attributes, &lt;= 0: all
   * @return the first n attributes as "N=V N=V", null if not loaded
   */
  public String getAttr(int n)
  {
    return attr == null ? null : attr.get(n);
  }

  /** appends an event attribute */
  public void addAttr(String name, String value)
  {
    if (attr == null)
      attr = new Attributes<String>();
    attr.put(new Attribute<String>(name, value));
  }

  /** @return the ordered attributes, null if not loaded */
  public List<Attribute<String>> getAttrList()
  {
    return attr == null ? null : attr.get();
  }

  /** @return the event parameters, null if not loaded */
  public Attributes<String> getParams()
  {
    return params;
  }

  /** appends an event parameter */
  public void addParam(String name, String value)
  {
    if (params == null)
      params = new Attributes<String>();
    params.put(new Attribute<String>(name, value));
  }

  /** @return the ordered parameters, null if not loaded */
  public List<Attribute<String>> getParamList()
  {
    return params == null ? null : params.get();
  }

  /** @return the parameters as "N=V N=V", empty if none */
  public String getParamString()
  {
    return params == null ? "" : params.get(-1);
  }

  /**
   * @param name name of an event parameter or attribute
   * @return the value of the parameter, else of the attribute, else null
   */
  public String getVar(String name)
  {
    String value = params == null ? null : params.get(name);
    if (value == null)
      value = getAttr(name);
    return value;
  }

  /** @return the type bits: 0x1 slave, 0x2 timer, 0x4 user, 0x40 emergency, 0x80 sync */
  public int getType()
  {
    return type;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  /** @return true for an event of the internal clock (timer event) */
  public boolean isTimeEvent()
  {
    return (type & TYPE_TIMER) != 0;
  }

  /** marks the event as timer event (clock) or not */
  public void setTimeEvent(boolean time)
  {
    if (time)
      type |= TYPE_TIMER;
    else
      type &= ~TYPE_TIMER;
  }

  /** @return true if the initiator waits for the workflow result */
  public boolean isSyncEvent()
  {
    return (type & TYPE_SYNC) != 0;
  }

  public String getInitiator()
  {
    return initiator;
  }

  public void setInitiator(String initiator)
  {
    this.initiator = initiator;
  }

  public String getInitiatorHost()
  {
    return initiatorHost;
  }

  public void setInitiatorHost(String initiatorHost)
  {
    this.initiatorHost = initiatorHost;
  }

  /** @return the EDI reference number */
  public String getRefNo()
  {
    return refNo;
  }

  public void setRefNo(String refNo)
  {
    this.refNo = refNo;
  }

  public String getCorefuncId()
  {
    return corefuncId;
  }

  public void setCorefuncId(String corefuncId)
  {
    this.corefuncId = corefuncId;
  }

  /** @return the line of the job select entry that matched */
  public int getJslLine()
  {
    return jslLine;
  }

  public void setJslLine(int jslLine)
  {
    this.jslLine = jslLine;
  }

  /** drops attributes and parameters to save memory; they are reloaded on demand */
  public void shrink()
  {
    attr = null;
    params = null;
  }

  @Override
  public String toString()
  {
    return "Event id: " + id + ", type: " + type + ", initiator: " + initiator + '@' + initiatorHost
        + ", refNo: " + refNo + ", attr: " + (attr == null ? "<not loaded>" : attr.get(-1))
        + ", param: " + (params == null ? "<not loaded>" : params.get(-1));
  }
}
