/*
 * Keeps function calls of a job step as rows of ctrl_fc, keyed by job id, step number, step retry,
 * step level, sequence number, sequence retry and call level. An instance comes either from a
 * command string, which defines a builtin when it starts with BUILT_IN=, or from a result row
 * whose columns follow the order of getSql and getLastInstance. insert creates the row, saveResult
 * writes rc, rctype and the ready date into it, and remove deletes one row or all rows of a job.
 * Static queries return the latest call of a step and a job's accounting sums.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.lib.FunctionCall;
import de.dalrolia.aim.controller.lib.Slave;
import de.dalrolia.aim.controller.lib.Value;
import de.dalrolia.aim.controller.master.account.FcAccountSums;
import de.dalrolia.aim.controller.master.builtin.Builtin;
import de.dalrolia.aim.controller.master.builtin.UnknownBuiltinException;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.cfg.CfgFctnEntry;
import de.dalrolia.lockDaemon.LockException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CtrlFunctionCall extends FunctionCall{
	private static Log log = LogFactory.getLog("master.CtrlFunctionCall");
	private static Log dbLog = LogFactory.getLog("master.DB.CtrlFunctionCall");

  /**
   * Set only by the command constructor. Rows loaded from the database have no builtin, so
   * isBuiltin is false for them.
   */
  private CtrlBuiltin  builtin=null;

	
	/**
	 * The parent must not be null, because its level is passed to the superclass as the step
	 * level, while the level argument becomes the call level.
	 */
	public CtrlFunctionCall(String cmd, IJobStep parent, int seqNo, int seqRetry, int level) throws UnknownBuiltinException{
		super(	new Attributes(cmd,Attributes.Type.LST,true),
		    	parent, 
		    	parent.getLevel(),
					seqNo,
					seqRetry,
					level);
		if(log.isTraceEnabled()){
			log.trace("CtrlFunctionCall(cmd): "+getInstanceName()+", cmd: "+cmd+", Step: "+
				parent+", seqNo: "+seqNo+", seqRetry: "+seqRetry);
		}else if(log.isDebugEnabled()){
			log.debug("CtrlFunctionCall(cmd): "+getInstanceName()+", seqNo: "+seqNo+", seqRetry: "+seqRetry);
		}
		// The prefix test is case-insensitive, so "built_in=..." also creates a builtin.
		if(cmd.toUpperCase().startsWith("BUILT_IN=")){	
			builtin   = new FcBuiltin(Builtin.create(cmd),parent);
		}
	}

	/**
	 * shrink, also drops the builtin
	 */
	@Override
	public void shrink(){
		super.shrink();
		this.builtin=null;
	}


  /**
   * With withReal, realfc becomes column 11. The columns line up with the ResultSet constructor: 2
   * is steplevel, 3 and 4 are seqnr and seqretry, and 10 is call_level. Rows come newest first.
   */
  public static String getSql(boolean withReal){
  	String selectSql = "select stepretry, steplevel, seqnr, seqretry, rc, rctype, "+
  						"creationdate, readydate, slave, "+(withReal?"call_level, realfc ":"call_level ")+
			      	"from ctrl_fc where jobid=? and jobstep=? order by stepretry desc, seqnr desc, seqretry desc";
  	return selectSql;
  }
  	
	
	/**
	 * Reads the current row by column position, and column 1 (stepretry) is not read. The parent
	 * and dispatcher may both be null, as getLastInstance passes them.
	 */
	public CtrlFunctionCall(IJobStep parent, ResultSet rs, boolean withReal, CtrlDispAppl dispatcher) throws SQLException{
		super((Attributes)null, parent, rs.getInt(2)/*stepLevel*/, rs.getInt(3), rs.getInt(4), rs.getInt(10));
		if(log.isTraceEnabled()){
			log.trace("CtrlFunctionCall: "+getInstanceName()+", Step: "+parent);
		}else if(log.isDebugEnabled()){
			log.debug("CtrlFunctionCall(builtin): "+getInstanceName());
		}
		rc=rs.getInt(5);
		rcType=rs.getInt(6);
		setCreationDate(rs.getLong(7));
		setReadyDate(rs.getLong(8));
		String slaveName=rs.getString(9);
		Slave slave=null;
		// If the dispatcher knows the stored slave, its name is used; otherwise, or without a
		// dispatcher, the raw column value is kept.
		if(dispatcher!=null){
			slave=dispatcher.getSlave(slaveName);
		}
		if(slave!=null){
			setSlave(slave.getName());
		}else{
			setSlave(slaveName);
		}
		// withReal must match the select, because without column 11 getString throws SQLException.
		if(withReal){
			real  =rs.getString(11);
		}
		if(log.isDebugEnabled()){
			log.debug("created: "+this);
		}
	}


	/**
	 * @param con the connection to query the database
	 * @param jobid the job to query functioncalls
	 * @param stepNo the stepNo to query the current functioncall
	 * @param stepRetryValue the stepRetry to query the current functioncall or -1
	 * @param stepLevelValue the stepLevel to query the current functioncall or -1
	 * @return the last function call
	 * @throws SQLException
	 */
	public static CtrlFunctionCall getLastInstance(	Connection           con, 
																									long                 jobid,
																									int                  stepNo,
																									Value<Integer>           stepRetryValue,
																									Value<Integer>           stepLevelValue
																								) throws SQLException {
		// A negative retry or level means "any", and the matching filter is left out of the query.
		int stepRetry=stepRetryValue.get();
		int stepLevel=stepLevelValue.get();
		if(log.isDebugEnabled())
			log.debug("start: jobId: "+jobid+", stepNo: "+stepNo+", stepRetry: "+stepRetry);

  	// The descending order makes the first row the latest call for the filters given.
  	String sql = "select stepretry, steplevel, seqnr, seqretry, rc, rctype, "+
			      	"creationdate, readydate, slave, call_level, realfc "+
  						"from ctrl_fc where "+
  						"jobid=? and jobstep=?"+
  						(stepRetry>-1?" and stepretry = ? ":" ")+
  						(stepLevel>-1?" and steplevel = ? ":" ")+
  						"order by stepretry desc, steplevel desc, seqnr desc, seqretry desc, call_level desc";
  	DebPrepStmt stmt=null;
		stmt = new DebPrepStmt(con,sql,dbLog);
		ResultSet rs=null;
		CtrlFunctionCall fc=null;
  	try{
			// insert values
			stmt.setLong(1,jobid);
			stmt.setInt(2,stepNo);
			// Parameter positions shift with the filters. For example, retry -1 and level 2 bind
			// the level at position 3, while retry 0 and level 2 bind positions 3 and 4.
			if(stepRetry>=0){
				stmt.setInt(3,stepRetry);
				if(stepLevel>-1){
					stmt.setInt(4,stepLevel);
				}
			}else if(stepLevel>-1){
				stmt.setInt(3,stepLevel);
			}
  		
			if(dbLog.isDebugEnabled()) dbLog.debug("executeQuery: "+stmt);

			rs = stmt.executeQuery();
			// Only the first row is used. Unspecified retry or level values are written back into
			// the holders so the caller learns them. With no row, the result is null and the
			// holders stay unchanged.
			if(rs.next()){
				// The returned call has no parent step and keeps the slave name exactly as stored.
				fc=new CtrlFunctionCall(null,rs,true,null);
				if(stepRetry<0){
					stepRetryValue.updateValue(rs.getInt(1));
				}
				if(stepLevel<0){
					stepLevelValue.updateValue(rs.getInt(2));
				}
			}
		}finally{
			if(rs!=null){
				rs.close();
			}
			stmt.close();
		}
		if(log.isDebugEnabled()) log.debug("end: "+fc);
		return fc;
  }
  	


	/**
	 * exec a builtin
	 * @param dispatcher
	 * @param con
	 * @throws Exception
	 */
	public boolean execBuiltin(CtrlDispAppl dispatcher,Connection con) throws Exception{
		// Calls that are not builtins are rejected with CfgException instead of being executed.
		if(builtin==null){
			throw new CfgException("no builtin defined");
		}else{
			return builtin.exec(dispatcher,con);
		}
	}
	
	public boolean isBuiltin(){
		return(builtin!=null);
	}
	
	
	/**
	 * Copies the builtin's real function name, which insert then stores in realfc.
	 */
	public void setRealFromBuiltin() throws CfgException{
		if(builtin==null){
			throw new CfgException("it is not a builtin");
		}else{
			this.real=builtin.getRealFc();
		}
	}
	
	
	
	
	/**
	 * Updates the result columns by the full row key. If the update does not hit exactly one row,
	 * the error is logged, a row is inserted with the results, and the job is stopped. If that
	 * insert fails, the SQLException is rethrown and the job is not stopped.
	 */
	public void saveResult(Connection con, CtrlDispAppl dispatcher) throws SQLException, InterruptedException, LockException{
		if(log.isDebugEnabled()) log.debug("start: "+getInstanceName());
		String   sql = "update ctrl_fc set rc = ?, rctype = ?, readydate = ? where "+
			"jobid=? AND jobstep=? AND stepretry=? AND steplevel=? "+
   		"AND seqnr=? AND seqretry=? AND call_level=?";
		DebPrepStmt update = new DebPrepStmt(con,sql,dbLog);
		try{
			update.setInt (1,rc);
			update.setInt (2,rcType);
			update.setLong(3,getReadyDate());
			update.setLong(4,parent.getJobId());
			update.setInt (5,parent.getStepNo());
			update.setInt (6,parent.getRetry());
			update.setInt (7,parent.getLevel());
			update.setInt (8,getSeqNo());
			update.setInt (9,getSeqRetry());
			update.setInt(10,level);
			if(dbLog.isDebugEnabled()) dbLog.debug("executeUpdate: "+update);
			// A count other than 1 covers both a missing row (0) and duplicated keys (more than
			// 1).
			if(update.executeUpdate()!=1){
				log.error("fc "+getInstanceName()+" not found in db");
				sql = "insert into ctrl_fc (jobid, jobstep, stepretry, "+
	   				"steplevel, seqnr, seqretry, call_level, rc, rctype, readydate, "+
   					"creationdate) values (?,?,?,?,?,?,?,?,?,?,?)";
				DebPrepStmt insert = new DebPrepStmt(con,sql,dbLog);
				try {
					insert.setLong(1,parent.getJobId());
					insert.setInt(2,parent.getStepNo());
					insert.setInt(3,parent.getRetry());
					insert.setInt(4,parent.getLevel());
					insert.setInt(5,getSeqNo());
					insert.setInt(6,getSeqRetry());
					insert.setInt(7,level);
					insert.setInt(8,rc);
					insert.setInt(9,rcType);
					insert.setLong(10,getReadyDate());
					// creationdate is stored as -1 here, not as the call's own creation date.
					insert.setLong(11,-1);
					insert.executeUpdate();
				} catch (SQLException e){
					log.error("can not insert fc "+getInstanceName()+"("+insert+")",e);
					throw e;
				} finally {
					insert.close();
				}
				// in this case the job can not go on ...	
				dispatcher.stopJob(parent.getJobId(),parent.getJobId(),con);
			}
		}finally{
			update.close();
		}
		if(log.isDebugEnabled()) log.debug("end: ");	
	}


	
	/**
	 * Writes the key, creation date, real function and slave. rc, rctype and readydate are left to
	 * saveResult.
	 */
	public void insert(Connection con) throws SQLException{
		if(log.isDebugEnabled()) log.debug("start: "+getInstanceName());
		String sql = "insert into ctrl_fc (jobid, jobstep, stepretry, "+
		"steplevel, seqnr, seqretry, creationdate, call_level, realfc, slave) "+
   	"values (?,?,?,?,?,?,?,?,?,?)";
		DebPrepStmt insert=null;
		insert = new DebPrepStmt(con,sql,dbLog);
		try{
			insert.setLong(1,parent.getJobId());
			insert.setInt(2,parent.getStepNo());
			insert.setInt(3,parent.getRetry());
			insert.setInt(4,parent.getLevel());
			insert.setInt(5,getSeqNo());
			insert.setInt(6,getSeqRetry());
			insert.setLong(7,getCreationDate());
			insert.setInt(8,level);
			insert.setString(9,real);
			insert.setString(10,slave);
			if(dbLog.isDebugEnabled()) dbLog.debug("executeUpdate: "+insert);
			insert.executeUpdate();
		} finally {
			insert.close();
		}
		if(log.isDebugEnabled()) log.debug("end: ");	
	}


	
	/**
	 * Deletes only this call's row, matched on all seven key columns.
	 */
	public void remove(Connection con) throws SQLException{
		if(log.isDebugEnabled()) log.debug("start: "+getInstanceName());
		String   sql = "delete from ctrl_fc where jobid=? and jobstep=? "+
			"and stepretry=? and steplevel=? and seqnr=? and seqretry=? and call_level=?";
		DebPrepStmt delete=null;
		delete = new DebPrepStmt(con,sql,dbLog);
		try {
			delete.setLong(1,parent.getJobId());
			delete.setInt(2,parent.getStepNo());
			delete.setInt(3,parent.getRetry());
			delete.setInt(4,parent.getLevel());
			delete.setInt(5,getSeqNo());
			delete.setInt(6,getSeqRetry());
			delete.setInt(7,level);
			if(dbLog.isDebugEnabled()) dbLog.debug("remove: "+delete);
			delete.executeUpdate();
		} finally {
			delete.close();
		}
		if(log.isDebugEnabled()) log.debug("end: ");	
	}


	/**
	 * Deletes every function call row of the job, whatever its step.
	 */
	public static void remove(Connection con, long jobid) throws SQLException{
		if(log.isDebugEnabled()) log.debug("start: jobId: "+jobid);
		String   sql = "delete from ctrl_fc where jobid=?";
		DebPrepStmt delete=null;
		delete = new DebPrepStmt(con,sql,dbLog);
		try {
			delete.setLong(1,jobid);
			if(dbLog.isDebugEnabled()) dbLog.debug("executeUpdate: "+delete);
			delete.executeUpdate();
		} finally {
			delete.close();
		}
		if(log.isDebugEnabled()) log.debug("end:");	
	}


	@Override
	public String toString(){
		return "CtrlFC: "+super.toString();
	}


	/**
	 * gets the function call sums of a job
	 */
	public static FcAccountSums getFcAccountSums( CtrlJob  job, Connection con) throws SQLException{
		FcAccountSums fcas = null;
		DebPrepStmt stmt=null;
		ResultSet rs=null;

		if(log.isDebugEnabled()) log.debug("start: jobId: "+job.getId());
		String selectSql =  "select max(jobstep), count(*), sum(readydate - creationdate)"+
				" from ctrl_fc where jobid=?";
		stmt = new DebPrepStmt(con,selectSql,dbLog);
		int lastStepCount;
		if (job.getStatus() == 2){ 
			lastStepCount = 1;
		}else{
			lastStepCount = 0;
		}
		try{
			stmt.setLong(1,job.getId());
			if(dbLog.isDebugEnabled()) dbLog.debug("executeQuery: "+stmt);
			rs    = stmt.executeQuery();
			if(rs.next()){
				// jobFunctionCallCount   = count(*)
				// jobStepretryCount      = count(*) - max(jobstep) + lastStepCount
				fcas = new FcAccountSums(rs.getLong(3),
							    rs.getInt(2),
							    rs.getInt(2) - rs.getInt(1) + lastStepCount);
			}
		} catch ( Exception e ){
			log.error("Cannot query function call sums: ",e);
		} finally {
			if(rs  != null) rs.close();
			stmt.close();
		}
		if(log.isDebugEnabled()) log.debug("end: "+fcas);	
		return fcas;
	}


	public String getFcInstance(){
		// The parent must be a CtrlJobStep, or this cast throws ClassCastException.
		CtrlJobStep step=(CtrlJobStep)parent;
		CfgFctnEntry cfgFctn;
		try{
			cfgFctn=step.getFctnEntry();
		}catch(CfgException e){
			// A missing function configuration yields null instead of an exception.
			return null;
		}
		// Builds "seq/count.retry/maxRetry". For example, seqNo 2, seqCount 4, seqRetry 1 and
		// maxSeqRetry 3 give "2/4.1/3".
		String fcInstance=""+this.getSeqNo()+"/"+cfgFctn.getSeqCount()+ "."+getSeqRetry()+"/"+cfgFctn.getMaxSeqRetry(this.getSeqNo());
		return fcInstance;
	}
	
}
