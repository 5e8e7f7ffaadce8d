/*
 * Represents one configured job-selection entry: a row of ctrl_cfgjsl linked through its jsid
 * column to a CfgJobEntry, plus ordered name/value parameters from ctrl_cfgjobpar. The static load
 * methods read rows through the result-set constructor and then attach parameters with addPar,
 * while save writes a new entry and remove deletes an unused one. A use counter guarded by
 * usedSync tells the job entry when it becomes used or unused. The getters for on-error,
 * retry-full and accounting fall back to the Ediboss defaults. The createJob variants turn the
 * entry into a jBPM job, a builtin or a CtrlJob, and the dispatcher variant also persists the
 * entry and a clock event before handing the job over.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.JslEntry;
import de.dalrolia.aim.controller.lib.ParameterException;
import de.dalrolia.aim.controller.master.CtrlBuiltin;
import de.dalrolia.aim.controller.master.CtrlEvent;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.CtrlVar;
import de.dalrolia.aim.controller.master.DebPrepStmt;
import de.dalrolia.aim.controller.master.IExecutable;
import de.dalrolia.aim.controller.master.IJob;
import de.dalrolia.aim.controller.master.ISequence;
import de.dalrolia.aim.controller.master.JBpmJob;
import de.dalrolia.aim.controller.master.JslBuiltin;
import de.dalrolia.aim.controller.master.builtin.Builtin;
import de.dalrolia.aim.controller.master.command.MatchCmdParam;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.aim.controller.master.tcontrol.IDispatcher;
import de.dalrolia.aim.controller.master.tcontrol.NormTimeWindow;
import de.dalrolia.aim.controller.master.tcontrol.NormalizedTimewindow;
import de.dalrolia.lockDaemon.LockException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.ProcessDefinition;

public class CfgJSelectEntry extends JslEntry
{
  private static Log log = LogFactory.getLog ("master.cfg.CfgJSelectEntry");

  /**
   * The ACC_ constants are the three values stored in the accounting_on column: unset, which falls
   * back to the Ediboss default, explicitly false, and explicitly true.
   */
  private static final int ACC_UNSET = 0;
  private static final int ACC_FALSE = 1;
  private static final int ACC_TRUE = 2;

  /**
   * Position within the sequence, or -1 when built through a constructor that takes no index.
   */
  private int index = -1;
  /**
   * Database id; -1 means not stored. save assigns it from jslSeq, remove resets it to -1, and the
   * result-set constructor reads it from column 1.
   */
  private long id = -1;
  private boolean seq = false;
  private int prio = 0;
  private CfgTimeWindowEntry timeWindow = null;
  private NormalizedTimewindow normalizedTimewindow = null;
  private String timeWindowName = null;
  private int tPeriode = 0;
  private boolean isTimeEvent = false;
  private String accUsrColStr = null;
  private String[] accUsrCol = null;
  private String archCompStr = null;
  private Set<String> archComps = null;
  private String keepCompStr = null;
  private Set keepComps = null;
  private String attr = null;
  private int num = 0;
  /**
   * The line this entry is bound to, or -1 after setOld; remove refuses to delete an entry while
   * this is 0 or more.
   */
  private int jslLine = -1;
  private Ediboss ediboss = null;
  /**
   * Reference count of current users, changed and read only under usedSync in setUsed and isUsed.
   */
  private int used = 0;
  private ISequence jslSeq = null;
  private String builtin = null;
  /**
   * The window last normalized, compared by identity so getNormalizedTimewindow recomputes only
   * when timeWindow is replaced.
   */
  private CfgTimeWindowEntry normalizedRefTimewindow = null;
  private Builtin realBuiltin = null;
  private DataSource dataSource = null;
  private Object usedSync = new Object ();

  /**
   * Reads every ctrl_cfgjsl row, finds the job by the jsid in column 6 in cfgJobs, and keys the
   * result by entry id. Entries get the shared Ediboss defaults and no sequence. Parameters are
   * read on the same connection while the outer result set is still open.
   */
  public static Map<Long, CfgJSelectEntry> load (DataSource dataSource,
                                                 Ediboss ediboss,
                                                 CfgTimeWindow cfgTimeWindow,
                                                 Map<Long, CfgJobEntry> cfgJobs)
                                          throws SQLException
  {
    Map<Long, CfgJSelectEntry> ret = new Hashtable<Long, CfgJSelectEntry> ();
    CfgJSelectEntry entry;
    CfgJobEntry cfgJob;
    String sql;
    Connection con = dataSource.getConnection();

    try
    {
      PreparedStatement stmt;
      ResultSet rs;
      con.setReadOnly (true);
      sql = getSql ();
      stmt = con.prepareStatement (sql);

      try
      {
        rs = stmt.executeQuery ();

        try
        {
          while (rs.next ())
          {
            // Map.get gives null for a jsid missing from cfgJobs, so the entry is then built
            // without a job.
            cfgJob = cfgJobs.get (rs.getLong (6));
            entry = new CfgJSelectEntry (cfgJob, rs, ediboss, null, cfgTimeWindow, dataSource);
            ret.put (entry.getId (), entry);
            addPar (con, entry);
          }
        }
        finally
        {
          rs.close ();
        }
      }
      finally
      {
        stmt.close ();
      }
    }
    finally
    {
      con.close ();
    }

    return ret;
  }

  /**
   * Loads a single entry by id, with ediboss null, so the fallback getters have no defaults to use
   * for it. It throws SQLException when no row matches. The job entry is loaded on the same
   * connection from the row's jsid before parameters are attached.
   */
  public static CfgJSelectEntry load (DataSource dataSource,
                                      int id,
                                      CfgRc cfgRc,
                                      CfgTimeWindow cfgTimeWindow)
                               throws SQLException,
                                      ParameterException
  {
    String sql;
    Connection con = dataSource.getConnection();
    CfgJSelectEntry ret = null;

    try
    {
      PreparedStatement stmt;
      ResultSet rs;
      con.setReadOnly (true);
      sql = getSql () + " where id = ?";
      stmt = con.prepareStatement (sql);

      try
      {
        stmt.setInt (1, id);
        rs = stmt.executeQuery ();

        try
        {
          if (!rs.next())
          {
            throw new SQLException ("jsl entry " + id + " not found in db");
          }

          CfgJobEntry jobEntry = CfgJobEntry.load (con, cfgRc, cfgTimeWindow, rs.getLong (6));
          ret = new CfgJSelectEntry (jobEntry, rs, null, null, cfgTimeWindow, dataSource);
          addPar (con, ret);
        }
        finally
        {
          rs.close();
        }
      }
      finally
      {
        stmt.close();
      }
    }
    finally
    {
      con.close();
    }

    return ret;
  }

  /**
   * Adds the parameters of one entry in ascending nr order, which is the order save writes them. A
   * SQL NULL value becomes an empty string and other values are interned.
   */
  private static void addPar (Connection con,
                              CfgJSelectEntry entry)
                       throws SQLException
  {
    PreparedStatement stmt = con.prepareStatement
    (
      "select name, value from ctrl_cfgjobpar where jslid = ? order by nr"
    );

    ResultSet rs = null;

    try
    {
      stmt.setLong (1, entry.getId ());
      rs = stmt.executeQuery ();
      String val;

      while (rs.next ())
      {
        val = rs.getString (2);
        entry.addPar (new Attribute (rs.getString (1), (val == null) ? "" : val.intern()));
      }
    }
    finally
    {
      if (rs != null)
      {
        rs.close ();
      }

      stmt.close ();
    }
  }

  public CfgJSelectEntry (CfgJobEntry cfgJob,
                          Ediboss ediboss,
                          int line,
                          ISequence seq,
                          DataSource dataSource) {
    // Delegates with index -1, so getIndex reports no position for entries built this way.
    this(cfgJob, ediboss, line, seq, dataSource, -1);
  }

  public CfgJSelectEntry (CfgJobEntry cfgJob,
                          Ediboss ediboss,
                          int line,
                          ISequence seq,
                          DataSource dataSource,
                          int index) {
    super (cfgJob);
    this.ediboss = ediboss;
    this.jslLine = line;
    this.jslSeq = seq;
    this.dataSource = dataSource;
    this.index = index;
  }

  /**
   * Column indexes follow the select list of getSql, so the two must change together.
   */
  public CfgJSelectEntry (CfgJobEntry cfgJob,
                          ResultSet rs,
                          Ediboss ediboss,
                          ISequence seq,
                          CfgTimeWindow cfgTw,
                          DataSource dataSource) throws SQLException
    {
    this (cfgJob, ediboss, -1, seq, dataSource);
    id = rs.getInt (1);
    setOnError (rs.getString (2));
    setOnRetryFull (rs.getString (3));
    setEaSignific(rs.getInt(4));

    // The time window is resolved only when a configuration is passed. An empty name, which save
    // writes when there is no window, leaves the entry without one.
    if (cfgTw != null)
    {
      timeWindowName = rs.getString (5);

      if ((timeWindowName != null) && (timeWindowName.length () > 0))
      {
        // cfgTw.get may find no entry for the name; the name is kept either way, so updateTwCfg
        // can resolve it later.
        setTimeWindow (cfgTw.get (timeWindowName), timeWindowName);
      }
    }

    setAccUsrColStr (rs.getString (7));
    setArchCompStr (rs.getString(8));
    setKeepCompStr (rs.getString(9));

    // JDBC getInt returns 0 for SQL NULL, so a missing value counts as ACC_UNSET. Example: 2 sets
    // accounting on, 1 sets it off, and 0 leaves it to Ediboss.
    int accOnVal = rs.getInt (10);

    if (accOnVal != ACC_UNSET)
    {
      setAccountingOn (accOnVal == ACC_TRUE);
    }
  }

  /**
   * Counts users, and only the transitions between 0 and 1 reach the job entry. Example: true,
   * true makes used 2, with the job marked used once. false, false brings it back to 0 and marks
   * the job unused. One more false throws IllegalArgumentException.
   */
  public void setUsed (boolean used) {
    synchronized (usedSync) {
      if (used) {
        this.used++;
        if (this.used == 1) {
          getJobEntry().setUsed(true);
        }
      } else {
        this.used--;
        if (this.used < 0) {
          throw new IllegalArgumentException("used is now: " + this.used);
        } else if (this.used == 0) {
          getJobEntry().setUsed(false);
        }
      }
      if (log.isDebugEnabled())
        log.debug("set used("+id+") " + used + ", now " + this.used);
    }
  }

  public boolean isUsed () {
    synchronized (usedSync) {
      return used > 0;
    }
  }

  /**
   * Unbinds the entry from its line so a later remove can succeed, and marks the job entry old as
   * well.
   */
  public void setOld() {
    jslLine = -1;

    if (getJobEntry() != null) {
        getJobEntry().setOld();
    }
  }

  /**
   * Returns false and does nothing while the entry is in use, still bound to a line, or never
   * stored. Otherwise it deletes the parameter rows before the entry row and commits, rolling back
   * and rethrowing on failure. It then removes the job entry under that entry's lock and resets
   * id, so a second call returns false.
   */
  public boolean remove(Connection con) throws SQLException {
    if (log.isDebugEnabled())
        log.debug("cfg_jsl to remove: used="+used+", jslLine="+jslLine+", id="+id);
    if (isUsed () || (jslLine >= 0) || (id < 0)) {
      if (log.isDebugEnabled())
        log.debug("cfg_jsl not removed: used: " + used + ", jslLine: " + jslLine + ", id: " + id);
      return false;
    }

    if (log.isDebugEnabled())
        log.debug("trying to remove cfg_jsl with id: " + id);
    try {
        CfgJobEntry.removeId("delete from ctrl_cfgjobpar where jslid = ?", con, id, log);
        CfgJobEntry.removeId("delete from ctrl_cfgjsl where id = ?", con, id, log);
        con.commit();
    }
    catch (SQLException e) {
        con.rollback();
        log.error("error on cfgjsl remove id "+id);
        throw e;
    }

    synchronized (getJobEntry()) {
        getJobEntry().remove(con);
    }

    id = -1;

    return true;
  }

  /**
   * The select list order here is what the result-set constructor reads by position 1 to 10.
   */
  public static String getSql() {
      return "select id, on_error, on_retryfull, easignific, timewindow, jsid, acc_usrcol, arch_comp_names,"
         + " keep_comp_names, accounting_on from ctrl_cfgjsl";
  }

  /**
   * Returns null when no name spec or no values are given. Otherwise it returns the ctrl_job ids
   * whose configured job name matches, joining ctrl_job.jslid to ctrl_cfgjsl.id and
   * ctrl_cfgjsl.jsid to ctrl_cfgjob.id. The criteria text is appended directly into the statement,
   * and an empty match gives an empty set rather than null.
   */
  public static HashSet<Long> matchName(MatchCmdParam jobNameSpec, Connection con) throws SQLException {
      Statement stmt = null;
      ResultSet rs = null;
      HashSet<Long> jobIds = null;

      StringBuilder selectCmd = new StringBuilder();

      if (jobNameSpec != null && jobNameSpec.hasValues()) {

          selectCmd.append("select ctrl_job.id from ctrl_job, ctrl_cfgjsl, ctrl_cfgjob where ");

          /***
           * create all criterias to select jobNameSpec
           */
          selectCmd.append(CtrlJob.getCriterias(jobNameSpec,  "ctrl_cfgjob.name"));
          selectCmd.append(" and ctrl_cfgjob.id=ctrl_cfgjsl.jsid");
          selectCmd.append(" and ctrl_cfgjsl.id=ctrl_job.jslid");

          try {
              stmt=con.createStatement();
              rs=stmt.executeQuery(selectCmd.toString());
              jobIds = new HashSet<Long>();

              while(rs.next()) {
                  jobIds.add(Long.valueOf(rs.getLong(1)));
              }
          }
          finally {
              if (rs!=null) {
                  rs.close();
              }

              if (stmt!=null) {
                  stmt.close();
              }
          }
          return jobIds;
      }
      return null;

  }


  public long getId()
  {
    return id;
  }

  public CfgJobEntry getJobEntry ()
  {
    return (CfgJobEntry)getCfgJob ();
  }

  /**
   * An entry with a positive id is already stored, so the method returns false. Otherwise the job
   * entry is saved first, under its own lock, because its id fills column 6. The new row and its
   * parameters are then inserted and committed, and true is returned. On any SQLException it rolls
   * back, resets id to -1 and rethrows.
   */
  public boolean save (Log dbLog, Connection con)
                throws SQLException,
                       LockException,
                       ParameterException
  {
    if (id > 0)
    {
      return (false);
    }

    if (getJobEntry () == null)
    {
      throw new SQLException ("no CfgJobEntry");
    }

    synchronized (getJobEntry ())
    {
      getJobEntry ().save (dbLog, con);
    }

    {
      String sql =
      (
        "insert into ctrl_cfgjsl " +
        "(id, on_error, on_retryfull, easignific, timewindow, jsid, acc_usrcol, arch_comp_names, " +
        "keep_comp_names, accounting_on) " +
        "values (?,?,?,?,?,?,?,?,?,?)"
      );

      DebPrepStmt insert = null;

      // The id is taken from the sequence before inserting; the outer catch resets it to -1 so a
      // retry draws a fresh id instead of keeping a failed one.
      id = jslSeq.getNextId (dataSource);

      try
      {
        insert = new DebPrepStmt (con, sql, dbLog);

        try
        {
          insert.setLong (1, id);
          insert.setString (2, super.getOnError ());
          insert.setString (3, super.getOnRetryFull ());
          insert.setInt(4, getEaSignific());

          // No window is stored as an empty string, which the result-set constructor reads back as
          // no window.
          if (timeWindowName != null)
          {
            insert.setString (5, timeWindowName);
          }
          else
          {
            insert.setString (5, "");
          }

          insert.setLong (6, getJobEntry ().getId());
          insert.setString (7, accUsrColStr);
          insert.setString (8, archCompStr);
          insert.setString (9, keepCompStr);

          // Writes the tri-state flag, so an unset value stays unset after reload instead of
          // becoming false.
          if (super.isAccountingOnSet ())
          {
            insert.setInt
            (
              10,
              (super.getAccountingOn ()) ? ACC_TRUE : ACC_FALSE
            );
          }
          else
          {
            insert.setInt (10, ACC_UNSET);
          }

          insert.executeUpdate ();
          DebPrepStmt insertPar = new DebPrepStmt (con, "insert into ctrl_cfgjobpar " +
                                                        "(jslid, name, value, nr) values (?,?,?,?)", dbLog);

          try
          {
            // Running parameter number starting at 0, written to nr so addPar restores the
            // iteration order.
            int x = 0;
            Attribute<String> a;
            String parName = null;
            String parVal = null;

            for (Iterator<Attribute<String>> it = getPar ().iterator (0); it.hasNext ();)
            {
              a = it.next ();
              insertPar.setLong (1, id);
              parName = a.getName (); //maybe truncate the name
              parVal = a.get (); //maybe truncate the value

              // Names longer than 32 characters are cut to their first 32, so a 40-character name
              // loses its last 8 characters, with a warning in both logs.
              if (parName != null && parName.length() > 32) {
                String warningMsg = String.format("Parameter Name truncation occured for  jslid = %d, name = %s", id, parName);
                parName = parName.substring(0, 32);
                log.warn(warningMsg);
                Logbook.getLogbook().warning(warningMsg);
              }

              // Values longer than 2000 characters are cut to 2000; only the jslid is logged, not
              // the value.
              if (parVal != null && parVal.length() > 2000) {
                parVal = parVal.substring(0, 2000);
                //the value itself is not written to the log
                String warningMsg = String.format("Parameter Value truncation occured for  jslid = %d", id);
                log.warn(warningMsg);
                Logbook.getLogbook().warning(warningMsg);
              }

              insertPar.setString (2, parName);
              insertPar.setString (3, parVal);
              insertPar.setInt (4, x);
              insertPar.executeUpdate ();
              x++;
            }
          }
          finally
          {
            insertPar.close ();
          }
        }
        catch (SQLException e)
        {
          // Logs the failing statement and rethrows, so the outer catch still rolls back and
          // resets id.
          dbLog.error ("sql: " + insert);
          throw e;
        }
        finally
        {
          insert.close ();
        }

        con.commit ();
        return true;
      }
      catch (SQLException e)
      {
        con.rollback ();
        id = -1;
        throw e;
      }
    }
  }

  /*
  **  Returns the user account column array or null if none is specified
  */
  private static String[] getUsrColVarArr (String accUsrColStr)
  {
    String posAndVar[] = null;
    String accUsrCol[] = null;

    if (log.isDebugEnabled ())
    {
      log.debug ("getUsrColVarArr start: '" + accUsrColStr + "'");
    }

    if ((accUsrColStr != null) && (accUsrColStr.length () > 0))
    {
      ArrayList<String> al = new ArrayList<String> ();
      int pos;
      String var;
      int idx;
      int elem2Fill;

      posAndVar = accUsrColStr.split
      (
        "\\s"
      );

      for (int i=0; i<posAndVar.length; i++)
      {
        try
        {
          idx = posAndVar[i].indexOf ('=');

          if (idx != -1)
          {
            pos = Integer.parseInt (posAndVar[i].substring (0, idx).trim ());
            var = posAndVar[i].substring (idx + 1);

            if ((pos > 0) && (pos < 256))
            {
              // Number of nulls needed so that index pos-1 exists; this is zero or negative when
              // the list is already long enough, and then nothing is added.
              elem2Fill = pos - al.size ();

              while (elem2Fill-- > 0)
              {
                al.add (null);
              }

              al.set (pos-1, "$(" + var + ")");
            }
          }
        }
        catch (Exception e)
        {
          log.error
          (
            "Invalid ACC_USRCOL specification: " + posAndVar[i],
            e
          );
        }
      }

      if (al.size () > 0)
      {
        accUsrCol = new String[al.size ()];
        al.toArray (accUsrCol);
      }
    }

    if (log.isDebugEnabled ())
    {
      log.debug ("getUsrColVarArr end: " + accUsrCol);

      if (accUsrCol != null)
      {
        for (int i=0; i<accUsrCol.length; i++)
        {
          log.debug ("user account colum[" + i + "]=" + accUsrCol[i] + "'");
        }
      }
    }

    return (accUsrCol);
  }

  public void setAccUsrColStr (String accUsrColStr)
  {
    if (log.isDebugEnabled ())
    {
      log.debug ("setAccUsrColStr start: " + accUsrColStr);
    }

    // The raw string and the parsed array are always replaced together, so they stay consistent.
    this.accUsrColStr = accUsrColStr;
    accUsrCol = getUsrColVarArr (accUsrColStr);
  }

  public String getAccUsrColStr ()
  {
    return accUsrColStr;
  }

  public String[] getAccUsrCol ()
  {
    return accUsrCol;
  }

  /**
   * Splits on single whitespace characters into a set, so repeated names collapse and consecutive
   * blanks add an empty name. The caller must pass a non-null string.
   */
  private static Set<String> splitCompStr (String what, String compNamesStr)
  {
    Set<String> comps = new HashSet<String> ();

    if (log.isDebugEnabled ())
    {
      log.debug ("splitCompStr " + what + " start: '" + compNamesStr + "'");
    }

    String[] compArr = compNamesStr.split ("\\s");

    if (compArr != null)
    {
      for (int i=0; i<compArr.length; i++)
      {
        comps.add (compArr[i]);

        if (log.isDebugEnabled ())
        {
          log.debug (what + " component[" + i + "]=" + compArr[i] + "'");
        }
      }
    }

    return (comps);
  }

  /**
   * Appends to any earlier value instead of replacing it: "A B" followed by "C" gives "A B C" and
   * the set {A, B, C}. A null argument leaves both unchanged.
   */
  public void setArchCompStr (String archCompStr)
  {
    if (log.isDebugEnabled ())
    {
      log.debug ("setArchCompStr start: " + archCompStr);
    }

    if (archCompStr == null)
    {
      log.debug ("setArchCompStr end: nothin to do");
      return;
    }

    String str2Split;

    if (this.archCompStr == null)
    {
      str2Split = archCompStr;
    }
    else
    {
      str2Split = this.archCompStr + " " + archCompStr;
    }

    this.archCompStr = str2Split;
    archComps = splitCompStr ("ARCHIVE", str2Split);
  }

  public String getArchCompStr ()
  {
    return (archCompStr);
  }

  public Set<String> getComps2Arch ()
  {
    return (archComps);
  }

  /**
   * Works like setArchCompStr: a null argument is ignored, and other values are appended to the
   * earlier keep list, with the set rebuilt from the joined string.
   */
  public void setKeepCompStr (String keepCompStr)
  {
    if (log.isDebugEnabled ())
    {
      log.debug ("setArchCompStr start: " + archCompStr);
    }

    if (keepCompStr == null)
    {
      log.debug ("setKeepCompStr end: nothin to do");
      return;
    }

    String str2Split;

    if (this.keepCompStr == null)
    {
      str2Split = keepCompStr;
    }
    else
    {
      str2Split = this.keepCompStr + " " + keepCompStr;
    }

    this.keepCompStr = str2Split;
    keepComps = splitCompStr ("KEEP", str2Split);
  }

  public String getKeepCompStr ()
  {
    return (keepCompStr);
  }

  public Set<String> getComps2Keep ()
  {
    return (keepComps);
  }

  public CfgTimeWindowEntry getTimeWindow()
  {
    return (timeWindow);
  }

  /**
   * Caches the normalized form of timeWindow. It recomputes only when a different window object is
   * set, and it clears the cache when there is no window.
   */
  public NormalizedTimewindow getNormalizedTimewindow()  {
      if (this.timeWindow==null) {
          this.normalizedRefTimewindow=null;
          this.normalizedTimewindow=null;
      } else if (this.normalizedRefTimewindow!=this.timeWindow) {
          this.normalizedRefTimewindow=this.timeWindow;
          this.normalizedTimewindow=NormTimeWindow.normalizeTimewindowEntry(timeWindow);
      }
      return(normalizedTimewindow);
  }

  /**
   * Returns its own setting unless it is null or empty, in which case the Ediboss default applies.
   */
  public String getOnError ()
  {
    String ret = super.getOnError ();

    if ((ret != null) && (ret.length () > 0))
    {
      return (ret);
    }

    return (ediboss.getOnError ());
  }

  public String getArchiveCmd ()
  {
    return ediboss.getArchiveCmd ();
  }

  public String getOnRetryFull ()
  {
    String ret = super.getOnRetryFull ();

    if ((ret != null) && (ret.length () > 0))
    {
      return ret;
    }

    return ediboss.getOnRetryFull();
  }

  /**
   * An explicitly set flag, read from accounting_on or set later, wins over the Ediboss default.
   */
  public boolean getAccountingOn()
  {
    if (super.isAccountingOnSet ())
    {
      return super.getAccountingOn ();
    }

    return ediboss.getAccountingOn();
  }

  public int getNum ()
  {
    return num;
  }

  public void setNum (int num)
  {
    this.num = num;
  }

  public String getAttr ()
  {
    return attr;
  }

  public void setAttr (String attrString)
  {
    attr = attrString;
  }

  public void setTimeEvent (boolean time)
  {
    isTimeEvent = time;
  }

  public boolean isTimeEvent ()
  {
    return (isTimeEvent);
  }

  public void setBuiltin(Builtin builtin) {
    this.realBuiltin = builtin;
  }

  public void setBuiltin(String cmd) {
      this.builtin = cmd;
  }

  /**
   * True for either a builtin command string or a builtin object.
   */
  public boolean isBuiltIn ()
  {
    return ((builtin != null) || (realBuiltin != null));
  }

  public void setPrio (int prio)
  {
    this.prio = prio;
  }

  public void setSeq (boolean seq)
  {
    this.seq = seq;
  }

  public void setTimeWindow (CfgTimeWindowEntry timeWindow,
                             String name)
  {
    this.timeWindow = timeWindow;
    this.timeWindowName = name;
  }

  /**
   * Re-resolves the window by name against a new configuration. An unknown name clears the window
   * and throws, while an entry without a name is left unchanged.
   */
  public void updateTwCfg (CfgTimeWindow tw)
                    throws CfgException
  {
    if ((timeWindowName != null) && (timeWindowName.length () > 0))
    {
      CfgTimeWindowEntry twe = tw.get (timeWindowName);

      if (twe == null)
      {
        timeWindow = null;

        throw new CfgException
        (
          "timewindow " + timeWindowName + " not found"
        );
      }

      timeWindow = twe;
    }
  }

  /**
   * Requires a deployed process definition with this entry's name and throws CfgException
   * otherwise. The context is closed before the job is built. The job receives this entry's seq
   * and prio and is attached to the event together with the line number.
   */
  public JBpmJob createJob (CtrlEvent evt,
                            JbpmConfiguration conf)
                     throws CfgException
  {
    JbpmContext context = conf.createJbpmContext ();

    ProcessDefinition pd;

    try
    {
      pd = context.getGraphSession ().
              findLatestProcessDefinition (getName ());
    }
    finally
    {
      context.close ();
    }

    if (pd == null)
    {
      throw new CfgException ("job definition " + getName () + " not found");
    }

    JBpmJob job = new JBpmJob (conf, evt, this);
    setJob (job);
    evt.setJob (job);
    evt.setJslLine (jslLine);

    return job;
  }

  /**
   * The builtin command string takes priority: it is expanded against the event's attributes and
   * parameters before Builtin.create. Next comes a builtin object, and otherwise a CtrlJob is
   * built. Only the CtrlJob gets seq and prio and is attached to the event; the line number is set
   * in every case.
   */
  public IExecutable createJob (CtrlEvent evt, CfgJob cfgJob)
                         throws CfgException, SQLException
  {
      evt.setJslLine(jslLine);
      if (this.builtin != null) {
          String evalBuiltin = CtrlVar.eval(this.builtin, true, false, null, evt.getAttr(), evt.getParams());
          return new JslBuiltin(Builtin.create(evalBuiltin), evt, this);
      } else if (this.realBuiltin != null) {
          return new JslBuiltin(this.realBuiltin, evt, this);
      }
      CtrlJob job = cfgJob.createJob(getName(), evt, this);
      setJob(job);
      evt.setJob(job);
      return job;
  }

  /**
   * Copies the scheduling flags kept here onto the created job.
   */
  private void setJob(IJob job) {
    job.setSeq(seq);
    job.setPrio(prio);
  }

  public void setTPeriode (int tPeriode)
  {
    this.tPeriode = tPeriode;
  }

  public int getTPeriode ()
  {
    return (tPeriode);
  }

  /**
   * gibt index innerhalb der sequence zurueck.
   */
  public int getIndex ()
  {
    return index;
  }

  public String toString ()
  {
    // Multi-line description for logs; the parent's text comes first.
    StringBuffer buf = new StringBuffer();

    buf.append ("CfgJSelectEntry: ");
    buf.append (super.toString());
    buf.append ("\n");
    buf.append ("timeWindow: ");
    buf.append (timeWindow);
    buf.append ("\nseq: ");
    buf.append (seq);
    buf.append (", prio: ");
    buf.append (prio);
    buf.append (", tPeriode: ");
    buf.append (tPeriode);
    buf.append ("\naccUsrColStr: ");
    buf.append (accUsrColStr);
    buf.append ("\narchCompStr: ");
    buf.append (archCompStr);
    buf.append ("\nkeepCompStr: ");
    buf.append (keepCompStr);
    buf.append ("\nisTimeEvent: ");
    buf.append (isTimeEvent);
    buf.append ("\nattr: ");
    buf.append (attr);
    buf.append ("\njslLine: ");
    buf.append (jslLine);

    return (buf.toString ());
  }

  /* Create Job using the dispatcher */
  public void createJob(final IDispatcher dispatcher,
                        final CfgJob cfgJob) {

      // evtId stays 0 if no event id can be obtained, and the outer catch then only logs the
      // error.
      long evtId = 0;
      Connection con = null;
      try {
        evtId = dispatcher.getNextEventId();
        CtrlEvent evt = null;
        boolean doLog = true;
        try {
            evt = new CtrlEvent( evtId, this.getAttr());
            evt.setTimeEvent(true);
            // Clock-triggered events name their initiator from getNum, for example "CLOCK.3".
            evt.setInitiator("CLOCK." + getNum ());
            IExecutable job = createJob(evt, cfgJob);
            // Hidden builtins leave no start, creation or end entries in the logbook.
            if (job instanceof JslBuiltin && ((JslBuiltin)job).isHidden()) {
              doLog = false;
            }
            if (doLog) {
              Logbook.getLogbook().eventStart(evt, "localhost", "EDIMAN");
              Logbook.getLogbook().createJob(job.getName(), job.getId(), evt.getId(), job.getId());
            }
            // CtrlBuiltin jobs are not persisted. Other jobs save this entry first, because save
            // only inserts when no id exists, and then insert the event, both under one commit.
            if (!(job instanceof CtrlBuiltin)) {
                con = dispatcher.getConnection();
                try {
                    // Serializes concurrent createJob calls on this entry, so only one of them
                    // inserts it; a later call sees the id and save returns false.
                    synchronized (this) {
                        save(log, con);
                    }
                    evt.insert(con);
                    con.commit();
                } catch (SQLException e) {
                    try {
                        con.rollback();
                    } catch (SQLException er) {
                        // When the rollback also fails, its exception is thrown with the original
                        // failure attached as cause.
                        er.initCause(e);
                        throw er;
                    }
                    throw e;
                } finally {
                    con.close();
                }
            }
            if (doLog && !job.isHidden()) {
              Logbook.getLogbook().eventEnd(evt, "localhost", "EDIMAN");
            }
            // The job reaches the dispatcher only after persistence succeeded; any exception
            // before this skips it.
            dispatcher.newJob(job);
        }
        catch (CfgException exception) {
            // A configuration error is recorded as an event error for this event id; every other
            // exception falls through to the outer catch.
            Logbook.getLogbook().eventError("create job", 0L, evtId, "no jsl found: " + exception.getMessage(),
              "localhost", "pid");
        }
      } catch (Exception e) {
          log.error("create job", e);
          Logbook.getLogbook().error(e.getMessage());
      }
  }

  /**
   * Returns the raw counter without taking usedSync, unlike isUsed.
   */
  public int getUsed() {
      return used;
  }
}
