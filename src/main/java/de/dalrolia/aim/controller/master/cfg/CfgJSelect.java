/*
 * Chooses which job configuration handles an incoming event. Entries are registered through
 * newEntry: time-driven ones go to a separate numbered list, and the rest become
 * regular-expression patterns built from the significant part of their attributes. createJob tests
 * the event's attribute string against these patterns in registration order. A reader counter
 * guarded by writeSync lets concurrent createJob calls run, and the last one to finish notifies
 * writerWait. Every instance starts with a hidden built-in time entry added by the constructor.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlEvent;
import de.dalrolia.aim.controller.master.IExecutable;
import de.dalrolia.aim.controller.master.WorkerThread;
import de.dalrolia.aim.controller.master.builtin.WriteJoeStat;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.aim.controller.master.tcontrol.NormTimeWindow;
import de.dalrolia.aim.controller.master.tcontrol.NormalizedTimewindow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.JbpmConfiguration;

public class CfgJSelect {
  protected static Log log = LogFactory.getLog("master.cfg.CfgJSelect");

  /**
   * Patterns in registration order, the order createJob tries them in.
   */
  private List<Pattern> jselect = new ArrayList<Pattern>();
  /**
   * Pattern source strings used for duplicate detection, because Pattern does not compare by
   * content.
   */
  private List<String> jselectEntries = new ArrayList<String>();
  private Map<Pattern, CfgJSelectEntry> entries = new Hashtable<Pattern, CfgJSelectEntry>();
  private List<CfgJSelectEntry> timeEntries = new ArrayList<CfgJSelectEntry>();
  protected CfgJob cfgJob = null;
  protected CfgTimeWindow timeWindow;
  private CfgTimeWindow normalizedRefTimewindow = null;
  private Map<String, NormalizedTimewindow> normalizedTimewindowHash = new Hashtable<String, NormalizedTimewindow>();

  /**
   * Normalizes again only when timeWindow has become a different object since the last call. While
   * timeWindow is null, each call returns a fresh empty map.
   */
  public Map<String, NormalizedTimewindow> getNormalizedTimewindow() {
    if (normalizedRefTimewindow != timeWindow) {
      if (timeWindow == null) {
        normalizedTimewindowHash = new Hashtable<String, NormalizedTimewindow>();
      } else {
        normalizedRefTimewindow = timeWindow;
        normalizedTimewindowHash = NormTimeWindow.normalize(timeWindow);
      }
    }
    return normalizedTimewindowHash;
  }

  private Object writeSync = new Object();
  /**
   * Number of createJob calls in progress; changed only while holding writeSync.
   */
  private int reader = 0;
  private Object writerWait = new Object();
  private Ediboss ediboss;

  public CfgJSelect(CfgTimeWindow timeWindow, Ediboss ediboss) {
    this.timeWindow = timeWindow;
    this.ediboss = ediboss;
    addHiddenBuiltin();
  }

  public Map<Pattern, CfgJSelectEntry> getEntries() {
    return entries;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    Iterator<Pattern> it = jselect.iterator();
    while (it.hasNext()) {
      Pattern p = it.next();

      sb.append(p.toString() + ": \n");
      sb.append(entries.get(p).toString() + "\n\n");
    }
    return sb.toString();
  }

  public void setOld() {
    Iterator<CfgJSelectEntry> it = entries.values().iterator();

    while (it.hasNext()) {
      it.next().setOld();
    }
    Iterator<CfgJSelectEntry> it1 = timeEntries.iterator();

    while (it1.hasNext()) {
      it1.next().setOld();
    }
  }

  public Ediboss getEdiboss() {
    return ediboss;
  }

  /**
   * Each entry gets the new time window on its own, so a failure is logged and the remaining
   * entries are still updated.
   */
  public void updateTwCfg(CfgTimeWindow tw) {
    Iterator<CfgJSelectEntry> it = getEntries().values().iterator();
    while (it.hasNext()) {
      CfgJSelectEntry jsl = it.next();
      try {
        jsl.updateTwCfg(tw);
      } catch (CfgException ce) {
        Logbook.getLogbook().error(
            "reload jselect " + jsl.getId() + ": " + ce.getMessage());
      }
    }
    Iterator<CfgJSelectEntry> it1 = getTimeEntries().iterator();
    while (it1.hasNext()) {
      CfgJSelectEntry jsl = it1.next();
      try {
        jsl.updateTwCfg(tw);
      } catch (CfgException ce) {
        Logbook.getLogbook().error(
            "reload jselect " + jsl.getId() + ": " + ce.getMessage());
      }
    }
  }

  /**
   * The first pattern that matches the whole attribute string is used. If its entry returns null,
   * the search continues with later patterns. The cfgJob overload is preferred when cfgJob is set.
   * Elapsed time is added to WorkerThread's selection statistics.
   */
  public IExecutable createJob(CtrlEvent evt, JbpmConfiguration conf)
      throws CfgException, SQLException {

    long start = System.currentTimeMillis();

    IExecutable job = null;
    synchronized (writeSync) {
      reader++;
    }
    String attr = evt.getAttr(-1);
    if (log.isTraceEnabled()) {
      log.trace("create job attr: " + attr);
    }
    Iterator<Pattern> it = jselect.iterator();
    while (it.hasNext() && job == null) {
      Pattern p = it.next();
      if (log.isTraceEnabled()) {
        log.trace("Pattern: " + p.pattern());
      }
      if (p.matcher(attr).matches()) {
        if (log.isDebugEnabled()) {
          log.debug(p.pattern() + " matched");
        }
        if (cfgJob != null) {
          job = (entries.get(p)).createJob(evt, cfgJob);
        } else {
          job = (entries.get(p)).createJob(evt, conf);
        }
      }
    }
    // The last reader to leave wakes one thread waiting on writerWait.
    synchronized (writeSync) {
      reader--;
      if (reader == 0) {
        synchronized (writerWait) {
          writerWait.notify();
        }
      }
    } // synchronized (writeSync)
    if (log.isDebugEnabled()) {
      if (job == null)
        log.debug("createJob end: <null>");
      else {
        log.debug("createJob end: " + job.getName());
        if (log.isTraceEnabled())
          log.trace("createJob end: " + job);
      }
    }
    WorkerThread.addJslTime(System.currentTimeMillis() - start);
    return job;
  }

  /**
   * An entry needs a name unless it is built-in. A time entry's number is its index in
   * timeEntries. For other entries, a significant part above 0 that does not already end in ".*"
   * gets "( .*)?" appended. A pattern from part "X" then matches "X" alone or "X" followed by a
   * space and more text.
   */
  protected void newEntry(String attr, CfgJSelectEntry cfg)
      throws CfgException {

    if ((cfg.getName() == null || cfg.getName().length() <= 0)
        && !cfg.isBuiltIn()) {
      throw new CfgException("JOBN_PAR or BUILTIN not defined, entry ignored");
    }
    if (cfg.isTimeEvent()) {
      if (log.isDebugEnabled()) {
        log.debug("new time entry: " + attr);
      }
      cfg.setAttr(attr);
      cfg.setNum(timeEntries.size());
      timeEntries.add(cfg);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("new user entry: " + attr);
      }
      Attributes a = new Attributes(attr, Attributes.Type.PAR);
      String sp = a.get(cfg.getEaSignific());
      if (cfg.getEaSignific() > 0 && !sp.endsWith(".*")) {
        sp += "( .*)?"; // prefix
      }

      Pattern p;
      try {
        p = Pattern.compile(sp);
      } catch (PatternSyntaxException e) {
        throw new CfgException(e);
      }
      if (log.isDebugEnabled()) {
        log.debug("new jselect <" + p.pattern() + ">");
      }
      // The duplicate check comes after compiling but before storing, so a rejected pattern leaves
      // all three collections unchanged.
      if (jselectEntries.contains(sp))
        throw new CfgException("Pattern " + attr
            + " already in jselect, entry ignored");
      entries.put(p, cfg);
      jselectEntries.add(sp);
      jselect.add(p);
    }
  }

  public List<CfgJSelectEntry> getTimeEntries() {
    return timeEntries;
  }

  public CfgJob getCfgJob() {
    return cfgJob;
  }

  /**
   * Registers the WRITE_JOESTAT built-in as a time entry with priority 600 and a "05:00" period.
   * Because the constructor calls this first, it becomes time entry 0. Any failure is only logged,
   * so construction still succeeds.
   */
  private void addHiddenBuiltin() {
    log.debug("addHiddenBuiltin start:");
    CfgJSelectEntry entry = null;
    String name = null;
    try {
      name = "WRITE_JOESTAT";
      entry = new CfgJSelectEntry(null, ediboss, -1, null, null);
      entry.setBuiltin(new WriteJoeStat());
      entry.setPrio(600);
      entry.setTimeEvent(true);
      entry.setTPeriode(TextCfg.getTime("05:00"));
      if (log.isDebugEnabled()) {
        log.debug("addHiddenBuiltin: " + entry);
      }
      newEntry("SENDER=CRONTAB RECEIVER=JAVAMASTER", entry);
    } catch (Exception e) {
      log.error("Cannot create hidden system builtin: " + name, e);
    }
    log.debug("addHiddenBuiltin end:");
  }
  public List<String> getJselectEntries() {
    return jselectEntries;
  }
}
