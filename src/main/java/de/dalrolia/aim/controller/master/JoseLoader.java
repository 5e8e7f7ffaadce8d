/*
 * Loads four per-job data sets from the database in parallel: a reference number and three
 * attribute lists. Each set has its own thread that reads a table ordered by job id into a queue
 * bounded at 1000 entries. Once the queue is full, the reader blocks, so loading only advances as
 * the consumer takes entries. Consumers ask for job ids in ascending order. Each getter discards
 * queued entries with smaller ids, then returns the value whose id matches, or null. stop ends all
 * four readers.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JoseLoader {

	/**
	 * Capacity of every queue; put blocks once this many entries are waiting.
	 */
	private static int QUEUE_SIZE = 1000;

	protected static Log log = LogFactory.getLog("master.JoseLoader");

	private AttrLoader eaLoader;
	private AttrLoader epLoader;
	private AttrLoader jvLoader;
	private RefNoLoader refNoLoader;

	/**
	 * Pairs a job id with the value loaded for it.
	 */
	class IdObj<Type> {
		private long id;
		private Type obj;

		public IdObj(long id, Type obj) {
			this.id = id;
			this.obj = obj;
		}

		public long getId() {
			return id;
		}

		public Type getObj() {
			return obj;
		}
	}

	/**
	 * Filled by the AttrLoader threads and drained by getAttr; each holds one entry per job id in
	 * ascending order.
	 */
	private LinkedBlockingQueue<IdObj<Attributes>> eventAttr = new LinkedBlockingQueue<>(QUEUE_SIZE);
	private LinkedBlockingQueue<IdObj<Attributes>> eventPar = new LinkedBlockingQueue<>(QUEUE_SIZE);
	private LinkedBlockingQueue<IdObj<Attributes>> jobVar = new LinkedBlockingQueue<>(QUEUE_SIZE);

	private CtrlDispAppl dispatcher;


	class RefNoLoader extends Thread {
		private LinkedBlockingQueue<IdObj<String>> refNo = new LinkedBlockingQueue<>(QUEUE_SIZE);
		private SQLException sqle = null;
		private InterruptedException ie = null;
		private boolean ready = false;

		public RefNoLoader() {
			setName("jose refNo loader");
			// The query starts as soon as the thread is constructed, so loading begins when
			// JoseLoader is created.
			this.start();
		}

		@Override
		public void run() {
			try {
				Connection con = dispatcher.getConnection();
				try {
					con.setReadOnly(true);
					PreparedStatement stmt = con.prepareStatement("select jobid, reference_no from ctrl_event order by jobid");
					stmt.setFetchSize(dispatcher.getEdiboss().getLoadFetchSize());
					try {
						ResultSet rs = stmt.executeQuery();
						try {
							// Ends at the last row or once stop has set ready.
							while (rs.next() && !ready) {
								String val = rs.getString(2);
								// A null reference number is stored as an empty string; other
								// values are interned so repeated numbers share one instance.
								if (val == null) {
									val = "";
								} else {
									val = val.intern();
								}
								// Blocks while the queue is full; the notify after it wakes a
								// getRefNo waiting on an empty queue.
								refNo.put(new IdObj<>(rs.getLong(1), val));
								synchronized (refNo) {
									refNo.notify();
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
			} catch (InterruptedException ie) {
				// Errors are kept and rethrown to the consumer by getRefNo instead of being raised
				// on this thread.
				this.ie = ie;
			} catch (SQLException e) {
				sqle = e;
			} finally {
				// Runs on success and failure alike, so a consumer waiting for data is woken and
				// can see the end or the error.
				synchronized (refNo) {
					ready = true;
					refNo.notify();
				}
				log.info("ready");
			}
		}


		/**
		 * Loops while the queue is empty and loading is unfinished, or while the head id is too
		 * small, with no error stored. Smaller heads are discarded; an empty queue waits. Example:
		 * with 3, 5, 8 queued, getRefNo(5) drops 3 and returns 5's value; getRefNo(6) then sees 8
		 * and returns null, leaving 8 queued.
		 */
		public synchronized String getRefNo(long id) throws SQLException, InterruptedException {
			IdObj<String> head = null;
			synchronized (refNo) {
				while ((((head = refNo.peek()) == null && !ready) || (head != null && head.getId() < id)) && sqle == null && ie == null) {
					if (head != null && head.getId() < id) {
						head = refNo.take();
						if (log.isDebugEnabled()) {
							log.debug("remove unused refno for job " + head.getId() + ", getRefNo (" + id + ")");
						}
					} else {
						refNo.wait();
					}
				}
			}
			// A stored error is thrown again on every later call, even after data was returned
			// earlier.
			if (sqle != null) {
				throw sqle;
			}
			if (ie != null) {
				throw ie;
			}
			if (head != null && head.getId() == id) {
				return refNo.take().getObj();
			} else {
				return null;
			}
		}
	}

	class AttrLoader extends Thread {
		private LinkedBlockingQueue<IdObj<Attributes>> attr;
		private String sql;
		private SQLException sqle = null;
		private InterruptedException ie = null;
		private boolean ready = false;
		private String name;

		public AttrLoader(LinkedBlockingQueue<IdObj<Attributes>> attr, String sql, String name) {
			this.attr = attr;
			this.sql = sql;
			this.name = name;
			this.setName("jose " + name + " loader");
			this.start();
		}


		/**
		 * Same skip-and-match scan as getRefNo; an exhausted queue after loading returns null.
		 */
		public synchronized Attributes getAttr(long id) throws SQLException, InterruptedException {
			IdObj<Attributes> head = null;
			synchronized (attr) {
				while ((((head = attr.peek()) == null && !ready) || (head != null && head.getId() < id)) && sqle == null && ie == null) {
					if (head != null && head.getId() < id) {
						head = attr.take();
						if (log.isDebugEnabled()) {
							log.debug("remove unused " + name + ", id = " + head.getId() + ", getAttr (" + id + ")");
						}
					} else {
						attr.wait();
					}
				}
			}
			if (sqle != null) {
				throw sqle;
			}
			if (ie != null) {
				throw ie;
			}
			if (head != null && head.getId() == id) {
				head = attr.take();
				if (log.isDebugEnabled()) {
					log.debug("get " + name + "(" + id + "): " + head.getObj().toString());
				}
				return head.getObj();
			} else {
				if (log.isDebugEnabled()) {
					log.debug("no " + name + " found, id = " + id);
				}
				return null;
			}
		}


		@Override
		public void run() {
			try {
				Connection con = dispatcher.getConnection();
				try {
					con.setReadOnly(true);
					PreparedStatement stmt = con.prepareStatement(sql);
					stmt.setFetchSize(dispatcher.getEdiboss().getLoadFetchSize());
					try {
						ResultSet rs = stmt.executeQuery();
						try {
							Attributes<String> attrs = null;
							// -1 means no group has started yet; rows of one job id are collected
							// until the id changes. Example: rows (7,a),(7,b),(9,c) queue job 7
							// with a and b when the 9 row arrives, and job 9 after the loop ends.
							long prevJobId = -1;
							while (rs.next() && !ready) {
								long newJobId = rs.getLong(1);
								if (prevJobId != newJobId) {
									if (prevJobId != -1) {
										if (log.isDebugEnabled()) {
											log.debug("new " + name + ", id = " + prevJobId + ", " + attrs.toString());
										}
										attr.put(new IdObj<>(prevJobId, attrs));
										synchronized (attr) {
											attr.notify();
										}
									}
									// Each job gets a fresh attribute set of type PAR.
									attrs = new Attributes(Attributes.Type.PAR);
									prevJobId = newJobId;
								}
								String value = rs.getString(3);
								// A null value is stored as an empty string.
								attrs.put(new Attribute(rs.getString(2), value == null ? "" : value));
							}
							// Queues the last group, which no id change would emit; the notify in
							// finally wakes any waiter.
							if (prevJobId != -1) {
								if (log.isDebugEnabled()) {
									log.debug("new " + name + ", id = " + prevJobId + ", " + attrs.toString());
								}
								attr.put(new IdObj<>(prevJobId, attrs));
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
			} catch (InterruptedException ie) {
				// Includes an interrupt from stop that breaks a blocked put.
				this.ie = ie;
			} catch (SQLException e) {
				sqle = e;
			} finally {
				synchronized (attr) {
					ready = true;
					attr.notify();
				}
				log.info("ready");
			}
		}
	}

	public JoseLoader(CtrlDispAppl dispatcher) {
		this.dispatcher = dispatcher;
		refNoLoader = new RefNoLoader();
		// Every query is ordered by jobid, which the ascending scan in the getters depends on;
		// attrno or num keeps each job's entries in order.
		eaLoader = new AttrLoader(eventAttr, "select jobid, name, value from ctrl_evtattr order by jobid, attrno", "event attr");
		epLoader = new AttrLoader(eventPar, "select jobid, name, value from ctrl_evtparam order by jobid, attrno", "event par");
		jvLoader = new AttrLoader(jobVar, "select jobid, name, value from ctrl_jobvar order by jobid, num", "job var");
	}

	public void stop() {
		// Setting ready ends each read loop; interrupting unblocks a thread stuck in put.
		refNoLoader.ready = true;
		refNoLoader.interrupt();
		eaLoader.ready = true;
		eaLoader.interrupt();
		epLoader.ready = true;
		epLoader.interrupt();
		jvLoader.ready = true;
		jvLoader.interrupt();
	}


	/**
	 * Calls must use non-decreasing ids, because smaller queued ids are discarded.
	 */
	public Attributes getEventAttr(long id) throws SQLException, InterruptedException {
		return eaLoader.getAttr(id);
	}


	public Attributes getEventPar(long id) throws SQLException, InterruptedException {
		return epLoader.getAttr(id);
	}


	public Attributes getJobVar(long id) throws SQLException, InterruptedException {
		return jvLoader.getAttr(id);
	}


	public String getRefNo(long id) throws SQLException, InterruptedException {
		return refNoLoader.getRefNo(id);
	}

}
