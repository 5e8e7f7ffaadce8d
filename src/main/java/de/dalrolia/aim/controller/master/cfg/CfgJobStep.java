package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.lib.CfgJobStepRcReaction;
import de.dalrolia.aim.controller.lib.CfgRcEntry;
import de.dalrolia.aim.controller.lib.Job;
import de.dalrolia.aim.controller.lib.JobStepCfg;
import de.dalrolia.aim.controller.lib.ParameterException;
import de.dalrolia.aim.controller.master.CtrlJobStep;
import de.dalrolia.aim.controller.master.DebPrepStmt;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.aim.controller.master.tcontrol.NormTimeWindow;
import de.dalrolia.aim.controller.master.tcontrol.NormalizedTimewindow;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * configuration part of a job step for a job
 */
public class CfgJobStep extends JobStepCfg {

    /**
     * translation names for mode to bit flags
     */
    private static Hashtable<String, Integer> idAssignModes = new Hashtable<String, Integer>();

    static {
        // return code reactions
        idAssignModes.put("RETURN", 8);
        // OK maps to the same bit 8 as RETURN, so either name sets the same flag.
        idAssignModes.put("OK", 8);
        idAssignModes.put("RETRY", 2);
        idAssignModes.put("SKIP", 4);
        idAssignModes.put("FAIL", 16);
        idAssignModes.put("EXCEPTION", 1);
        // ON_ERROR = 23 = 16 + 4 + 2 + 1, which is the FAIL, SKIP, RETRY and EXCEPTION bits
        // together.
        idAssignModes.put("ON_ERROR", 23);

        // suspend reactions
        idAssignModes.put("ON_SUSPEND_JOB", 1024);
        idAssignModes.put("BEFORE_EXEC_ALSO", 4096);
        // ALWAYS = 5119 = 4096 + 1023, which is the BEFORE_EXEC_ALSO bit plus bits 0 to 9.
        idAssignModes.put("ALWAYS", 5119);
        // BEFORE_EXEC_ONLY is a bit of its own and is not contained in ALWAYS.
        idAssignModes.put("BEFORE_EXEC_ONLY", 8192);
    }

    /**
     * flag seqeuence used
     */
    private boolean seq = false;

    /**
     * time window of jobstep
     */
    private CfgTimeWindowEntry timeWindow = null;

    /**
     * additional environment variables of job step
     */
    private Attributes<String> assign = new Attributes<String>(Attributes.Type.PAR);

    /**
     * Cache for getNormalizedTimewindow. normalizedRefTimeWindow records which entry object the
     * cached value was built from.
     */
    private NormalizedTimewindow normalizedTimewindow;
    private CfgTimeWindowEntry normalizedRefTimeWindow = null;

    /**
     *  @param step number of the step
     * @param name name of program/controller script or java class
     *
     */
    public CfgJobStep(String name, int step) {
        super(name, step);
    }

    /**
     * private help to save parameter list of cfg job
     *
     * @throws SQLException on db error
     */
    private void saveAttr(long id, int level,
            java.util.Iterator<Attribute<String>> it,
            java.sql.Connection con, Log dbLog) throws SQLException {

        // Parameters share one table. Level 0 holds the step's own parameters, and level x + 1
        // holds those of the rc reaction at position x, as written by save and read back by
        // addRcReactions.
        DebPrepStmt insert = new DebPrepStmt(con,
                "insert into ctrl_cfgjspar (jsid, step, jslevel, name, value, nr) values (?,?,?,?,?,?)", dbLog);

        // nr is the position of the parameter within its level
        int x = 0;
        try {
            insert.setLong(1, id);
            insert.setInt(2, getStep());
            insert.setInt(3, level);

            while (it.hasNext()) {
                Attribute<String> a = it.next();
                insert.setString(4, a.getName());
                insert.setString(5, a.get());
                insert.setInt(6, x);
                insert.executeUpdate();
                x++;
            }
        } catch (SQLException e) {
            dbLog.info("level: " + level);
            throw e;
        } finally {
            insert.close();
        }
    }

