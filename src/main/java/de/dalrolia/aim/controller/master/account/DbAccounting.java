package de.dalrolia.aim.controller.master.account;

import de.dalrolia.aim.controller.lib.JMasterUtil;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.DebPrepStmt;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;
import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.common.api.IDBIPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of IAccounting using a DB.
 */
public class DbAccounting implements IAccounting
{

  private final static String VERSION = "$Id: DbAccounting.java 230561 2017-05-12 08:52:47Z jdoe $";

  //---------------------------------------+----------------------------
  //  Class Attributes
  //---------------------------------------+----------------------------

  private static Log log;

  //---------------------------------------+----------------------------
  //  Constants
  //---------------------------------------+----------------------------

  /**
   * The Jobs entry is created BEFORE this value is used.
   */
  private static final int ACCSTAT_STARTED = 0;
  /**
   * The FuntionCall list has been totaled, the Job is "logically finished."
   */
  private static final int ACCSTAT_LOG_END = 1;
  /**
   * The Jb is "physically finished."
   */
  private static final int ACCSTAT_TOTAL_END = 2;
  /**
   * The Job did end with an error.
   */
  private static final int ACCSTAT_ERROR = 3;

  /**
   * The max no of user def. accounting fields in DB.
   */
  private static final int MAX_USER_FIELDS = 16;


  //---------------------------------------+----------------------------
  //  Members
  //---------------------------------------+----------------------------

  /**
   * Manage logbook of Job Master.
   */
  private ILogbook logbook;
  /**
   * Our Resource Pool for DataSources.
   */
  private IDBIPool dbiPool = null;
  /**
   * DataSource.
   */
  private DataSource dataSource = null;
  /**
   * JDBC driver.
   */
  private String driver;
  /**
   * JDBC url.
   */
  private String url;
  /**
   * JDBC username.
   */
  private String user;
  /**
   * JDBC user password.
   */
  private String pass;
  /**
   * {@code true}, if Accounting is on.
   */
  private boolean accOn = false;

  //---------------------------------------+----------------------------
  //  Methods
  //---------------------------------------+----------------------------

  private static final String DB_ACC_INSERT
      = "insert into CTRL_ACCOUNTING (jobid, date_create,"
      + " job_status, sender, object_class,"
      + " receiver,"
      + " job_name, components, size_sum, component_sizes"
      + ")"
      + " values (?,?,?,?,?,?,?,?,?,?)";
  /**
   * Overwrites the component count and sizes written by the insert with the sums current at the
   * logical end. The job id is parameter 11.
   */
  private static final String DB_ACC_UPDATE_LOG_END
      = "update CTRL_ACCOUNTING set"
      + " date_log_end=?, job_status=?, job_duration=?,"
      + " fc_dur_second=?, fc_dur_milli=?,"
      + " fc_exec_total=?, fc_retry=?,"
      + " components=?, size_sum=?, component_sizes=?"
      + " where jobid=?";

  /**
   * Only the end date and status change; all other columns keep the values of the earlier writes.
   */
  private static final String DB_ACC_UPDATE_END
      = "update CTRL_ACCOUNTING"
      + " set"
      + " date_end=?, job_status=?"
      + " where jobid=?";

  /**
   * Ctor creates the B2BI Db pool.
   * @param logbook logbook
   * @param accOn {@code true}, if Accounting is on
   * @param dataSource dataSource
   * @param ediboss ediboss
   */
  public DbAccounting(ILogbook logbook, boolean accOn, DataSource dataSource, Ediboss ediboss)
  {
    log.debug("DbAccouting.<init>: start");

    this.logbook = logbook;
    this.accOn = accOn;

    url = ediboss.getAccountingDbUrl();
    driver = ediboss.getAccountingDbDriver();
    user = ediboss.getAccountingDbUser();
    pass = ediboss.getAccountingDbPass();

    // Any missing or empty JDBC setting means the master's DataSource is shared, whatever accOn
    // says. A pool is only built when all four settings are present and accounting is on. With all
    // four present and accounting off, dataSource stays null, but every write returns early before
    // using it.
    if (url==null || driver == null || user == null || pass == null
        || url.length()==0 || driver.length() == 0 || user.length() == 0 || pass.length()==0)
    {
      // ditto master Datasource
      log.debug("Use Master's DataSource for Accounting.");
      this.dataSource = dataSource;
      dbiPool = null;
    }
    else
    if (accOn)
    {
      if (log.isDebugEnabled())
      {
        log.debug("Create DataSource for Accounting:" + getJDBCParam());
      }
      try
      {
        // The last argument is both thread pool settings plus 10, e.g. 8 and 2 give 20.
        dbiPool = JMasterUtil.createDbiPool(driver, url, user, pass
          , ediboss.getThreadPool() + ediboss.getRemoveThreadPool() + 10
                                   );
        this.dataSource = dbiPool.getDataSource();

        if (log.isDebugEnabled())
          log.debug("Created DataSource: " + dataSource);
      }
      catch (Throwable e)
      {
        // Switching accounting off makes every later write a no-op that reports success, so jobs
        // keep running without the accounting database.
        this.accOn = false;

        errorMsg2("Cannot open Accounting Database", e);
        // keep pool closed in erroranous case
      }
    }

  }


