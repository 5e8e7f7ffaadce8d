/*
 * Loads every ctrl_event row on a background thread started by the constructor and hands events
 * out one at a time while loading continues. Each loaded event takes over its matching entry from
 * the passed map of old workflow result connections, and entries left in the map afterwards are
 * closed. The events map is both the store and the monitor: the loader notifies after each insert
 * and after setting READY, while get and waitEnd wait on it. A database error is kept and rethrown
 * from get.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lib.util.runner.ManagedRunnableImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * lazy loading of events
 */
class EventLoader extends ManagedRunnableImpl {
    private static Log log = LogFactory.getLog("master.Loader.Event");
    private static Log dbLog = LogFactory.getLog("master.DB.EventLoader");
    private CtrlDispAppl dispatcher;
    private Status status = Status.START;
    private Map<Long, CtrlEvent> events = new Hashtable<Long, CtrlEvent>();
    private SQLException e = null;
    private Hashtable<Long, WorkflowResultConnection> oldWfrConn;

    /**
     * start() launches doRun, so loading begins as soon as the object exists, and the caller's map
     * is modified by it.
     */
    public EventLoader(CtrlDispAppl dispatcher, Hashtable<Long, WorkflowResultConnection> oldWfrConn) {
        this.dispatcher = dispatcher;
        this.oldWfrConn = oldWfrConn;
        start();
    }

    /**
     * Returns once doRun has set READY, whether loading succeeded or failed.
     */
    public void waitEnd() throws InterruptedException {
        synchronized (events) {
            while (status != Status.READY) {
                events.wait();
            }
        }
    }

    public Map<Long, CtrlEvent> getAll() {
        return events;
    }

    public void doRun() {
        setName("Event Loader");
        status = Status.RUN;
        try {
            Connection con = dispatcher.getConnection();
            try {
                String sql = "select jobid, removedate, type, initiator, reference_no, initiator_host, corefunc_id from ctrl_event order by jobid";
                PreparedStatement stmt = con.prepareStatement(sql);
                stmt.setFetchSize(dispatcher.getEdiboss().getLoadFetchSize());
                if (dbLog.isDebugEnabled()) dbLog.debug("executeQuery: " + sql);
                try {
                    ResultSet rs = stmt.executeQuery();
                    try {
                        while (rs.next()) {
                            CtrlEvent event = new CtrlEvent(rs);
                            // remove hands the old connection to the event and takes it out of the
                            // map, so only unmatched connections remain to be closed below.
                            event.setWFRConnection(oldWfrConn.remove(event.getId()));
                            synchronized (events) {
                                events.put(event.getId(), event);
                                events.notifyAll();
                            }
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
            // Kept for get, which rethrows it; the cleanup of old connections below still runs.
            this.e = e;
        }
        log.info("unused old wfr connections: " + oldWfrConn.size());
        Iterator<WorkflowResultConnection> it = oldWfrConn.values().iterator();
        while (it.hasNext()) {
            it.next().close();
        }
        status = Status.READY;
        synchronized (events) {
            events.notifyAll();
        }
    }

    /**
     * Each event can be taken only once, because it is removed on return. The method waits while
     * loading still runs, then checks once more after loading ends so that an event inserted just
     * before READY is still found; an id that is still missing then throws.
     */
    public CtrlEvent get(long id) throws SQLException {
        CtrlEvent event = null;
        do {
            synchronized (events) {
                event = events.get(id);
                if (event != null) {
                    events.remove(id);
                    return event;
                } else if (status != Status.READY && e == null) {
                    try {
                        // An interrupt is swallowed and the loop simply checks again.
                        events.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        } while (event == null && status != Status.READY && e == null);
        if (e != null) throw e;
        synchronized (events) {
            event = events.get(id);
            if (event != null) {
                events.remove(id);
                return event;
            } else throw new SQLException("event " + id + " not found in db");
        }
    }
}