    /**
     * save whole cfg job step
     *
     * @throws SQLException on db error
     */
    public void save(java.sql.Connection con, Log dbLog, long id)
            throws SQLException {

        // id is the job id. This insert is not committed here; CfgJobEntry.save commits or rolls
        // back the step together with its job.
        String sql = "insert into ctrl_cfgjs (id, step, name, maxretry, retrydelay, "
                + "delay, timewindow, maxexectime, assignmode, "
                + "errorclass, rcblog, logical_end)"
                + "values (?,?,?,?,?,?,?,?,?,?,?,?)";

        DebPrepStmt insert = new DebPrepStmt(con, sql, dbLog);

        try {

            insert.setLong(1, id);
            insert.setInt(2, getStep());
            insert.setString(3, getName(0));
            insert.setInt(4, getMaxRetry());
            insert.setInt(5, getRetryDelay());

            insert.setInt(6, getDelay());
            // A missing time window is stored as an empty name.
            insert.setString(7, timeWindow == null ? "" : timeWindow.getName());
            insert.setInt(8, getMaxExecTime());

            insert.setInt(9, getAssignModes());
            insert.setString(10, getErrorClass());
            insert.setInt(11, getRcbLog() ? 1 : 0);

            insert.setInt(12, getLogicalEndFlag() ? 1 : 0);
            insert.executeUpdate();

        } finally {
            insert.close();
        }

        saveAttr(id, 0, getParIt(), con, dbLog);

        insert = new DebPrepStmt(con,
                "insert into ctrl_cfgjsrcreaction (jsid, step, nr, rcname, action) values (?,?,?,?,?)",
                dbLog);

        // save rc reactions
        try {
            insert.setLong(1, id);
            insert.setInt(2, getStep());
            int x = 0;
            // nr is the position in getRclist. This preserves the list order, which decides the
            // first match in getRcReaction.
            java.util.Iterator<CfgRcEntry> it = getRclist().iterator();

            while (it.hasNext()) {
                CfgRcEntry rce = it.next();
                CfgJobStepRcReaction rcr = getRcClass().get(rce);
                insert.setInt(3, x);
                insert.setString(4, rce.getName());
                insert.setString(5, rcr.getName());
                insert.executeUpdate();

                if (rcr.getPar() != null) {
                    saveAttr(id, x + 1, rcr.getParIt(), con, dbLog);
                }
                x++;
            }
        } catch (SQLException e) {
            dbLog.error("stmt: " + insert.toString());
            throw e;
        } finally {
            insert.close();
        }

        // save assign
        sql = "insert into ctrl_cfgjsassign (jsid, step, nr, name, value) values (?,?,?,?,?)";
        insert = new DebPrepStmt(con, sql, dbLog);

        try {
            insert.setLong(1, id);
            insert.setInt(2, getStep());
            int x = 0;
            java.util.Iterator<Attribute<String>> it = assign.get().iterator();
            while (it.hasNext()) {
                Attribute<String> attr = it.next();
                insert.setInt(3, x);
                insert.setString(4, attr.getName());
                insert.setString(5, attr.get());
                if (dbLog.isDebugEnabled()) {
                    dbLog.debug("executeUpdate: " + insert);
                }
                insert.executeUpdate();
                x++;
            }
        } finally {
            insert.close();
        }
    }

    public Attributes getAssign() {
        return assign;
    }

    /**
     * add an env variable to the assignments
     *
     * @param name  name of env var (not with $, just name)
     * @param val the content
     */
    public void addAssign(String name, String val) {
        assign.put(new Attribute<String>(name, val));
    }

