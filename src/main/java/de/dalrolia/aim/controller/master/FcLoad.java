/*
 * Reads ctrl_fc on a background thread started by the constructor and queues one function call per
 * job step, in job and step order, for consumers. The query sorts each step's rows so that the
 * highest retry, level, sequence and call-level values come first, and only that first row per job
 * and step is kept. The list fc serves as both queue and monitor: the loader notifies after each
 * add and after setting READY, while getFirst waits on it. An SQL error is stored and rethrown by
 * getFirst once no queued entry is left to return.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lib.util.runner.ManagedRunnableImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * lazy loading of functioncalls
 */
class FcLoad extends ManagedRunnableImpl {
    private static Log log = LogFactory.getLog("master.Loader.Fc");
    private static Log dbLog = LogFactory.getLog("master.DB.FcLoad");
    private LinkedList<FcId> fc = new LinkedList<FcId>();
    private Status status = Status.START;
    private SQLException e = null;
    private CtrlDispAppl dispatcher = null;

    /**
     * @param dispatcher
     *            ctrldispacher to get access information
     */
    public FcLoad(CtrlDispAppl dispatcher) {
        this.dispatcher = dispatcher;
        start();
    }

    /**
     * get first functioncall in list with ascending job numbers and job step numbers
     * 
     * @return functioncall with lowest job number
     * @throws SQLException
     *             in case of database error
     */
    public FcId getFirst() throws SQLException {
        // Returns entries in insertion order and waits while the loader still runs; null means
        // loading finished with nothing left. The check after the loop picks up an entry added
        // between the last wait and READY.
        do {
            synchronized (fc) {
                if (fc.size() > 0) return fc.removeFirst();
                else if (status != Status.READY && e == null) {
                    try {
                        fc.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        } while (status != Status.READY && e == null);
        if (e != null) throw e;
        synchronized (fc) {
            if (fc.size() > 0) return fc.removeFirst();
            else return null;
        }
    }

    public void doRun() {
        setName("Functioncall Loader");
        status = Status.RUN;
        try {
            Connection con = dispatcher.getConnection();
            try {
                String sql = "select stepretry, steplevel, seqnr, seqretry, rc, rctype, creationdate, readydate, slave, call_level, jobid, jobstep from ctrl_fc order by jobid, jobstep, stepretry desc, steplevel desc, seqnr desc, seqretry desc, call_level desc";
                PreparedStatement stmt = con.prepareStatement(sql);
                stmt.setFetchSize(dispatcher.getEdiboss().getLoadFetchSize());
                if (dbLog.isDebugEnabled()) dbLog.debug("executeQuery: " + sql);
                try {
                    ResultSet rs = stmt.executeQuery();
                    try {
                        // Starting at -1 makes the first row open a new group unless both its job
                        // id and its step are -1.
                        long prevJobId = -1;
                        int prevStep = -1;
                        while (rs.next()) {
                            long newJobId = rs.getLong(11);
                            int newStep = rs.getInt(12);
                            int stepRetry = rs.getInt(1);
                            int stepLevel = rs.getInt(2);
                            if (log.isDebugEnabled()) log.debug("new fc result: " + newJobId + '.' + newStep + '.' + stepRetry + '.' + stepLevel);
                            // Example: rows for job 7 step 2 arrive with stepretry 2, then 1; only
                            // the retry 2 row becomes a function call, and later rows for the same
                            // job and step are skipped.
                            if (newJobId != prevJobId || newStep != prevStep) {
                                CtrlFunctionCall fc = new CtrlFunctionCall(null, rs, false, dispatcher);
                                // Invalid values are only logged; the function call is still
                                // queued.
                                if (stepRetry <= 0) {
                                    log.error("invalid functioncall: " + newJobId + "." + newStep + "." + stepRetry);
                                }
                                if (fc.getSeqNo() <= 0) {
                                    log.error("invalid functioncall(seqno <= 0): " + newJobId + "." + newStep + "." + stepRetry);
                                }
                                synchronized (this.fc) {
                                    if (log.isDebugEnabled()) log.debug("new fc added: " + newJobId + '.' + newStep + '.' + stepRetry + '.' + stepLevel);
                                    this.fc.add(new FcId(newJobId, newStep, stepRetry, stepLevel, fc));
                                    this.fc.notifyAll();
                                    prevJobId = newJobId;
                                    prevStep = newStep;
                                }
                            }
                        }
                        // READY is set here and again after the finally blocks, so waiters are
                        // released even when the query throws.
                        status = Status.READY;
                        synchronized (this.fc) {
                            this.fc.notifyAll();
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    stmt.close();
                }
            } finally {
                con.close();
            }
        } catch (SQLException e) {
            // Stored for getFirst; entries queued before the error are still returned first.
            this.e = e;
        }
        status = Status.READY;
        synchronized (this.fc) {
            this.fc.notifyAll();
        }
    }
}
