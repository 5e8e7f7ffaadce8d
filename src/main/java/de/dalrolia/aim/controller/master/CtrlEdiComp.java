/*
 * Keeps one component row of the ctrl_edicomp table in step with an in-memory component of a job.
 * A component is built either fresh, with its name checked and both dates set to the current time
 * in seconds, or from a row read with the query from getSql, in which case it counts as already
 * stored. save writes only when a field is dirty. It inserts a new object and otherwise updates
 * just the dirty columns, keyed by job id and num, then clears the flags through setSaved. remove
 * deletes every component row of a job in one statement.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.EdiComp;
import de.dalrolia.aim.controller.lib.Job;
import de.dalrolia.aim.controller.lib.ParameterException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* The definition of a class representing an EDI Object component at the Dalrolia Interchange Manager.
* <BR/>
*
* Holds all related informations in parent. Provides save and remove methods.
*/
public class CtrlEdiComp extends EdiComp {

    /**
     * Upper bound checked by the creating constructor: a name of 32 characters passes and one of
     * 33 is rejected.
     */
    public static final int MAX_NAME_LENGTH = 32;

    private static Log log = LogFactory.getLog("master.CtrlEdiComp");
    private static Log dbLog = LogFactory.getLog("master.DB.CtrlEdiComp");

    //true if it is not yet in DB
    private boolean     isNew = true;

    /**
     * Copy constructor behind clone; it carries isNew over, so a clone of an unsaved component
     * still inserts on its first save instead of updating a row that is not there.
     */
    private CtrlEdiComp(CtrlEdiComp comp, Job job) {
        super(comp, job);
        this.isNew = comp.isNew;
    }

    /**
    * @see de.dalrolia.aim.controller.lib.EdiComp#clone(de.dalrolia.aim.controller.lib.Job)
    */
    public CtrlEdiComp clone(Job job) {
        return new CtrlEdiComp(this, job);
    }

    /**
     * Constructor.
     *
     * @param job Job: Job object representing the workflow.
     * @param creationJS  int: Number of the job step, that created the component
     * @param name String: Name of the component.
     * @param fileName String: Name of temporary file
     * @param num
     * @throws ParameterException
     */
    public CtrlEdiComp(Job job, int creationJS, String name, String fileName, int num)
        throws ParameterException
    {
        // The superclass is initialised before the name checks run, so a rejected name reaches the
        // superclass constructor before the ParameterException is thrown.
        super(job, creationJS, name, fileName, num);
        if(name == null || name.length() <= 0) {
            throw new ParameterException("no name");
        }
        else if(name.length() > MAX_NAME_LENGTH) {
            throw new ParameterException("name too long (max " + MAX_NAME_LENGTH + "): " + name);
        }
        // Milliseconds are divided by 1000 to get seconds and cast to int for the setters. The two
        // dates come from separate clock reads and can differ by one second if the reads straddle
        // a boundary.
        setModificationDate((int) (System.currentTimeMillis() / 1000)); // seconds only
        setCreationDate((int) (System.currentTimeMillis() / 1000)); // seconds only
        if(log.isDebugEnabled()) {
            log.debug("created: " + this);
        }
    }

    /**
     * The column order here fixes the indices read by the ResultSet constructor: 1 name, 2
     * filename, 3 creationstep, 4 filesize, 5 creationdate, 6 modificationdate, 7 num. The caller
     * binds the job id to the single placeholder.
     */
    public static String getSql() {
        return "select name, filename, creationstep, filesize, creationdate, modificationdate, num from ctrl_edicomp where jobid = ?";
    }

    public CtrlEdiComp(Job job, ResultSet rs)
        throws SQLException, ParameterException
    {
        // The values are taken by their getSql positions and passed in the superclass parameter
        // order: creation step, name, file name, num.
        super(job, rs.getInt(3), rs.getString(1), rs.getString(2), rs.getInt(7));
        setSize(rs.getLong(4));
        setCreationDate(rs.getInt(5));
        setModificationDate(rs.getInt(6));
        // setSaved together with isNew false marks the loaded state as matching the database, so a
        // later save does nothing until a field turns dirty, and then it updates rather than
        // inserts.
        setSaved();
        isNew = false;

        if(log.isDebugEnabled())
            log.debug("created: " + this);
    }