  /**
   * Write some major error message to logbook and log.
   * @param msg error message
   */
  private void errorMsg2(String msg)
  {
    errorMsg2(msg, null);
  }


  /**
   * Write some major error message to logbook and log.
   * @param msg error message
   * @param t Throwable
   */
  private void errorMsg2(String msg, Throwable t)
  {
    // The logbook receives only the throwable's toString, while the log gets the full stack trace.
    if (t==null)
    {
      logbook.error(msg + "!");
      log.error(msg + "!");
    }
    else
    {
      logbook.error(msg + "!, " + t);
      log.error(msg + ":", t);
    }
  }


  /**
   * Create the cmd strung to update the user accounting data a job.
   * @param accUserFields user accouting fields, if any
   * @return null, if all {@code accUserFields[i]} rae {@code null}
   *         or if {@code accUserFields} is {@code null} or empty,
   *         otherweise the update sql cmd
   */
  private static String buildUserDataUpdCmdString(String[] accUserFields)
  {
    int cnt=0;
    StringBuilder sb = new StringBuilder();

    if (accUserFields==null || accUserFields.length == 0)
      return null;

    sb.append("update CTRL_ACCOUNTING set ");
    // Column numbers follow the array index, not the count of set entries: {"a", null, "c"} gives
    // "update CTRL_ACCOUNTING set USER_DEF_ACC1=?, USER_DEF_ACC3=? where JOBID=?".
    for (int i=0; i < accUserFields.length; i++)
    {
      if (accUserFields[i] != null)
      {
        if (cnt > 0)
          sb.append(", ");
        cnt++;
        sb.append("USER_DEF_ACC" + (i+1) + "=?");
      }
    }

    // An array holding only nulls is reported like an empty one: nothing to update.
    if (cnt==0)
      return null;

    sb.append(" where JOBID=?");

    return sb.toString();
  }


  /**
   * Update the user accouning data to the Jobs table.
   * @param con connection
   * @param job The Job.
   * @return {@code true} if Ok {@code false} if an error occurred
   * @throws SQLException if an SQL error occurs
   * @throws CfgException if a substitution value not set in propery list jobs
   */
  private boolean updateUserData(Connection con, CtrlJob job)
      throws SQLException, CfgException
  {

    String[] accUserData = null;

    boolean okFlag = false;
    DebPrepStmt updateUData = null;
    String udCmdStr = null;

    // Throws ClassCastException if the job's entry is not a CfgJSelectEntry.
    accUserData =  ((CfgJSelectEntry)job.getJsl()).getAccUsrCol();

    udCmdStr = buildUserDataUpdCmdString(accUserData);

    if (log.isDebugEnabled())
      log.debug("user data update command: " + udCmdStr);

    try
    {
      // No user fields counts as success, so the caller still commits its main write.
      if (udCmdStr != null)
      {
        int pos = 1;

        updateUData = new DebPrepStmt(con, udCmdStr, log);

        // This loop must skip exactly the null entries the command builder skipped, so each value
        // lands on its own placeholder. The job id takes the last one, e.g. position 3 when two
        // fields are set.
        for (int i=0; i < accUserData.length; i++)
        {
          if (accUserData[i] != null)
          {
            // A CfgException here leaves the method after the statement is closed in finally. The
            // caller then rolls back.
            String val = job.evalPar(accUserData[i], false, true);
            if (log.isDebugEnabled())
              log.debug("user data[" + i +"]="+ accUserData[i] +"/" + val);

            updateUData.setString(pos, val);
            pos++;
          }
        }

        if (log.isDebugEnabled())
          log.debug("Set jobId as parameter " + pos + " in update stmt.");

        if (log.isTraceEnabled())
          log.trace("accounting user data update done: " + updateUData);

        updateUData.setLong(pos, job.getId());

        // update other column data
        if (updateUData.executeUpdate() == 1)
          okFlag = true;
        else
          errorMsg2("Adding Accoounting User Data to records did return RC: 1");
      }
      else
      {
        // maybe no JobStreamInfo or empty ?
        okFlag = true;
      }
    }
    finally
    {
      if (updateUData != null)
      {
        try
        {
          updateUData.close();
        }
        catch (Exception e)
        {
          errorMsg2("Cannot close update User Data statement", e);
        }
      }
    }

    return okFlag;
  }


