/*
 * Loads activation attributes for all jobs from the ctrl_activate table in a background run and
 * hands them out job by job while loading is still going on. doRun reads rows ordered by jobid and
 * attrno, groups the consecutive rows of one job into an Attributes set and puts each finished set
 * into a shared map, waking any waiters on that map. get takes a job's set out of the map, so each
 * set is handed out once, and rethrows an SQLException stored by the load. waitEnd blocks until
 * the load has reached READY.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.lib.util.runner.ManagedRunnableImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loader to fetch all activate attributes job by job.
 */
class ActivateAttrLoader extends ManagedRunnableImpl {
	private static Log log = LogFactory.getLog("master.Loader.ActivateAttr");
	private static Log dbLog = LogFactory.getLog("master.DB.ActivateAttrLoader");

	private CtrlDispAppl dispatcher = null;
	private Status status = Status.START;
	/**
	 * Shared between the loading thread and callers; it is also the monitor for every wait and
	 * notifyAll, so both new sets and status changes are signalled through it.
	 */
	private Map<Long, Attributes<String>> activateAttr = new Hashtable<Long, Attributes<String>>();
	/**
	 * Holds the SQLException of a failed load so that get can rethrow it in the caller's thread.
	 */
	private SQLException e = null;

	public ActivateAttrLoader(CtrlDispAppl dispatcher) {
		this.dispatcher = dispatcher;
		// Starts loading at the end of construction, after the dispatcher that doRun reads has
		// been set.
		start();
	}

	public void waitEnd() throws InterruptedException {
		synchronized (activateAttr) {
			// Loops because wakeups also come from each published job, not only from the end of
			// the load.
			while (status != Status.READY) {
				activateAttr.wait();
			}
		}
	}

	public Map<Long, Attributes<String>> getAll() {
		return activateAttr;
	}

	public void doRun() {
		this.setName("ActivateAttr Loader");
		long jobid = -1;
		Attributes<String> attr = null;
		status = Status.RUN;
		try {
			Connection con = dispatcher.getConnection();
			try {
				String sql = "select jobid, name, value"
						+ " from ctrl_activate order by jobid, attrno";
				PreparedStatement stmt = con.prepareStatement(sql);
				stmt.setFetchSize(dispatcher.getEdiboss().getLoadFetchSize());
				if (dbLog.isDebugEnabled()) {
					dbLog.debug("executeQuery: " + sql);
				}
				try {
					ResultSet rs = stmt.executeQuery();
					try {
						while (rs.next()) {
							long newJobId = rs.getLong(1);
							// A change of jobid closes the previous group: with rows (5,a), (5,b),
							// (7,c), job 5 is stored with two attributes when the row of job 7
							// arrives.
							if (newJobId != jobid) {
								if (attr != null && attr.size() > 0) {
									synchronized (activateAttr) {
										activateAttr.put(jobid, attr);
										activateAttr.notifyAll();
									}
								}
								jobid = newJobId;
								attr = new Attributes<String>();
							}
							attr.put(new Attribute<String>(rs.getString(2), rs
									.getString(3)));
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
			this.e = e;
		}
		// The last group has no following jobid to close it, so it is stored here, and only when
		// the query ran without error.
		if (this.e == null && attr != null && attr.size() > 0) {
			synchronized (activateAttr) {
				activateAttr.put(jobid, attr);
				activateAttr.notifyAll();
			}
		}
		// READY is set even after an error, so waitEnd still returns.
		status = Status.READY;
		synchronized (activateAttr) {
			activateAttr.notifyAll();
		}
	}

	public Attributes get(long id) throws SQLException {
		Attributes attr = null;
		do {
			synchronized (activateAttr) {
				attr = activateAttr.get(id);
				if (attr != null) {
					// Removing the entry makes a second get for the same id return null once
					// loading is READY.
					activateAttr.remove(id);
					return attr;
				}
				if (status != Status.READY && this.e != null)
					try {
						activateAttr.wait();
					} catch (InterruptedException e) {
					}
			}
		} while (attr == null && status != Status.READY && this.e == null);
		if (this.e != null)
			throw this.e;
		// Looks in the map once more because the set may have been stored between the loop's last
		// look and the end of the load.
		synchronized (activateAttr) {
			attr = activateAttr.get(id);
			if (attr != null) {
				activateAttr.remove(id);
				return attr;
			}
		}
		return null;
	}
}
