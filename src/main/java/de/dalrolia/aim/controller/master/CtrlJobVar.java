/*
 * Saves one job variable as a row of ctrl_jobvar, keyed by job id and number. update rewrites the
 * value of an existing row, and insert adds a new row. The static remove deletes every row of a
 * job. Values are cut to 2000 characters before binding, and insert also cuts names to 32. update
 * and insert turn SQL failures into IOException, while remove lets SQLException through.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Event;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job variable stored in the table ctrl_jobvar
 */
public class CtrlJobVar extends CtrlVar
{
  /**
   * log carries the method flow and truncation warnings; dbLog is handed to each DebPrepStmt and
   * carries the statement traces.
   */
  private static Log log = LogFactory.getLog("master.CtrlJobVar");
  private static Log dbLog = LogFactory.getLog("master.DB.CtrlJobVar");

  /**
   * Matches the row only by jobid and num, so the name is not part of the key here. Exactly one
   * row must change; otherwise the variable counts as missing and an IOException is thrown, so
   * insert must already have run for this jobid and num.
   */
  @Override
  protected boolean update(Connection con) throws IOException
  {
    if (log.isDebugEnabled())
      log.debug("start: ");

    String sql = "update ctrl_jobvar set value = ? where jobid = ? and num = ?";
    DebPrepStmt stmt = null;
    // The value is cut to at most 2000 characters before it is bound.
    String valueTruncated = Event.truncateByIndex(getValue(), 2000);
    if(valueTruncated.length() > 2000)
    {
      log.warn("An attribute value will be trucated for jobid: " + jobid);
      valueTruncated = Event.truncateByIndex(valueTruncated, 2000);
    }
    try
    {
      stmt = new DebPrepStmt(con, sql, dbLog);
      stmt.setString(1, valueTruncated);
      stmt.setLong(2, jobid);
      stmt.setInt(3, num);

      if (dbLog.isDebugEnabled())
        dbLog.debug("executeUpdate: " + stmt);

      if (stmt.executeUpdate() != 1)
      {
        log.error("Jobvar " + name + " not found in db for update");
        throw new IOException("Jobvar " + name + " not found in db for update");
      }
    }
    catch(SQLException e)
    {
      log.error("Cannot update jobvar " + name, e);
      // The new IOException keeps only the SQLException's message; the full exception with its
      // stack goes to the log.
      throw new IOException("can not update jobvar " + name + ": " + e.getMessage());
    }
    finally
    {
      // Close failures are swallowed so they cannot replace the result or the exception of the try
      // block.
      if (stmt != null)
        try
        { stmt.close(); }
        catch (Exception e)
        {}
    }

    if (log.isDebugEnabled())
      log.debug("end: return true");

    return true;
  }

  /**
   * Adds a row with jobid, the possibly shortened name and value, and num. The row count is not
   * checked. Any SQLException is rethrown as an IOException that has the SQLException as its
   * cause.
   */
  @Override
  protected boolean insert(Connection con) throws IOException
  {
    if (log.isDebugEnabled())
      log.debug("start:");

    String sql = "insert into ctrl_jobvar (jobid, name, value, num) values (?,?,?,?)";
    DebPrepStmt stmt = null;
    String valueTruncated = getValue();
    if(valueTruncated.length() > 2000)
    {
      log.warn("An attribute value will be trucated for jobid: " + jobid);
      valueTruncated = Event.truncateByIndex(valueTruncated, 2000);
    }
    
    String nameTruncated = name;
    // A name over 32 characters keeps only its first 32; a 40 character name, for example, is cut
    // to 32.
    if(nameTruncated.length() > 32)
    {
      log.warn("An attribute name will be trucated for jobid: " + jobid);
      nameTruncated = Event.truncateByIndex(name, 32);
    }
    
    try
    {
      stmt = new DebPrepStmt(con, sql, dbLog);
      stmt.setLong(1, jobid);
      stmt.setString(2, nameTruncated);
      stmt.setString(3, valueTruncated);
      stmt.setInt(4, num);

      if (dbLog.isDebugEnabled())
        dbLog.debug("executeInsert: " + stmt);

      stmt.executeUpdate();

      if (dbLog.isDebugEnabled())
        dbLog.debug("executeInsert Ok for: " + stmt);
    }
    catch (SQLException e)
    {
      if (dbLog.isDebugEnabled())
        dbLog.debug("executeInsert Error: " + e.getMessage());
      IOException ie = new IOException(e.getMessage());
      ie.initCause(e);
      throw ie;
    }
    finally
    {
      if (stmt != null)
        try
        {
          stmt.close();
        }
        catch (Exception e)
        {}
    }

    if (log.isDebugEnabled())
      log.debug("end: return true");

    return true;
  }

  /**
   * Creates a variable that is not yet marked as saved.
   */
  public CtrlJobVar(String value, String name, long jobid, int num)
  {
    this(value, name, jobid, num, false);
    if(log.isDebugEnabled())
    	log.debug("created: " + this);
  }

  /**
   * saved goes to the base Variable, and the CtrlVar constructor cuts the name to 32 characters
   * and interns it.
   */
  public CtrlJobVar(String value, String name, long jobid, int num, boolean saved)
  {
    super(value, name, jobid, num, saved);
    if(log.isDebugEnabled())
    	log.debug("created: " + this);
  }

  /**
   * removes all Job variables for a given job id
   * 
   * @param con database connection 
   * @param jobid job id
   */
  public static void remove(Connection con, long jobid) throws SQLException
  {
    if (log.isDebugEnabled())
      log.debug("start: job ID:" + jobid);

    // A null connection fails at once with SQLException, before any statement is built.
    if (con == null)
    {
      log.error("No dbinterface");
      throw new SQLException("No dbinterface");
    }

    String sql = "delete from ctrl_jobvar where jobid = ?";
    DebPrepStmt stmt = null;

    stmt = new DebPrepStmt(con, sql, dbLog);
    try
    {
      stmt.setLong(1, jobid);

      if (dbLog.isDebugEnabled())
        dbLog.debug("executeUpdate: " + stmt);

      // Deleting zero rows is not an error, so removing a job that has no variables succeeds
      // quietly.
      stmt.executeUpdate();
    }
    finally
    {
      stmt.close();
    }
    if (log.isDebugEnabled())
      log.debug("end: return true");
  }

}