  /**
   * Write the begin record into Accounting.
   * @param job The Job.
   * @param masterCon connections
   * @return {@code true} if Ok {@code false} if an error occurred
   * @jmx.managed-operation
   *       description = "Write the begin record into ACCOUNTING"
   */
  @Override
  public boolean writeBegin(CtrlJob job, Connection masterCon)
  {
    boolean okFlag = false;
    JobAccountSums jas = null;
    DebPrepStmt insert = null;
    Connection con = null;

    log.debug("writeBegin: start" );

    if (!accOn)
    {
      log.debug("writeBegin: end (noop)");
      return true;
    }

    // get the sums, the Job keeps account itself
    try
    {
      // A failure here is only logged. jas stays null and the method returns false below without
      // touching the accounting table.
      jas =  job.getJobAccounting(masterCon);
    }
    catch (Exception e)
    {
      errorMsg2("Cannot access Job Accounting Sums", e);
    }
    if (jas == null)
    {
      // we get no accounting summary
      if (log.isDebugEnabled())
        log.debug("writeBegin: end rc: " + okFlag);
      return okFlag;
    }

    try
    {
      // Each write takes its own connection from dataSource; masterCon only serves to read the
      // job's sums.
      con = dataSource.getConnection();
      insert = new DebPrepStmt(con, DB_ACC_INSERT, log);

      insert.setLong(1, job.getId());
      insert.setTimestamp(2, new Timestamp(new Date().getTime()));
      insert.setInt(3, ACCSTAT_STARTED);
      //-- Attributes:
      insert.setString(4, JMasterUtil.null2Empty(job.getEvt().getAttr("SENDER")));
      insert.setString(5, JMasterUtil.null2Empty(job.getEvt().getAttr("OBJ_CLASS")));
      insert.setString(6, JMasterUtil.null2Empty(job.getEvt().getAttr("RECEIVER")));
      //-- Logfile File stats (1st round obly)
      insert.setString(7, job.getName());
      insert.setInt(8, jas.getNoOfComps());
      insert.setLong(9, jas.getTotalCompSize());
      insert.setString(10, jas.getCompsSizesStr());

      if (log.isTraceEnabled())
        log.trace("accounting insert command: " + insert);

      // insert initial accounting data
      if (insert.executeUpdate() == 1)
      {
        // The user data goes through the same connection, so the insert is committed only together
        // with it. If it fails, the rollback below removes the insert as well.
        if (updateUserData(con, job))
          okFlag = true;
      }
      else
      {
        errorMsg2("Insert accouning records did return RC: 1!");
      }

    }
    catch (Exception e)
    {
      if (log.isDebugEnabled())
        log.debug("insert: " + insert);
      errorMsg2("Cannot insert accounting record into DB", e);
      okFlag = false;
    }
    finally
    {
      // okFlag becomes true only after a connection was obtained, so con is non-null here.
      if (okFlag)
      {
        try
        {
          con.commit();
        }
        catch (Exception e)
        {
          errorMsg2("Cannot commit failed accounting log transaction", e);
          okFlag = false;
        }
      }
      else
      {
        if (con != null)
        {
          try
          {
            con.rollback();
          }
          catch (Exception e)
          {
            errorMsg2("Cannot rollback failed accounting log transaction", e);
          }
        }
      }

      if (insert != null)
      {
        try
        {
          insert.close();
        }
        catch (Exception e)
        {
          errorMsg2("Cannot close insert Accounting Data statement", e);
        }
      }
      if (con != null)
      {
        try
        {
          con.close();
        }
        catch (Exception e)
        {
          errorMsg2("Cannot close connection", e);
        }
      }
    }

    if (log.isDebugEnabled())
      log.debug("writeBegin: end rc: " + okFlag);

    return okFlag;
  }


