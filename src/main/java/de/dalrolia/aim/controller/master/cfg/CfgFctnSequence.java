/*
 * Describes one configured function sequence: the command to run, the slaves it may run on,
 * grouping, call and retry limits, and priority. It also holds an ordered list of return-code
 * entries, each mapped to a reaction. Instances are built from configuration through the setters
 * or read back with the stream constructor, and write emits fields in exactly the order that
 * constructor reads them. At run time getLevel turns a return code into a level, createFc builds
 * the call for that level, and getRcReaction picks the reaction for a code at a given level.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.CfgRcEntry;
import de.dalrolia.aim.controller.lib.ClusterStream;
import de.dalrolia.aim.controller.master.CtrlFunctionCall;
import de.dalrolia.aim.controller.master.IJobStep;
import de.dalrolia.aim.controller.master.SlaveHandler;
import de.dalrolia.aim.controller.master.TreeSlave;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CfgFctnSequence {
  private static Log log = LogFactory.getLog("master.cfg.CfgFctnSequence");
  /**
   * Slaves resolved by name; ignored by getSlaves when the sequence is built-in.
   */
  private List<SlaveHandler> slaves = new ArrayList<SlaveHandler>(1);
  private String name;
  private String cmd = null;
  private String groupName = null;
  /**
   * Cached result of checking groupName for "$("; kept in step by setGroupName and the stream
   * constructor.
   */
  private boolean groupNameMustEval = false;
  private int maxCalls = 1;
  private int maxRetry = 1;
  private boolean bomSlave = false;
  private boolean isBuiltin = false;
  private int prio = 0;

  /**
   * Order matters: a level is the 1-based position of an entry in this list, and the first
   * matching entry wins.
   */
  private List<CfgRcEntry> rclist = new ArrayList<CfgRcEntry>();
  /**
   * Reaction for each entry of rclist; addRcClass adds to both so they stay in step.
   */
  private Hashtable<CfgRcEntry, CfgFctnRcReaction> rcclass = new Hashtable<CfgRcEntry, CfgFctnRcReaction>(
      0);
  private CfgRc cfgRc;
  /**
   * Kept only in memory; write does not serialize it.
   */
  private List<CfgSlaveEntry> slaveEntryList = new ArrayList<CfgSlaveEntry>(1);

  public Hashtable<CfgRcEntry, CfgFctnRcReaction> getRcclass() {
    return rcclass;
  }

  /**
   * Reads in the same order write writes. Each slave name must already exist in slaves, otherwise
   * IllegalArgumentException stops the read. groupNameMustEval is not stored and is worked out
   * again here.
   */
  public CfgFctnSequence(ClusterStream ois,
      CfgRc cfgRc, TreeSlave slaves) throws IOException {
    this.cfgRc = cfgRc;
    int count = ois.readInt();
    for (int x = 0; x < count; x++) {
      String name = ois.readUTF();
      SlaveHandler s = slaves.get(name);
      if (s == null) {
        throw new IllegalArgumentException("slave " + name + " not found");
      }
      this.slaves.add(s);
    }
    this.name = ois.readUTF();
    cmd = ois.readUTF();
    groupName = ois.readString();
    groupNameMustEval = groupName.contains("$(");
    maxCalls = ois.readInt();
    maxRetry = ois.readInt();
    bomSlave = ois.readBoolean();
    isBuiltin = ois.readBoolean();
    prio = ois.readInt();

    CfgFctnRcReaction.readRcList(ois, rclist, rcclass, cfgRc);
  }

  public void write(ClusterStream oos) throws IOException {
    oos.writeInt(slaves.size());
    Iterator<SlaveHandler> it = slaves.iterator();
    while (it.hasNext()) {
      oos.writeUTF(it.next().getSlave().getName());
    }
    oos.writeUTF(name);
    oos.writeUTF(cmd);
    oos.writeString(groupName);
    oos.writeInt(maxCalls);
    oos.writeInt(maxRetry);
    oos.writeBoolean(bomSlave);
    oos.writeBoolean(isBuiltin);
    oos.writeInt(prio);

    CfgFctnRcReaction.writeRcList(oos, rclist, rcclass);
  }

  public CfgFctnSequence(String name, CfgRc cfgRc) {
    this.name = name;
    this.cfgRc = cfgRc;
  }

  /**
   * Level 0 runs the configured cmd. Any other level runs the exception command of the step's last
   * reaction and throws CfgException if it has none. Both go through evalPar with the built-in
   * flag.
   */
  public CtrlFunctionCall createFc(IJobStep jobStep, int seqNo, int seqRetry,
      int level) throws CfgException, SQLException {
    switch (level) {
    case 0: {
      if (log.isDebugEnabled())
        log.debug("cmd(" + jobStep.getJobId() + "." + jobStep.getStepNo()
            + "): " + cmd);
      return new CtrlFunctionCall(jobStep.evalPar(cmd, true, isBuiltin),
          jobStep, seqNo, seqRetry, level);
    }
    default: {
      CfgFctnRcReaction rcr = jobStep.getLastRc();
      String cmd = rcr.getException();
      if (cmd == null)
        throw new CfgException("no exception");
      if (log.isDebugEnabled())
        log.debug("cmd(" + jobStep.getJobId() + "." + jobStep.getStepNo()
            + "): " + cmd);
      return new CtrlFunctionCall(jobStep.evalPar(cmd, true, isBuiltin),
          jobStep, seqNo, seqRetry, level);
    }
    }
  }

  public boolean isBuiltin() {
    return isBuiltin;
  }

  public String getCmdLine() {
    if (cmd == null)
      return "";
    return cmd;
  }

  public void addSlave(SlaveHandler sh) {
    slaves.add(sh);
  }

  public void setBomSlave() {
    bomSlave = true;
  }
  
  public boolean isBomSlave() {
    return bomSlave;
  }
  public void addSlaveEntry(CfgSlaveEntry slaveEntry) {
    slaveEntryList.add(slaveEntry);
    
  }

  /**
   * Built-in sequences share the fixed list CfgFctnEntry.bics.
   */
  public List<SlaveHandler> getSlaves() {
    if (isBuiltin())
      return CfgFctnEntry.bics;
    return slaves;
  }
  

  public List<CfgSlaveEntry> getSlaveEntryList() {
    return slaveEntryList;
  }

  /**
   * The built-in check ignores case, so "built_in=x" also counts; a later non-built-in cmd does
   * not clear the flag.
   */
  public void setCmd(String cmd) throws CfgException {
    this.cmd = cmd;
    if (cmd.toUpperCase().startsWith("BUILT_IN=")) {
      isBuiltin = true;
    }
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
    groupNameMustEval = groupName.contains("$(");
  }

  public void setMaxCalls(int maxCalls) {
    this.maxCalls = maxCalls;
  }

  public boolean groupNameMustEval() {
    return groupNameMustEval;
  }

  public String getGroupName() {
    return groupName;
  }

  public int getMaxCalls() {
    return maxCalls;
  }

  /**
   * Returns the 1-based index of the first entry matching rc, or -1. Example: with entries [A, B]
   * and rc matching only B, the result is 2, which getRcReaction then reads as rclist.get(1).
   */
  public int getLevel(int rc) {
    int x = 1;
    Iterator<CfgRcEntry> it = rclist.iterator();

    while (it.hasNext()) {
      CfgRcEntry rcEntry = it.next();
      if (rcEntry.match(rc)) {
        return x;
      }
      x++;
    }
    return -1;
  }

  /**
   * The null check comes first because Hashtable rejects null values. On a duplicate key the
   * earlier reaction is put back and rclist is left unchanged, so the list never holds the key
   * twice.
   */
  public void addRcClass(CfgRcEntry cfgRc, CfgFctnRcReaction r)
      throws CfgException {
    if (r == null) {
      throw new CfgException("no RcReaction defined");
    }
    CfgFctnRcReaction old = rcclass.put(cfgRc, r);
    if (old != null) {
      rcclass.put(cfgRc, old); // restore old
      throw new CfgException(cfgRc.getName() + " already in list, ignored");
    }
    rclist.add(cfgRc);
  }

  private static CfgRcEntry getRcReaction(List<CfgRcEntry> cfgRcList, int rc) {
    Iterator<CfgRcEntry> it = cfgRcList.iterator();

    while (it.hasNext()) {
      CfgRcEntry rcEntry = it.next();
      if (rcEntry.match(rc)) {
        return rcEntry;
      }
    }
    return null;
  }

  /**
   * Level 0 searches the top list. A higher level switches to the sub-list and sub-map of the
   * reaction at position level-1, and returns null if no such position exists. With no match,
   * levels above 0 always retry. Level 0 asks the global cfgRc instead: an unknown code gives
   * null, a code named "OK" returns, and any other code retries.
   */
  public CfgFctnRcReaction getRcReaction(int rc, int level) {
    if (log.isTraceEnabled()) {
      log.trace("getRcReaction rc=" + rc + ", level=" + level);
    }
    CfgRcEntry entry = null;
    List<CfgRcEntry> cfgRcList = rclist;
    Map<CfgRcEntry, CfgFctnRcReaction> rcClass = rcclass;

    if (level > 0) { // use on-error-list
      if (log.isDebugEnabled()) {
        log.debug("exception, other rcList");
      }
      if (rclist.size() < level)
        return null;
      CfgFctnRcReaction rcr = rcclass.get(rclist.get(level - 1)); // get sub cfgRcList
      cfgRcList = rcr.getRcList();
      rcClass = rcr.getRcClass();
    }
    entry = getRcReaction(cfgRcList, rc); // check for matching entry
    if (entry == null) { // use default
      if (log.isDebugEnabled()) {
        log.debug("no entry for " + rc + ", using default");
      }

      if (level != 0) {
        return CfgFctnRcReaction.RcRetry;
      }
      CfgRcEntry rcEntry = cfgRc.getEntry(rc);
      if (rcEntry == null) {
        return null;
      }
      String name = rcEntry.getName();
      if (name.equals("OK")) {
        return CfgFctnRcReaction.RcReturn; // OK returns
      }
      return CfgFctnRcReaction.RcRetry; // all other EXC retries
    }
    if (log.isTraceEnabled()) {
      CfgFctnRcReaction rcr = rcclass.get(entry);
      if (rcr == null)
        log.trace("rc: null");
      else
        log.trace("rc: " + rcr.toString());
    }
    return rcClass.get(entry);
  }

  public String getRcName(int rc, int level) {
    CfgRcEntry entry = getCfgRcEntry(rc, level);
    if (entry == null)
      return "undefined";
    return entry.getName();
  }

  /**
   * Ignores level and searches only the top list, falling back to the global cfgRc.
   */
  public CfgRcEntry getCfgRcEntry(int rc, int level) {
    CfgRcEntry entry = null;
    Iterator<CfgRcEntry> it = rclist.iterator();
    while (it.hasNext() && entry == null) {
      CfgRcEntry rcEntry = it.next();
      if (rcEntry.match(rc)) {
        entry = rcEntry;
      }
    }
    if (entry == null) {
      CfgRcEntry rcEntry = cfgRc.getEntry(rc);
      entry = rcEntry;
    }
    return entry;
  }

  public void setMaxRetry(int retry) {
    maxRetry = retry;
  }

  public int getMaxRetry() {
    return maxRetry;
  }

  /**
   * A null or empty group name means ungrouped.
   */
  public boolean isGrouped() {
    return (groupName != null && groupName.length() > 0);
  }

  public void setPrio(int prio) {
    this.prio = prio;
  }

  public int getPrio() {
    return prio;
  }
}