    /**
     * add a assignment for this job step, format like -e A=B, that should set a
     * env variable A to B, with a space after 'e', allowed format : A=B B="A B"
     * A="B C" for important environment variables the more intuitive
     * notification with -e is allowed, entries with empty name or value are ignored
     *
     * @param par string in format <name>=<value> more than one allowed, value in "" allowed if a space included
     */
    public void addAssign(String par) throws CfgException {
        Attributes<String> as = new Attributes<String>(par);

        Iterator<Attribute<String>> it = as.iterator(0);
        while (it.hasNext()) {
            Attribute<String> a = it.next();
            if (a.getName() != null && a.getName().length() > 0
                    && a.get() != null && a.get().length() > 0) {
                assign.put(a);
            }
        }

    }

    /**
     * set an assign mode
     *
     * @param name from
     */
    public void addAssignMode(String name) throws CfgException {
        // Names are matched exactly against the table above. An unknown name throws and sets no
        // flag.
        Integer mode = idAssignModes.get(name);
        if (mode == null) {
            throw new CfgException("unknown assign mode " + name);
        }
        addAssignMode(mode);
    }

    /**
     * flag seqeuence used
     *
     * @param seq flag
     */
    public void setSeq(boolean seq) {
        this.seq = seq;
    }

    /**
     * time window of jobstep
     *
     * @param timeWindow time window entry
     */
    public void setTimeWindow(CfgTimeWindowEntry timeWindow) {
        this.timeWindow = timeWindow;
    }

    public CfgTimeWindowEntry getTimeWindow() {
        return timeWindow;
    }

    /**
     * Return normalize time window for check and caching.
     *
     * @return NormalizedTimeWindow
     */
    public NormalizedTimewindow getNormalizedTimewindow() {
        // The normalized form is recomputed only when a different entry object is set. The entry
        // is compared by reference, so changes made inside the same entry object are not picked
        // up.
        if (timeWindow == null) {
            normalizedRefTimeWindow = null;
            normalizedTimewindow = null;
        } else if (normalizedRefTimeWindow != timeWindow) {
            normalizedRefTimeWindow = timeWindow;
            normalizedTimewindow = NormTimeWindow.normalizeTimewindowEntry(timeWindow);
        }
        return normalizedTimewindow;
    }

    /**
     * add an action for a rc range
     *
     * @param cfgRc the rc range
     * @param rcReaction the action for the rc range
     */
    public void addRcClass(CfgRcEntry cfgRc, CfgJobStepRcReaction rcReaction) throws CfgException {
        // On a duplicate rc entry the first reaction is put back before throwing, and rclist gains
        // only new entries, so the map and the list stay in step.
        CfgJobStepRcReaction old = getRcClass().put(cfgRc, rcReaction);
        if (old != null) {
            getRcClass().put(cfgRc, old);
            throw new CfgException(cfgRc.getName()
                    + " already in list, ignored");
        } else {
            getRclist().add(cfgRc);
        }
    }

    /**
     * get action for given rc
     *
     * @param rc the return code check
     * @return the rc action or null if none, class is a CfgJobStepRcReaction,
     *         use the class method to translate
     */
    public CfgJobStepRcReaction getRcReaction(int rc) {
        CfgRcEntry crc = null;

        Iterator<CfgRcEntry> it = getRclist().iterator();
        // The first entry in list order whose range matches wins, so the order in which
        // overlapping ranges are added decides the reaction.
        while (it.hasNext() && crc == null) {
            CfgRcEntry rce = it.next();
            if (rce.match(rc)) {
                crc = rce;
            }
        }
        if (crc != null) {
            return getRcClass().get(crc);
        }

        return null;
    }

    /***
     * create job step for job
     * @param job the job that the job step is added, need to initalise job id
     * @return jobStep, all parameters added
     * @throws CfgException on cfg error
     */
    public CtrlJobStep createJobStep(Job job) throws CfgException {
        CtrlJobStep js = new CtrlJobStep(job, this, getStep());
        js.setSeq(seq);
        return js;
    }