  /**
   * Write the logical end record into Accounting.
   * Accounting Data is taken from the current {@code job.jas} that is
   * filled while {@code job} is executing.
   *
   * Accounting.
   * @param job The Job.
   * @param masterCon connections
   * @return {@code true} if Ok {@code false} if an error occurred
   * @jmx.managed-operation
   *       description = "Write the logical end into ACCOUNTING"
   */
  @Override
  public boolean writeLogicalEnd(CtrlJob job, Connection masterCon)
  {
    boolean okFlag = false;
    JobAccountSums jas = null;
    DebPrepStmt update = null;
    Connection con = null;
    long now = 0;

    log.debug("writeLogicalEnd: start" );

    if (!accOn)
    {
      log.debug("writeLogicalEnd: end (noop)");
      return true;
    }

    // get the sums, the Job keeps account itself
    try
    {
      jas =  job.getJobAccounting(masterCon);
    }
    catch (Exception e)
    {
      errorMsg2("Cannot access Job Accounting Sums", e);
    }
    if (jas == null)
    {
      // we get no accounting summary
      if (log.isDebugEnabled())
        log.debug("writeLogicalEnd: end rc: " + okFlag);
      return okFlag;
    }

    try
    {
      long fcTime = 0;

      con = dataSource.getConnection();
      update = new DebPrepStmt(con, DB_ACC_UPDATE_LOG_END, log);

      update.setTimestamp(1, new Timestamp(new Date().getTime()));
      update.setInt(2, ACCSTAT_LOG_END);
      // Uses a second clock reading, so the duration may differ by a few milliseconds from
      // date_log_end. Whole seconds are truncated: created at 10000, now 75500 gives 65.
      now = new Date().getTime();
      log.debug("job: " + job.getId() + " creationDate: " + job.getCreationDate() );
      // get duration in seconds
      update.setLong(3, (now - job.getCreationDate())/1000);
      // and function call data
      update.setLong(4, jas.getFcTime()/1000);
      // Millisecond remainder of fcTime: 12345 ms gives 12 in fc_dur_second and 345 here.
      update.setLong(5, jas.getFcTime() - jas.getFcTime()/1000 * 1000);
      update.setInt(6, jas.getFcCount());
      update.setInt(7, jas.getFailedFcCount());
      // liste of no of comps and leghts of comps
      update.setInt(8, jas.getNoOfComps());
      update.setLong(9, jas.getTotalCompSize());
      update.setString(10, jas.getCompsSizesStr());

      update.setLong(11, job.getId());

      if (log.isTraceEnabled())
      {
        log.trace("accounting updatet command: " + update);
      }

      if (update.executeUpdate() == 1)
      {
        // The user data is evaluated and written again, replacing what was stored at the begin.
        if (updateUserData(con, job))
          okFlag = true;
      }
      else
      {
        errorMsg2("Update accouning record did return RC: 1!");
      }

    }
    catch (Exception e)
    {
      if (log.isDebugEnabled())
        log.debug("update: " + update);
      errorMsg2("Cannot update accounting record intDB", e);
      okFlag = false;
    }
    finally
    {
      if (okFlag)
      {
        try
        {
          con.commit();
        }
        catch (Exception e)
        {
          errorMsg2("Cannot commit failed accounting log transaction", e);
          okFlag = false;
        }
      }
      else
      {
        if (con != null)
        {
          try
          {
            con.rollback();
          }
          catch (Exception e)
          {
            errorMsg2("Cannot rollback failed accounting log transaction", e);
          }
        }
      }

      if (update != null)
      {
        try
        {
          update.close();
        }
        catch (Exception e)
        {
          errorMsg2("Cannot close insert Accounting Data statement", e);
        }
      }
      if (con != null)
      {
        try
        {
          con.close();
        }
        catch (Exception e)
        {
          errorMsg2("Cannot close connection", e);
        }
      }
    }

    if (log.isDebugEnabled())
      log.debug("writeLogicalEnd: end rc: " + okFlag);

    return okFlag;
  }


