package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.Event;
import de.dalrolia.aim.controller.lib.JobDcl;
import de.dalrolia.aim.controller.lib.ParameterException;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.DebPrepStmt;
import de.dalrolia.aim.controller.master.ISequence;
import de.dalrolia.lockDaemon.LockException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * a job entry of the configuration
 */
public class CfgJobEntry extends JobDcl {

    private static Log log = LogFactory.getLog("master.cfg.CfgJobEntry");

    /**
     * steps of this job
     */
    private List<CfgJobStep> steps = new ArrayList<CfgJobStep>();

    /**
     * delay to remove this job if it's not used and old
     */
    private int removeDelay = 48 * 60 * 60;

    /**
     * id of cfgjob
     */
    private long id = -1;

    /**
     * flag if job is old
     */
    private boolean old = false;

    /**
     * usage counter, the job is used if more than 0
     */
    private int used = 0;

    private DataSource dataSource;

    private ISequence sequence;

    /**
     * sync object for used data
     */
    private Object usedSync = new Object();

    /**
     * dataSource and seq are only used by save to draw a new id. The load methods pass null for
     * them, which works because loaded entries carry a database id, and save returns before it
     * uses them.
     */
    public CfgJobEntry(DataSource dataSource, ISequence seq, String name) {
        super(name);
        this.dataSource = dataSource;
        this.sequence = seq;
    }

    public int getStepCount() {
        return steps.size();
    }

    public boolean isUsed() {
        synchronized (usedSync) {
            return (used > 0);
        }
    }

    /**
     * set used or not used, the used var is increased or decreased depending the flag
     *
     * @param used if true, used is enabled (used is increased by 1),
     *             if false, used is decreased by 1
     */
    public void setUsed(boolean used) {
        // Each setUsed(true) must be matched by one setUsed(false). A surplus release takes the
        // counter below zero and throws.
        synchronized (usedSync) {
            if (used) {
                this.used++;
            } else {
                this.used--;
                if (this.used < 0) {
                    throw new IllegalArgumentException("used is now: " + this.used);
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("set used(" + id + ") " + used
                        + ", now " + this.used);
            }
        }
    }

    /**
     * Marking an entry old is one-way. remove only deletes old entries, and save refuses an old
     * entry that has no positive id.
     */
    public void setOld() {
        old = true;
    }

    public long getId() {
        return id;
    }

    /**
     * save a cfg job recursive to database
     *
     * @param dbLog
     * @param con
     * @throws SQLException
     */
    protected void save(Log dbLog, java.sql.Connection con) throws SQLException, LockException, ParameterException {
        // A positive id means the job row already exists, so repeated calls insert nothing.
        if (id > 0) {
            // is saved
            return;
        }
        // Reached for an entry that remove has deleted (remove resets id to -1 but leaves old
        // set), so it cannot be inserted again.
        if (old) {
            throw new IllegalArgumentException("cfgjob " + id + " is old");
        }

        // The id is drawn before the insert. On SQLException it is reset to -1, so a later attempt
        // draws a fresh id instead of reusing one from a rolled back insert.
        try {
            // new job, save to db require a unique id
            id = sequence.getNextId(dataSource);
            String sql = "insert into ctrl_cfgjob (id, removedelay, name) values (?,?,?)";
            java.sql.PreparedStatement stmt = con.prepareStatement(sql);

            try {
                stmt.setLong(1, id);
                stmt.setInt(2, removeDelay);
                stmt.setString(3, getName());
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }

            // save all steps
            for (CfgJobStep step : steps) {
                step.save(con, dbLog, id);
            }
            // The job row and all step rows are committed together. The connection must therefore
            // not be in auto-commit mode, where JDBC rejects commit.
            con.commit();
        } catch (SQLException e) {
            con.rollback();
            id = -1;
            // rethrow
            throw e;
        }
    }

    /**
     * Load the controller job configuration from database, the input params
     * must be all != null
     *
     * @param dataSource data source to get the database connection from
     * @param tw      time window configuration
     * @param cfgRc   return code configuration to use
     * @return hashtable with all CfgJobEntry instances
     * @throws SQLException on all db errors
     */
    public static Map<Long, CfgJobEntry> load(DataSource dataSource, CfgTimeWindow tw, CfgRc cfgRc)
            throws SQLException, ParameterException {
        // Every loaded entry is flagged old and keyed by its database id. The step rows are then
        // attached to their job through the same key.
        Map<Long, CfgJobEntry> ret = new Hashtable<Long, CfgJobEntry>();

        Connection con = dataSource.getConnection();

        String sql = "select id, removedelay, name from ctrl_cfgjob";
        try {
            CfgJobEntry je;
            con.setReadOnly(true);
            java.sql.PreparedStatement stmt = con.prepareStatement(sql);
            ResultSet rs = null;
            try {
                rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        je = new CfgJobEntry(dataSource, null, rs.getString(3));
                        je.id = rs.getLong(1);
                        je.removeDelay = rs.getInt(2);
                        je.old = true;
                        ret.put(je.getId(), je);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }

            // load all job steps
            sql = "select id, name, maxretry, retrydelay, delay, timewindow, maxexectime, assignmode, "
                    + "step, errorclass, rcblog, logical_end from ctrl_cfgjs order by step";
            // Rows are ordered by step, so each job receives its steps in ascending order.
            // getJobStep relies on this when it maps step n to list index n - 1.
            stmt = con.prepareStatement(sql);
            rs = null;
            CfgJobStepParameterReader parReader = new CfgJobStepParameterReader(con);
            parReader.initialise();
            try {
                rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        // find job by id
                        long jsid = rs.getLong(1);
                        CfgJobEntry jobEntry = ret.get(jsid);
                        // A step row whose id has no job row aborts the whole load.
                        if (jobEntry == null) {
                            throw new SQLException("jsid " + jsid
                                    + " not in table");
                        }
                        // for one jsl entry create a CfgJobStep object
                        CfgJobStep step = new CfgJobStep(rs.getString(2), rs.getInt(9));
                        jobEntry.addStep(step);
                        step.setMaxRetry(rs.getInt(3));
                        step.setRetryDelay(rs.getInt(4));
                        step.setDelay(rs.getInt(5));
                        step.setTimeWindow(tw.get(rs.getString(6)));
                        step.setMaxExecTime(rs.getInt(7));
                        step.setAssignModes(rs.getInt(8));
                        step.setErrorClass(rs.getString(10));
                        // Flags are stored as integers. Any non-zero value counts as true, and
                        // save writes 1 or 0.
                        step.setRcbLog(rs.getInt(11) != 0);
                        step.setLogicalEndFlag(rs.getInt(12) != 0);

                        // --------- get all additional param,
                        step.addAllParameter(jsid, cfgRc, parReader);
                    }
                } finally {
                    // need to close result set, else resource leak
                    rs.close();
                }
            } finally {
                stmt.close();
                parReader = null;
            }

        } finally {
            con.close();
        }

