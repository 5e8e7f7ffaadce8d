/*
 * Hands out integer ids for one sequence stored as a row in ctrl_globals. The constructor reads
 * the stored value, or inserts a row with 0 if none exists. getNextId takes a global lock from the
 * LockDaemon for this sequence, increments the cached value, writes it back in its own transaction
 * and releases the lock, so ids come from the cached value while the table keeps the last one
 * issued.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lockDaemon.LockDaemon;
import de.dalrolia.lockDaemon.LockException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Sequence implements ISequence {

	private static Log log = LogFactory.getLog("master.Sequence");
	private static Log dbLog = LogFactory.getLog("master.DB.Sequence");
	private static final String SQL_GETCURRENT = "select seq_value from ctrl_globals where " +
												 "sequence=?";
	private static final String SQL_UPDATE = "update ctrl_globals set seq_value=? where sequence=?";
	private static final String SQL_CREATE = "insert into ctrl_globals (seq_value,sequence) values (0,?)";
	
	public static final int SEQ_UNKNOWN = 0;
	public static final int SEQ_EVENT = 1;
	public static final int SEQ_CMD = 2;
	public static final int SEQ_APPL = 3;
	public static final int SEQ_JSL = 4;
	public static final int SEQ_JS = 5;
	
	private LockDaemon ld;
	private int sequence = SEQ_UNKNOWN;
	/**
	 * -1 only until setStartId runs in the constructor.
	 */
	private int value = -1;
	
	public Sequence(LockDaemon ld,int sequence,java.sql.Connection con) throws java.sql.SQLException {
		this.ld = ld;
		this.sequence = sequence;
		if (log.isDebugEnabled()) log.debug("created: " + this);
		setStartId(con);
	}
	
	public int getNextId(DataSource dataSource)
		throws java.sql.SQLException,LockException
	{
		long start = System.currentTimeMillis();
		if (log.isDebugEnabled()) log.debug("start: " + this);

		SequenceLock seqLock = new SequenceLock(sequence);
		// The lock covers both the increment and the write, so two callers cannot get or store the
		// same id.
		ld.globalLock(seqLock);
		int id = ++value;
		try {
			Connection con = dataSource.getConnection();
			try {
				con.setAutoCommit(false);
				DebPrepStmt update = null;
				update = new DebPrepStmt(con,SQL_UPDATE,dbLog);
				try {
					update.setInt(1,id);
					update.setInt(2,sequence);
					if (dbLog.isDebugEnabled())
						dbLog.debug("executeUpdate: " + update);
					// Exactly one row must change; zero means the sequence row is missing and
					// leads to a rollback.
					if (update.executeUpdate() != 1)
						throw new java.sql.SQLException("could not update Sequence " + sequence);
				}
				finally {
					update.close();
				}
				con.commit();
			}
			catch (java.sql.SQLException e) {
				// A failing rollback is ignored so the original SQLException reaches the caller.
				try { con.rollback(); }
				catch (Throwable t) { }
				throw e;
			}
			finally {
				con.close();
			}
		}
		finally {
			ld.globalUnLock(seqLock);
		}
		if (log.isDebugEnabled())
			log.debug("end: " + this + " ID val: " + id);
		// Elapsed time includes waiting for the global lock.
		WorkerThread.addSeqTime(System.currentTimeMillis() - start);
		return id;
		
	}
	
	/**
	 * Runs on the caller's connection and does not commit, so a newly inserted row depends on the
	 * caller's transaction. With no row, the value starts at 0 and the first getNextId returns 1.
	 */
	private void setStartId(Connection con) throws java.sql.SQLException {
		if (log.isDebugEnabled()) log.debug("start: " + this);
		DebPrepStmt select = new DebPrepStmt(con,SQL_GETCURRENT,dbLog);
		try {
			select.setInt(1,sequence);
			if (dbLog.isDebugEnabled())
				dbLog.debug("executeQuery: " + select);
			ResultSet rs = select.executeQuery();
			try {
				if (!rs.next()) {
					DebPrepStmt create = new DebPrepStmt(con,SQL_CREATE,dbLog);
					try {
						create.setInt(1,sequence);
						if (dbLog.isDebugEnabled())
							dbLog.debug("executeUpdate: " + create);
						create.executeUpdate();
						value = 0;
					}
					finally {
						create.close();
					}
				} else
					value = rs.getInt(1);
			}
			finally {
				rs.close();
			}
		}
		finally {
			select.close();
		}
		if (log.isDebugEnabled())
			log.debug("end: " + this + " ID val: " + value);
	}
	
	/**
	 * E.g. sequence 3 gives "Sequence SEQ_APPL/3"; an unknown number gives "Sequence SEQ_invalid/"
	 * plus the number.
	 */
	public String toString() {
		String myName;
		switch (sequence) {
			case SEQ_CMD: myName = "CMD/"; break;
			case SEQ_APPL: myName = "APPL/"; break;
			case SEQ_EVENT: myName = "EVENT/"; break;
			case SEQ_JSL: myName = "JSL/"; break;
			case SEQ_JS: myName = "SEQ_JS/"; break;
			default: myName = "invalid/"; break;
		}
		return "Sequence SEQ_" + myName + sequence;
	}

}