  /**
   * Write the end record into Accounting.
   * If the FCL has not been totaled, this is done before the end record
   * is written.
   * @param job The Job.
   * @param masterCon connections
   * @return {@code true} if Ok {@code false} if an error occurred
   * @jmx.managed-operation
   *       description = "Write the end record into ACCOUNTING"
   */
  @Override
  public boolean writeEnd(CtrlJob job, Connection masterCon)
  {
    Connection con = null;
    boolean okFlag = false;
    DebPrepStmt update = null;

    if (log.isDebugEnabled())
      log.debug("writeEnd: start" );

    if (!accOn)
    {
      log.debug("writeEnd: end (noop)");
      return true;
    }

    try
    {
      // Any status other than 4 first writes the logical end, and its result does not stop the end
      // update below.
      if (job.getStatus() != 4)
      {
        // first write the logical end
        writeLogicalEnd(job, masterCon);
      }

      con = dataSource.getConnection();
      update = new DebPrepStmt(con, DB_ACC_UPDATE_END, log);

      update.setTimestamp(1, new Timestamp(new Date().getTime()));
      // Only status 4 yields ACCSTAT_TOTAL_END; every other status yields ACCSTAT_ERROR.
      if (job.getStatus() == 4)
        update.setInt(2, ACCSTAT_TOTAL_END);
      else
        update.setInt(2, ACCSTAT_ERROR);

      update.setLong(3, job.getId());

      if (update.executeUpdate() == 1)
      {
        if (log.isTraceEnabled())
          log.trace("update done: " + update);
        okFlag = true;
      }
      else
      {
        errorMsg2("Update accouning records did return RC: 1!");
      }
    }
    catch (Exception e)
    {
      if (log.isDebugEnabled())
        log.debug("update: " + update);
      errorMsg2("Cannot update accounting record in DB", e);
      okFlag = false;
    }
    finally
    {
      if (okFlag)
      {
        try
        {
          con.commit();
        }
        catch (Exception e)
        {
          errorMsg2("Cannot commit failed accounting log transaction", e);
          okFlag = false;
        }
      }
      else
      {
        if (con != null)
        {
          try
          {
            con.rollback();
          }
          catch (Exception e)
          {
            errorMsg2("Cannot rollback failed accounting log transaction", e);
          }
        }
      }

      if (update != null)
      {
        try
        {
          update.close();
        }
        catch (Exception e)
        {
          errorMsg2("Cannot close update User Data statement", e);
        }
      }
      if (con != null)
      {
        try
        {
          con.close();
        }
        catch (Exception e)
        {
          errorMsg2("Cannot close connection", e);
        }
      }
    }

    return okFlag;
  }


  /**
   * Close the accouning object.
   * @jmx.managed-operation
   *       description = "Close the DB Accoumting"
   */
  @Override
  public void close()
  {
    log.debug("close: start");

    // close pool, if any
    if (dbiPool != null)
    {
      try
      {
        // If closing throws, the fields stay set and accounting stays on.
        dbiPool.close();
        // all DataSources, Connections, PreparedStatements,.,. are invalid from this point on!
        dbiPool = null;
        dataSource = null;
        accOn = false;
      }
      catch (Exception e)
      {
        errorMsg2("Cannot close Accounting Database pool", e);
      }
    }
    else
    {
      // ditto Master accounting
      dataSource = null;
      // The shared master DataSource is only released here, not closed. From now on every write is
      // a no-op.
      accOn = false;
    }

    log.debug("close: end");
  }


  /**
   * Is Accounting ON?.
   * @return {@code true} if Accounting is ON
   * @jmx.managed-attribute
   *   description = "Is accounting ON?"
   *   access = "read-only"
   *   currencyTimeLimit = "30"
   */
  @Override
  public boolean isActive()
  {
    return accOn;
  }


  /**
   * Get the prarmaters of the JDBC connection.
   * @return the prameter
   */
  private String getJDBCParam()
  {
    // The password is masked, so the result can go to debug output and getCurrAccFilename.
    return driver + "/" + url +"/" + user + "/****";
  }


  /**
   * Return the current pricipal accoumteing filename.
   * @return the current pricipal accoumteing filename.
   * @jmx.managed-attribute
   *   description = "The current pricipal accoumteing filename?"
   *   access = "read-only"
   *   currencyTimeLimit = "30"
   */
  @Override
  public String getCurrAccFilename()
  {
    // A shared DataSource is shown through its toString; after close this yields "null".
    if (dbiPool==null)
    {
      // ditto Master ACCOUNTING
      return "" + dataSource;
    }

    return getJDBCParam();
  }


  /*==================[Object's stuff]=======================================*/


  @Override
  public String toString()
  {
    // The password is left out.
    StringBuilder sb = new StringBuilder();
    sb.append("DbAccounting: ");
    sb.append("accOn: ");
    sb.append(accOn);
    sb.append(", dataSource; ");
    sb.append(dataSource);
    sb.append(", driver: ");
    sb.append(driver);
    sb.append(", url: ");
    sb.append(url);
    sb.append(", user: ");
    sb.append(user);

    return sb.toString();
  }


  /*==================[Static Section]=======================================*/

  static
  {
    // Runs at class load, so log is set before the constructor uses it.
    log = LogFactory.getLog("master.account.DbAccounting");
  }


}