    public void save(Connection con)
        throws SQLException
    {
        if(log.isDebugEnabled()) {
            log.debug("start:");
        }
        DebPrepStmt update = null;

        // When no flag is dirty no statement is built at all, so saving a freshly loaded or
        // just-saved component is free.
        if(isDirtyFile() || isDirtySize() || isDirtyCDate() || isDirtyMDate()) {
            String sql;
            if(isNew) {
                // The column list follows the binding order below: the four data columns, then
                // jobid and num, then name and creationstep, which are bound only for new rows.
                sql =
                    "insert into ctrl_edicomp (filename, filesize, creationdate, modificationdate, jobid, num, name, creationstep) values (?,?,?,?,?,?,?,?)";
            }
            else {
                // first tracks whether a column is already in the set clause, so commas go only
                // between entries. With only size and modification date dirty, the text is update
                // ctrl_edicomp set filesize = ? , modificationdate = ? where jobid = ? and num =
                // ?.
                boolean first = true;
                StringBuffer sb = new StringBuffer();
                sb.append("update ctrl_edicomp set ");
                if(isDirtyFile()) {
                    sb.append("filename = ? ");
                    first = false;
                }
                if(isDirtySize()) {
                    if(first) {
                        first = false;
                    }
                    else {
                        sb.append(", ");
                    }
                    sb.append("filesize = ? ");
                }
                if(isDirtyCDate()) {
                    if(first) {
                        first = false;
                    }
                    else {
                        sb.append(", ");
                    }
                    sb.append("creationdate = ? ");
                }
                if(isDirtyMDate()) {
                    if(first) {
                        first = false;
                    }
                    else {
                        sb.append(", ");
                    }
                    sb.append("modificationdate = ? ");
                }
                sb.append("where jobid = ? and num = ?");
                sql = sb.toString();
            }
            update = new DebPrepStmt(con, sql, dbLog);
            // Placeholders are numbered in the same order the SQL was built. A new row fills
            // positions 1 to 8: four data columns, job id, num, name, creation step. An update
            // counts only the dirty columns before job id and num fill the where clause.
            int pos = 0;
            try {
                if(isNew || isDirtyFile()) {
                    ++pos;
                    update.setString(pos, getFileName());
                }
                if(isNew || isDirtySize()) {
                    ++pos;
                    update.setLong(pos, getSize());
                }
                if(isNew || isDirtyCDate()) {
                    ++pos;
                    update.setInt(pos, getCreationDate());
                }
                if(isNew || isDirtyMDate()) {
                    ++pos;
                    update.setInt(pos, getModificationDate());
                }
                ++pos;
                update.setLong(pos, getJobId());
                ++pos;
                update.setInt(pos, getNum());
                if(isNew) {
                    ++pos;
                    update.setString(pos, getName());
                    ++pos;
                    update.setInt(pos, getCreationJs());
                }
                if(dbLog.isDebugEnabled()) {
                    dbLog.debug("executeUpdate: " + update);
                }
                update.executeUpdate();
                if(log.isDebugEnabled()) {
                    log.debug("CtrlEdiComp " + (isNew ? "written" : "updated"));
                }
            }
            finally {
                // Closed in finally so a failing executeUpdate does not leave the statement open.
                // The exception then skips setSaved, leaving the dirty flags and isNew unchanged
                // for another attempt.
                update.close();
            }
            setSaved();
            isNew = false;
        }
    }

    /**
     * Static because it deletes by job id alone, removing all of the job's components whatever
     * their num.
     */
    public static void remove(Connection con, long jobid)
        throws SQLException
    {
        if(log.isDebugEnabled()) {
            log.debug("remove EdiComp of job: " + jobid);
        }
        String sql = "delete from ctrl_edicomp where jobid = ?";
        DebPrepStmt delete = null;
       
        delete = new DebPrepStmt(con, sql, dbLog);
        try {
            delete.setLong(1, jobid);
            if(dbLog.isDebugEnabled()) {
                dbLog.debug("executeUpdate: " + delete);
            }
            delete.executeUpdate();
        }
        finally {
            delete.close();
        }
        if(log.isDebugEnabled()) {
            log.debug("end:");
        }
    }

    public String toString() {
        return "CtrlEdiComp: " + super.toString() + ", isNew: " + isNew;
    }
}