    /**
     * Add all parameter of one job step, read parameter of job and step, the
     * result are all parameters related to this job step and the step id.
     *
     * @param id id of job entry used
     * @param cfgRc return code definitions
     * @param parReader reader object to load parameter for job step
     * @throws SQLException on entry class error, sql exception
     * @throws ParameterException on parameter interpretation exception
     */
    protected void addAllParameter(long id, CfgRc cfgRc, CfgJobStepParameterReader parReader)
            throws SQLException, ParameterException {
        addParameter(id, parReader);
        addRcReactions(id, cfgRc, parReader);
        addAssigns(id, parReader);
    }

    /**
     * Loads the parameters for this particular job step and adds them to the configuration.
     *
     * @param jobsId the id of the job
     * @param parReader the parameter reader
     * @throws SQLException if anything goes wrong in database
     */
    private void addParameter(long jobsId, CfgJobStepParameterReader parReader) throws SQLException {
        List<ParameterValue> entries = parReader.getParameter(jobsId, getStep(), 0);
        if (entries != null) {
            for (ParameterValue val : entries) {
                // A null value is stored as an empty string.
                addPar(new Attribute<String>(val.name, (val.value == null) ? "" : val.value.intern()));
            }
        }        
    }

    /**
     * Loads the assignments and adds them to the configuration.
     *
     * @param jobsId the id of the job
     * @param parReader the assignment reader
     * @throws SQLException if anything goes wrong in database
     */
    public void addAssigns(long jobsId, CfgJobStepParameterReader parReader) throws SQLException {
        List<ParameterValue> entries = parReader.getAssign(jobsId, getStep());
        if (entries != null) {
            for (ParameterValue val : entries) {
                // Name and value must be non-null here. Unlike parameters, a null is not mapped to
                // an empty string and fails with a NullPointerException.
                addAssign(val.name.intern(), val.value.intern());
            }
        }        
    }

    /**
     * Load the rc reactions and adds them to the configuration.
     *
     * @param jobsId the id of the job
     * @param cfgRc Global return code definitions
     * @param parReader the parameter reader
     * @throws SQLException if anything goes wrong in database
     */
    public void addRcReactions(long jobsId, CfgRc cfgRc, CfgJobStepParameterReader parReader) throws SQLException, ParameterException {
        List<RcReactionValue> entries = parReader.getRcReaction(jobsId, getStep());
        if (entries != null) {
            int level = 0;
            for (RcReactionValue val : entries) {
                // level is advanced before the try, so a reaction that fails to load still uses up
                // its level. Later reactions keep reading the parameter levels that save wrote for
                // them.
                level++;
                try {
                    // val.value names the reaction, and val.name names the rc entry looked up in
                    // cfgRc.
                    CfgJobStepRcReaction rcReaction = new CfgJobStepRcReaction(val.value);
                    CfgRcEntry rcEntry = cfgRc.getEntry(val.name);
                    if (rcEntry == null) {
                        // Thrown only to reach the handler below, which logs the problem and skips
                        // this reaction.
                        throw new CfgException("");
                    }
                    addRcClass(rcEntry, rcReaction);

                    // The reaction is already registered at this point. If a parameter fails, it
                    // stays in place with only the parameters added so far.
                    List<ParameterValue> parEntries = parReader.getParameter(jobsId, getStep(), level);
                    if (parEntries != null) {
                        for (ParameterValue parVal : parEntries) {
                            rcReaction.addPar(new Attribute<String>(parVal.name, (parVal.value == null) ? "" : parVal.value.intern()));
                        }
                    }
                    
                } catch (CfgException e) {
                    Logbook.getLogbook().error("can not find rc class " + val.name + " for rc " + val.value + " in rcclass");
                } catch (ParameterException e) {
                    Logbook.getLogbook().error(e.getMessage());
                }
            }
        }
        
    }
}