        return ret;
    }

    /**
     * load jobEntry with id from DB on definition load
     *
     * @param con
     * @param cfgRc
     * @param tw
     * @param id
     * @return
     * @throws SQLException
     * @throws ParameterException
     */
    public static CfgJobEntry load(Connection con, CfgRc cfgRc, CfgTimeWindow tw,
            long id) throws SQLException, ParameterException {

        // Uses the caller's connection and neither commits nor closes it. The entry gets no data
        // source or sequence and is marked old, so it serves for reading and remove but is never
        // inserted.
        String sql = "select removedelay, name from ctrl_cfgjob where id = ?";

        CfgJobEntry cfgJobEntry;

        java.sql.PreparedStatement stmt = con.prepareStatement(sql);
        ResultSet rs = null;
        try {
            stmt.setLong(1, id);
            rs = stmt.executeQuery();

            if (rs.next()) {
                cfgJobEntry = new CfgJobEntry(null, null, rs.getString(2));
                cfgJobEntry.removeDelay = rs.getInt(1);
                cfgJobEntry.id = id;
                cfgJobEntry.old = true;
            } else {
                // An unknown id is reported as an SQLException, not by returning null.
                throw new SQLException("cfgjob " + id + " not found");
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            stmt.close();
        }

        // load all job steps of this job
        sql = "select name, maxretry, retrydelay, delay, timewindow, maxexectime, "
                + "assignmode, step, errorclass, rcblog, logical_end from ctrl_cfgjs where id = ? order by step";
        stmt = con.prepareStatement(sql);
        rs = null;
        CfgJobStepParameterReader parReader = new CfgJobStepParameterReader(con);
        try {
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // for one jsl entry create a CfgJobStep object
                CfgJobStep step = new CfgJobStep(rs.getString(1), rs.getInt(8));
                cfgJobEntry.addStep(step);
                step.setMaxRetry(rs.getInt(2));
                step.setRetryDelay(rs.getInt(3));
                step.setDelay(rs.getInt(4));
                step.setTimeWindow(tw.get(rs.getString(5)));
                step.setMaxExecTime(rs.getInt(6));
                step.setAssignModes(rs.getInt(7));
                step.setErrorClass(rs.getString(9));
                step.setRcbLog(rs.getInt(10) != 0);
                step.setLogicalEndFlag(rs.getInt(11) != 0);

                // get all additional param
                step.addAllParameter(id, cfgRc, parReader);
            }
        } finally {
            // need to close statement, else resource leak
            if (rs != null) {
                rs.close();
            }
            stmt.close();
            parReader = null;
        }

        return cfgJobEntry;
    }

    /**
     * remove a cfg Job with id from database
     *
     * @param sql
     * @param con
     * @param id
     * @param log
     * @throws SQLException
     */
    protected static void removeId(String sql, java.sql.Connection con, long id, Log log)
            throws SQLException {
        DebPrepStmt stmt = new DebPrepStmt(con, sql, log);
        try {
            stmt.setLong(1, id);

            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * CfgJob and all children are removed from db if used == false and old == true.
     *
     * @param con sql connection used
     * @return true if removed, false if not to remove
     * @throws SQLException on remove error
     */
    public boolean remove(Connection con) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("cfg_job to remove: used=" + used + ", old=" + old + ", id=" + id);
        }
        // Besides the documented conditions, the entry needs an id. After a successful remove the
        // id is -1, so a second call returns false.
        if (!isUsed() && old && id >= 0) {

            if (log.isDebugEnabled()) {
                log.debug("trying to remove cfg_job with id: " + id);
            }

            try {
                // Rows referring to the job are deleted before the ctrl_cfgjob row itself, all in
                // one transaction that is committed at the end.
                removeId("delete from ctrl_cfgjspar where jsid = ?", con, id, log);

                removeId("delete from ctrl_cfgjsassign where jsid=?", con, id, log);
                removeId("delete from ctrl_cfgjsrcreaction where jsid=?", con, id, log);
                removeId("delete from ctrl_cfgjs where id = ?", con, id, log);
                removeId("delete from ctrl_cfgjsl where jsid = ?", con, id, log);
                removeId("delete from ctrl_cfgjob where id = ?", con, id, log);
                con.commit();

            } catch (SQLException e) {
                // After a rollback the id is kept, so remove can be tried again later.
                con.rollback();
                log.error("error on cfgjob remove id " + id);
                throw e;
            }

            id = -1;
            return true;
        } else {
            if (log.isDebugEnabled()) {
                log.debug("cfg_job not removed: used: " + used
                        + ", old: " + old + ", id: " + id);
            }
            return false;
        }
    }

    /**
     * add a job step to list
     *
     * @param js the job step to add
     */
    public void addStep(CfgJobStep js) {
        steps.add(js);
    }

    /**
     * get all steps
     *
     * @return list of CfgJobStep with all steps that are configured
     */
    public List<CfgJobStep> getSteps() {
        return steps;
    }

    public void setRemoveDelay(int sec) {
        removeDelay = sec;
    }

    public int getRemoveDelay() {
        return removeDelay;
    }

    /**
     * get a job step
     *
     * @param step step (1- n )
     * @return the CfgJobStep or null if not found
     */
    @Override
    public CfgJobStep getJobStep(int step) {
        // step is 1-based. A step above the count returns null, while 0 or a negative step fails
        // with IndexOutOfBoundsException.
        if (steps.size() < step) {
            return null;
        }
        return steps.get(step - 1);
    }

    /**
     * create a CtrlJob from this JobEntry
     *
     * @param evt
     * @param jslEntry
     * @return the created Job
     * @throws CfgException
     */
    public CtrlJob createJob(Event evt, CfgJSelectEntry jslEntry)
            throws CfgException {
        // The job is built first so its name is available for the error message. An entry without
        // steps cannot produce a job.
        CtrlJob job = new CtrlJob(evt, jslEntry);
        if (steps.size() < 1) {
            throw new CfgException("job " + job.getName() + " has no jobsteps");
        }
        int x;
        for (x = 0; x < steps.size(); x++) {

            try {
                job.addStep(steps.get(x).createJobStep(job));
            } catch (Exception e) {
                CfgException ce = new CfgException("addStep");
                ce.initCause(e);
                throw ce;
            }
        }

        return job;
    }

    /**
     * Return int with used.
     *
     * @return int
     */
    public int getUsed() {
        return used;
    }

}
