/*
 * Runs builtin jobs through the dispatcher instead of a remote process, with transactions handled
 * by hand. execBuiltin gets its own connection, commits on success, rolls back on any exception
 * and always closes it. runJob uses the caller's connection: it stores the function call, commits,
 * runs the builtin and passes a Result with status 0 or -1 to the dispatcher. The ping, check,
 * kill and file-removal methods give fixed answers and touch nothing.
 */
package de.dalrolia.aim.controller.master.slave;

import de.dalrolia.aim.controller.lib.Result;
import de.dalrolia.aim.controller.master.CtrlFunctionCall;
import de.dalrolia.aim.controller.master.JslBuiltin;
import de.dalrolia.aim.controller.master.RunJobException;
import de.dalrolia.aim.controller.master.SlaveHandler;
import de.dalrolia.aim.controller.master.UnexpectedRuntimeException;
import de.dalrolia.aim.controller.master.WorkerThread;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.lockDaemon.LockException;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BuiltinSlaveHandler extends SlaveHandler {

	private static Log log = LogFactory.getLog("master.BuiltinSlaveHandler");

	@Override
	protected void execBuiltin(JslBuiltin builtin) {
		Connection con = null;
		try {
			long start = System.currentTimeMillis();
			con = getConnection();
			builtin.exec(dispatcher, con);
			con.commit();
			// Time is only added on success and includes the wait for the connection.
			WorkerThread.addDbTime(System.currentTimeMillis() - start);
		} catch (Exception e) {
			log.error("exec builtin", e);
			Logbook.getLogbook().error("execute " + builtin.getId() + ": " + e);
			// A failed rollback is swallowed so the finally block still closes the connection.
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException e1) {
			}
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	protected void runJob(CtrlFunctionCall fc, Connection con) throws RunJobException {

		boolean ret = false;
		try {
			try {
				fc.setRealFromBuiltin();
			} catch (CfgException e) {
				log.warn("can not set realfc", e);
			}
			// The call is inserted and committed before running, so its record survives even when
			// the builtin's own work is rolled back.
			fc.insert(con);
			con.commit();

			Logbook.getLogbook().executeJS(fc, this.slave);

			Result rs;
			try {
				ret = fc.execBuiltin(getDispatcher(), con);

				// A true return becomes status 0 and false becomes -1.
				rs = new Result(fc.getJobId(), fc.getStepNo(), fc.getStepRetry(), fc.getStepLevel(), fc.getSeqNo(), fc
						.getSeqRetry(), fc.getLevel(), 4, ret ? 0 : -1, null, this.slave.getHostname());
			} catch (Exception e) {
				Logbook.getLogbook().error("execute " + fc.getJobId() + ": " + e);
				log.error("exec builtin", e);
				try {
					con.rollback();
				} catch (SQLException e1) {
				}
				// Any exception from the builtin is reported as status -1 after its uncommitted
				// work is rolled back.
				rs = new Result(fc.getJobId(), fc.getStepNo(), fc.getStepRetry(), fc.getStepLevel(), fc.getSeqNo(), fc
						.getSeqRetry(), fc.getLevel(), 4, -1, null, this.slave.getHostname());
			}

			if (!getDispatcher().setResult(rs, con)) {
				con.commit();
			}
		} catch (SQLException ex) {
			// ret is passed on so the caller knows the builtin had succeeded when, for example,
			// setResult later throws.
			throw new RunJobException("Failed to run job " + fc.getJobId() + ".", ex, ret);
		} catch (InterruptedException ex) {
			throw new RunJobException("Failed to run job " + fc.getJobId() + ".", ex, ret);
		} catch (LockException ex) {
			throw new RunJobException("Failed to run job " + fc.getJobId() + ".", ex, ret);
		} catch (UnexpectedRuntimeException ex) {
			throw new RunJobException("Failed to run job " + fc.getJobId() + ".", ex, ret);
		}
	}

	@Override
	public boolean ping() {
		return true;
	}

	@Override
	public FcStat checkFc(CtrlFunctionCall fc) {
		return FcStat.ZOMBIE;
	}

	@Override
	public FcStat killFc(CtrlFunctionCall fc) {
		return FcStat.WAIT4RESULT;
	}

	@Override
	public int[] rmFiles(String[] fileNames) {

		int[] rcs = null;
		// A null array gives null. Otherwise each name gets -1, so three names give {-1,-1,-1}.
		if (fileNames != null) {
			rcs = new int[fileNames.length];
			for (int i = 0; i < rcs.length; i++) {
				rcs[i] = -1;
			}
			return rcs;
		}
		return null;
	}

}
