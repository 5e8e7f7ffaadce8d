/*
 * Loads, stores and deletes a job's event in the ctrl_event table, together with its ordered
 * attribute and parameter rows in ctrl_evtattr and ctrl_evtparam, and searches those tables for
 * job ids. An event can be built from attribute text, from a job id and removal date, from a job
 * id whose data is reloaded from the database, or from a ctrl_event row via getEvent. insert
 * writes the event row, then the job, then the attribute and parameter lists numbered from zero;
 * remove deletes attributes and parameters before the event row. A held workflow result connection
 * lets sendWorkflowResult report a return code and attributes back. The match methods turn
 * wildcard patterns into like clauses and collect the matching job ids.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.lib.EdiComp;
import de.dalrolia.aim.controller.lib.Event;
import de.dalrolia.aim.controller.master.command.MatchCmdParam;
import de.dalrolia.aim.controller.master.command.MatchCmdValue;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.lib.message.MessageEncodingException;
import de.dalrolia.lockDaemon.LockException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* The definition of a class representing an event at the Dalrolia Interchange Manager.
*<BR/>
* api:
*
*<BR/>
* getRemoveDate(): get the DB remove date
*/
public class CtrlEvent extends Event implements IRemovable {

    /**
     * Removal time in milliseconds. The database keeps seconds, so values read are multiplied by
     * 1000 and values written are divided by 1000. It stays zero unless a constructor or
     * setRemoveDate sets it.
     */
    private long removeDate = 0;

    private static Log log = LogFactory.getLog("master.CtrlEvent");
    private static Log dbLog = LogFactory.getLog("master.DB.CtrlEvent");

    /**
    * An (existing) open connection or null if not connected
    */
    private WorkflowResultConnection wfrConn = null;

    /**
     * @param id long: The events' id.
     * @param evAttr String: The event attributes.
     */
    public CtrlEvent(long id, String evAttr)
    {
        super(id, evAttr);
        if(log.isDebugEnabled()) {
            log.debug("created: " + this);
        }
    }

    /**
     * constructor used by remover
     * @param id
     * @param removeDate
     */
    public CtrlEvent(long id, Date removeDate)
    {
        super(id);
        // Date.getTime already gives milliseconds, the unit of removeDate; nothing is read from or
        // written to the database here.
        this.removeDate = removeDate.getTime();
        if(log.isDebugEnabled()) {
            log.debug("created: " + this);
        }
    }

    /**
     * constructor
     * for remover from DB
     */
    public CtrlEvent(long id, Connection con)
        throws SQLException
    {
        super(id);
        // Only the id is known at this point. reload fills attributes, parameters and event fields
        // from the tables, and removeDate stays zero because this path does not read it.
        reload(con);
        if(log.isDebugEnabled()) {
            log.debug("created: " + this);
        }
    }

    /**
     * constructor
     * from a row of the ctrl_event table
     */
    public CtrlEvent(ResultSet rs)
        throws SQLException
    {
        // Column positions must match the select in getEvent: 1 jobid, 2 removedate, 3 type, 4
        // initiator, 5 reference_no, 6 initiator_host, 7 corefunc_id. Attributes and parameters
        // are not loaded here; reloadAttr and reloadParam load them on demand.
        super(rs.getLong(1));
        removeDate = 1000 * rs.getLong(2); // stored in seconds
        setType(rs.getInt(3));
        setInitiator(rs.getString(4));
        setRefNo(rs.getString(5));
        setInitiatorHost(rs.getString(6));
        setCorefuncId(rs.getString(7));
    }

    /**
     * Uses only the first row for the id. A missing row becomes an SQLException rather than a null
     * return, so code that only needs to test presence calls exists.
     */
    public static CtrlEvent getEvent(Connection con, long id)
        throws SQLException
    {
        String sql =
            "select jobid, removedate, type, initiator, reference_no, initiator_host, corefunc_id from ctrl_event where jobid=?";
        PreparedStatement stmt = null;
        stmt = con.prepareStatement(sql);
        try {
            stmt.setLong(1, id);
            ResultSet rs = stmt.executeQuery();
            try {
                if(rs.next()) {

                    return new CtrlEvent(rs);
                }
                // Thrown inside both try blocks, so the result set and the statement are still
                // closed by the finally clauses.
                throw new SQLException("event " + id + " not found in db");
            }
            finally {
                rs.close();
            }
        }
        finally {
            stmt.close();
        }
    }

    /**
     * Returns true as soon as one row with this job id is found. The finally block closes the
     * result set only if the query got far enough to create it.
     */
    public static boolean exists(long id, Connection con)
        throws SQLException
    {
        String sql = "select jobid from ctrl_event where jobid=?";
        DebPrepStmt select = new DebPrepStmt(con, sql, dbLog);
        ResultSet rs = null;
        try {
            select.setLong(1, id);
            rs = select.executeQuery();
            if(rs.next()) {
                return true;
            }
            return false;
        }
        finally {
            if(rs != null) {
                rs.close();
            }
            select.close();
        }
    }

    /**
     * Sets the Workflow Result connection.
     * @param wfrConn WorkflowResultConnection the Workflow Result connection to set
     */
    public void setWFRConnection(WorkflowResultConnection wfrConn) {
        this.wfrConn = wfrConn;
    }

    /**
     * Returns the Workflow Result connection.
     * @return WorkflowResultConnection the Workflow Result connection
     */
    public WorkflowResultConnection getWFRConnection() {
        return wfrConn;
    }

    /**
     * Returns true if there is an open Workflow Result connection. 
     * @return boolean true if Workflow Result connection is open. 
     */
    public boolean isWrfConnected()
    {
        // A stored connection is not enough on its own; it must also report itself connected, so a
        // dropped connection gives false.
        if(wfrConn != null && wfrConn.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * Send Workflow Result message. If the attr parameter is set it
     * will send each attribute as external Workflow Result.
     * If the close parameter is set, the Workflow Result connection will be
     * closed after sending the last Workflow Result message.
     *
     * @param close boolean set to true if you want to disconnect
     *         after sending
     * @param rc int the returncode to report back. See Workflow Results
     * @param attr Attributes: Additional attributes that can be send as external Workflow Results
     */
    public void sendWorkflowResult(boolean close, int rc, Attributes attr)
    {
        if(log.isDebugEnabled()) {
            log.debug("start: close: " + close + ", rc: " + rc);
            if(attr != null) {
                Iterator<Attribute<String>> it = attr.get().iterator();
                while(it.hasNext()) {
                    log.debug(it.next().toString());
                }
            }
        }

        // Without a connection nothing is sent and the method only writes a debug line. Any
        // exception while sending is logged and not rethrown, so the caller is not told that a
        // send failed.
        if(wfrConn != null) {
            try {
                if(attr != null && attr.size() > 0) {
                    // The loop stops early once the connection reports disconnected, and the
                    // remaining attributes are skipped. Only the last attribute carries the close
                    // flag. With three attributes and close true, the first two go out with false
                    // and the third with true, so the connection closes only after the final
                    // message.
                    for(int i = 0; (wfrConn.isConnected() && i < attr.size()); i++) {
                        if(close && (i == attr.size() - 1)) // last one?
                        {
                            sendOneWfr(wfrConn, true, rc, attr.elementAt(i));
                        }
                        else // it's not the last one or close is false
                        {
                            sendOneWfr(wfrConn, false, rc, attr.elementAt(i));
                        }
                    }
                }
                else // no attr
                {
                    // With no attributes, a single plain result carrying the return code is sent,
                    // and the close flag is passed straight through.
                    wfrConn.sendWfr(close, rc);
                }
            }
            catch(Exception e) {
                log.error("Cannot send workflow result!", e);
            }
        }
        else {
            log.debug("No workflow result connection defined.");
        }
        log.debug("end:");
    }

    /**
     * Chooses the kind of message by the attribute name, ignoring case. TEXT sends the value as
     * text. FILE sends a file name for a String value, or a component's file name and name for an
     * EdiComp. Any other name is only logged at debug level and nothing is sent, even when close
     * is true.
     */
    private void sendOneWfr(WorkflowResultConnection wfr, boolean close, int rc, Attribute at)
        throws MessageEncodingException
    {
        String name;
        Object val;
        name = at.getName();
        val = at.get();
        if(log.isDebugEnabled()) {
            if(val != null) {
                log.debug("start: attr.name: " + name + ", attr.val: " + val + ", class: " + val.getClass().getName());
            }
            else {
                log.debug("start: attr.name: " + name + ", attr.val: <null>");
            }
        }
        if(name.equalsIgnoreCase("TEXT")) {
            if(log.isDebugEnabled()) {
                log.debug("Send text in Workflow Result: " + val);
            }
            // toString is called on the value directly. A TEXT attribute with a null value
            // therefore raises a NullPointerException, which sendWorkflowResult catches and logs.
            wfr.sendWfrText(close, rc, val.toString());
        }
        else if(name.equalsIgnoreCase("FILE")) {
            if(log.isDebugEnabled()) {
                log.debug("send file in Workflow Result: " + val);
            }
            if(val instanceof String) {
                if(log.isDebugEnabled()) {
                    log.debug("Send file, name: " + val);
                }
                wfr.sendWfrFile(close, rc, val.toString());
            }
            else if(val instanceof EdiComp) {
                if(log.isDebugEnabled()) {
                    log.debug("Send EDI Object Component: " + val);
                }
                wfrConn.sendWfrComp(close, rc, ((EdiComp) val).getFileName(), ((EdiComp) val).getName());
            }
            else { // not what it is meant to be
                // A value of any other type is reported in the logbook and in the log, then still
                // sent as text, so the receiver gets a message anyway.
                Logbook.getLogbook().warning(
                    "File specification of Workflow Result contains unexpected data: " + val);
                log.warn("File specification of Workflow Result contains unexpected data: " + val);
                log.warn("Sending data as text message!");
                wfr.sendWfrText(close, rc, val.toString());
            }
        }
        else {
            if(log.isDebugEnabled()) {
                log.debug("Invalid attribute for Workflow Result :" + name + ", value: " + val);
            }
        }
    }

    public void reloadAttr(Connection con)
        throws SQLException
    {
        // Loads only while attr is still null, so repeated calls neither re-read nor duplicate the
        // rows. The empty Attributes object is created first because getAttr adds into it.
        if(attr == null) {
            attr = new Attributes();
            getAttr("ctrl_evtattr", false, con);
        }
    }

    public void reloadParam(Connection con)
        throws SQLException
    {
        // Same load-once rule as reloadAttr, for the parameter table; passing true to getAttr
        // routes each row through addParam.
        if(params == null) {
            params = new Attributes();
            getAttr("ctrl_evtparam", true, con);
        }
    }

    public void reload(Connection con)
        throws SQLException
    {
        reloadAttr(con); //reload the event attributes
        reloadParam(con); //reload the event parameters
        // Runs after both lists are loaded and sets type, initiator, reference number, host and
        // core function id from the event row.
        getEventData(con);
    }

    private void getEventData(Connection con)
        throws SQLException
    {
        if(log.isDebugEnabled()) {
            log.debug("start:");
        }
        String sql =
            "select type, initiator, reference_no, initiator_host, corefunc_id from ctrl_Event where jobid = ?";
        DebPrepStmt stmt = null;
       
            stmt = new DebPrepStmt(con, sql, dbLog);
        
        ResultSet rs = null;
        try {
            stmt.setLong(1, getId());
            if(dbLog.isDebugEnabled()) {
                dbLog.debug("executeQuery: " + stmt);
            }
            rs = stmt.executeQuery();
            // If several rows shared the job id, the last one's values would remain. With no row
            // the fields keep whatever they held before.
            while(rs.next()) {
                setType(rs.getInt(1));
                setInitiator(rs.getString(2));
                setRefNo(rs.getString(3));
                setInitiatorHost(rs.getString(4));
                setCorefuncId(rs.getString(5));
            }
        }
        finally {
            if(rs != null) {
                rs.close();
            }
            stmt.close();
        }
        if(log.isDebugEnabled()) {
            log.debug("end:");
        }
    }

    private void getAttr(String table, boolean param, Connection con)
        throws SQLException
    {
        // The table name is concatenated into the SQL; the only callers are reloadAttr and
        // reloadParam, which pass fixed names. Ordering by attrno returns the entries in the order
        // saveAttr numbered them.
        String sql = "select name, value from " + table + " where jobid = ? order by attrno";
        DebPrepStmt stmt = null;
       
            stmt = new DebPrepStmt(con, sql, dbLog);
        
        ResultSet rs = null;
        try {
            stmt.setLong(1, getId());
            if(dbLog.isDebugEnabled()) {
                dbLog.debug("executeQuery: " + stmt);
            }
            rs = stmt.executeQuery();
            try {
                while(rs.next()) {
                    if(param) {
                        addParam(rs.getString(1), rs.getString(2));
                    }
                    else {
                        this.addAttr(rs.getString(1), rs.getString(2));
                    }
                }
            }
            finally {
                rs.close();
            }
        }
        finally {
            stmt.close();
        }
    }

    public void setRemoveDate(Connection con, long date)
        throws SQLException
    {
        // The local value is set before the database update, so the instance already holds the new
        // date even if the update then throws.
        removeDate = date; //set in local instance
        String sql = "update ctrl_event set removedate = ? where jobid = ?";
        DebPrepStmt update = null;
        
            update = new DebPrepStmt(con, sql, dbLog);
        
        try {
            update.setLong(1, date / 1000); // the DB stores seconds
            update.setLong(2, getId());
            if(dbLog.isDebugEnabled()) {
                dbLog.debug("executeUpdate: " + update);
            }
            // Exactly one row must change. Zero rows means there is no event for this id, which is
            // reported as an SQLException.
            if(update.executeUpdate() != 1) {
                throw new SQLException("event " + getId() + " not found to update");
            }
        }
        finally {
            update.close();
        }
    }

    public long getRemoveDate()
    {
        return removeDate;
    }

    protected void updateRefNo(Connection con, String refNo)
        throws SQLException
    {
        // The field is set first and then read back through getRefNo for binding.
        setRefNo(refNo);
        String sql = "update ctrl_event set reference_no = ? where jobid = ?";
        DebPrepStmt stmt = new DebPrepStmt(con, sql, dbLog);
        try {
            stmt.setString(1, getRefNo());
            stmt.setLong(2, getId());
            stmt.executeUpdate();
        }
        finally {
            stmt.close();
        }
    }

    public void insert(Connection con)
        throws SQLException, LockException
    {
        if(log.isDebugEnabled()) {
            log.debug("start:");
        }

        // Ids below 1 are rejected before any statement is prepared, so nothing is written for an
        // event that has no job id.
        if(getId() < 1) {
            throw new SQLException("No job id set: " + getId());
        }
        String sql =
            "insert into ctrl_event (jobid, type, initiator, reference_no, initiator_host, corefunc_id)  values (?, ?, ?, ?, ?, ?)";
        DebPrepStmt insert = null;
        
            insert = new DebPrepStmt(con, sql, dbLog);
        
        try {
            insert.setLong(1, getId());
            insert.setInt(2, getType());
            insert.setString(3, getInitiator());
            insert.setString(4, getRefNo());
            insert.setString(5, getInitiatorHost());
            insert.setString(6, getCorefuncId());
            if(dbLog.isDebugEnabled()) {
                dbLog.debug("executeUpdate: " + insert);
            }
            insert.executeUpdate();
        }
        finally {
            insert.close();
        }
        
        ((IJob) getJob()).insert(con);

        // The job is inserted after the event row and before the attribute and parameter rows.
        // Each list is saved only when its container exists.
        if(getAttr() != null) { //save attribute
            saveAttr(getAttrList(), "ctrl_evtattr", con);
        }
        if(getParams() != null) { //save parameter
            saveAttr(getParamList(), "ctrl_evtparam", con);
        }
        if(log.isDebugEnabled()) {
            log.debug("end:");
        }
    }

    private void saveAttr(List attr, String table, Connection con)
        throws SQLException
    {
        // One prepared statement is reused for every entry, and x numbers the rows from 0 in list
        // order, the order getAttr restores. An empty list writes nothing.
        String sql = "insert into " + table + " (jobid, attrno, name, value) values (?,?,?,?)";
        DebPrepStmt insert = null;
        
            insert = new DebPrepStmt(con, sql, dbLog);
        
        int x = 0;
        try {
            Iterator<Attribute<String>> it = attr.iterator();
            while(it.hasNext()) {
                Attribute<String> a = it.next();
                insert.setLong(1, getId());
                insert.setInt(2, x);
                insert.setString(3, a.getName());
                insert.setString(4, a.get());
                if(dbLog.isDebugEnabled()) {
                    dbLog.debug("executeUpdate: " + insert);
                }
                insert.executeUpdate();
                // x advances only after a successful insert, so the numbers have no gaps.
                x++;
            }
        }
        finally {
            insert.close();
        }
    }

    /**
     * Shared delete by job id for the event tables; the table name comes only from the two public
     * remove methods below.
     */
    private static void remove(Connection con, long id, String table)
        throws SQLException
    {
        String sql = "delete from " + table + " where jobid=?";
        DebPrepStmt delete = null;
        
            delete = new DebPrepStmt(con, sql, dbLog);
        
        try {
            delete.setLong(1, id);
            if(dbLog.isDebugEnabled()) {
                dbLog.debug("executeUpdate: " + delete);
            }
            delete.executeUpdate();
        }
        finally {
            delete.close();
        }
    }

    public static void remove(Connection con, long id)
        throws SQLException
    {
        // Attributes and parameters are deleted first and the event row last. If a delete fails
        // partway, the event row is still present.
        removeAttrParam(con, id);
        remove(con, id, "ctrl_event");
    }

    public static void removeAttrParam(Connection con, long id)
        throws SQLException
    {
        remove(con, id, "ctrl_evtattr");
        remove(con, id, "ctrl_evtparam");
    }

    /**
     * Find all jobs with EventAttributes matching the specified criterias
     * 
     * @param partnerSpec
     * @param senderSpec
     * @param receiverSpec
     * @param objClassSpec
     * @param con
     * @return a list with all jobIds
     */
    public static HashSet<Long> matchEventAttr(MatchCmdParam partnerSpec, MatchCmdParam senderSpec, MatchCmdParam receiverSpec, MatchCmdParam objClassSpec, Connection con) throws SQLException
    {
    	Statement stmt = null;
    	ResultSet rs = null;
    	HashSet<Long> jobIds = null;
    	
    	StringBuilder selectCmd = null;
        StringBuilder newSelect = null;
    	
        if (log.isDebugEnabled()) {
        	log.debug("CtrlEvent.matchEventAttr start: ");
        	log.debug("CtrlEvent.matchEventAttr: " + partnerSpec);
        	log.debug("CtrlEvent.matchEventAttr: " + senderSpec);
        	log.debug("CtrlEvent.matchEventAttr: " + receiverSpec);
        	log.debug("CtrlEvent.matchEventAttr: " + objClassSpec);
        }
        
        // Used to unify the select for different options in the CLI command.
        // Every parameter may occur once or multiple times in the command,
        // it may also be omitted. All these settings are collected in the
        // object it's type by attribute name, e.g. SENDER, PARTNER, etc.
        //
        // The strategy is to create a requested select for every attribute
        // and to combine the select statements by query 'and'
        //
        for (MatchCmdParam oneAttr : new MatchCmdParam[] {partnerSpec, senderSpec, receiverSpec, objClassSpec}) {
        	// Null specs and specs whose select is null are skipped. The first select becomes the
        	// outer query, and each later one is appended as and jobid in (...), so a job id is
        	// returned only if it meets every given spec. Sender and receiver specs give select
        	// distinct jobid from ctrl_evtattr where (...) and jobid in (select distinct jobid
        	// from ctrl_evtattr where (...)).
        	if (oneAttr != null) {
        		newSelect = buildAttrSelect(oneAttr);
        		if (newSelect != null) {
        			if (selectCmd == null) {
        				selectCmd = newSelect;
        			}
        			else {
        				selectCmd.append(" and jobid in (");
        				selectCmd.append(newSelect);
        				selectCmd.append(")");
        			}
        		}
        	}
        }
        
        // perform query only if there are attributes to search for
        if (selectCmd != null && selectCmd.length() > 0) {
        	jobIds = new HashSet<Long>();
            		
        	if (log.isDebugEnabled()) {
        		log.debug("Select command for ctrl_evtattr table: ");
        		log.debug(selectCmd);
        	}
    
        	try {
        		stmt = con.createStatement();
        		rs = stmt.executeQuery(selectCmd.toString());
        		while (rs.next()) {
        			jobIds.add(rs.getLong(1));
        		}
            
        		if (log.isDebugEnabled()) {
        			log.debug("Matching event attribues returns " + jobIds.size() + " job ids");        	
        		}
        	}
        	finally {
        		if (rs != null) {
        			rs.close();
        		}
        		if (stmt != null) {
        			stmt.close();
        		}
        	}
        }
    	return jobIds;
    }


    // helper method for matchEventAttr()
    private static StringBuilder buildAttrSelect(MatchCmdParam param) {
    	MatchCmdValue val = null;
    	StringBuilder selectCmd = null;
    	StringBuilder include = null;
    	StringBuilder exclude = null;
    	StringBuilder current = null;

        String strVal = null;

        if (!param.hasValues()) {
        	return null;
        }
        
        selectCmd = new StringBuilder();
        include = new StringBuilder();
        exclude = new StringBuilder();
        
        selectCmd.append("select distinct jobid from ctrl_evtattr ");

        // PARTNER matches rows named either SENDER or RECEIVER; any other spec name is used
        // directly as the attribute name.
        if (param.getName().equals("PARTNER")) {
        	selectCmd.append(" where ((ctrl_evtattr.name = 'SENDER' or ctrl_evtattr.name = 'RECEIVER')  and ");
        }
        else {
        	// quotes are doubled to keep the SQL literal intact
        	selectCmd.append(" where (ctrl_evtattr.name = '" + param.getName().replace("'", "''") + "' and ");
        }
        
    	// check all parameter and build the select criterias
    	for (int i=0; i<param.size(); i++) {
    		val = param.get(i);
    		
    		if (val.isInclude()) {
    			current = include;
    		}
    		else {
    			current = exclude;
    		}
    		
    		// Command wildcards become SQL like wildcards, * to % and ? to _, so A*B? becomes
    		// A%B_. A literal % or _ in the value is passed through unchanged and also acts as a
    		// wildcard.
    		strVal = val.getValue().toString();
            strVal = strVal.replace("*", "%");
            strVal = strVal.replace("?", "_");
            // quotes are doubled to keep the SQL literal intact
            strVal = strVal.replace("'", "''");
            
    		// Values of the same kind are joined with or inside one parenthesised group. Two
    		// includes X and Y give (ctrl_evtattr.value like 'X' or ctrl_evtattr.value like 'Y').
    		if (current.length() > 0) {
        		current.append(" or ctrl_evtattr.value like ");
        	}
        	else {
        		current.append("(ctrl_evtattr.value like ");
        	}
    		
    		current.append("'");
    		current.append(strVal);
    		current.append("'");
    	}

    	if (include.length() > 0) {
    		include.append(")");
    	}
    	if (exclude.length() > 0) {
    		exclude.append(")");
    	}
    	
    	// combine the include and exclude statements
    	if (include.length() > 0) {
    		selectCmd.append(include);

    		if (exclude.length() > 0) {
    			selectCmd.append(" and not ");
    			selectCmd.append(exclude);
    		}
        }
        else {
        	selectCmd.append(" not ");
        	selectCmd.append(exclude);
        }
    	// Closes the parenthesis opened after where, so the name test applies to all of the value
    	// tests.
    	selectCmd.append(")");
    	return selectCmd;
    }
    
    
    /**
     * Matches the refNo of all events to the passed MatchCmdParam object.
     * 
     * @param refNoSpec: May contain the wildcard * or ?.
     * @return a list with all jobIds
     * @throws SQLException
     */
    public static HashSet<Long> matchEvent(MatchCmdParam refNoSpec, Connection con) throws SQLException
    {    	
    	Statement stmt = null;
    	ResultSet rs = null;
    	HashSet<Long> jobIds = null;
    	MatchCmdValue val = null;
    	String strVal = null;
    	
    	StringBuilder selectCmd = null;
    	StringBuilder include = null;
    	StringBuilder exclude = null;
    	StringBuilder currentCriteria = null;
    	
    	if (log.isDebugEnabled()) {
    		log.debug("CtrlEvent.matchEvent start: ");
    		log.debug("CtrlEvent.matchEvent: " + refNoSpec);
    	}
    		
    	// An empty spec returns null and no query is run.
    	if (!refNoSpec.hasValues()) {
        	log.debug("CtrlEvent.matchEvent return: <null>");
    		return null;
    	}
    	
    	selectCmd = new StringBuilder();
    	include = new StringBuilder();
    	exclude = new StringBuilder();
        		
    	// check all parameter and build the select criterias
    	for (int i=0; i<refNoSpec.size(); i++) {
    		val = refNoSpec.get(i);
    		
    		//include or exclude?
    		if (val.isInclude()) {
    			currentCriteria = include;
    		}
    		else {
    			currentCriteria = exclude;
    		}
    		strVal = val.getValue().toString();
    		strVal = strVal.replace("*", "%");
    		strVal = strVal.replace("?", "_");
    		// quotes are doubled to keep the SQL literal intact
    		strVal = strVal.replace("'", "''");
            
    		if (currentCriteria.length() > 0) {
                currentCriteria.append(" or reference_no like ");
        	}
        	else {
        		currentCriteria.append("(reference_no like ");
        	}
    		
    		currentCriteria.append("'");
    		currentCriteria.append(strVal);
    		currentCriteria.append("'");
    	}

    	if (include.length() > 0) {
    		include.append(")");
    	}
    	if (exclude.length() > 0) {
    		exclude.append(")");
    	}
    			
    	// combine the include and exclude statements
    	selectCmd.append("select distinct jobid from ctrl_event where ");
    	// Built the same way as buildAttrSelect, but against reference_no in ctrl_event and
    	// without a name condition. With only excludes, the query reads select distinct jobid from
    	// ctrl_event where not (reference_no like ...).
    	if (include.length() > 0) {
    		selectCmd.append(include);

    		if (exclude.length() > 0) {
    			selectCmd.append(" and not ");
    			selectCmd.append(exclude);
    		}
        }
        else {
        	selectCmd.append(" not ");
        	selectCmd.append(exclude);
        }
    				
        try {
        	if (log.isDebugEnabled()) {
        		log.debug("Select command for ctrl_event table: ");
        		log.debug(selectCmd);
        	}      	
        	
        	jobIds = new HashSet<Long>();

        	stmt = con.createStatement();
            rs = stmt.executeQuery(selectCmd.toString());
            
            while (rs.next()) {
            	jobIds.add(rs.getLong(1));
            }
            if (log.isDebugEnabled()) {
            	log.debug("Matching event parameters returns " + jobIds.size() + " job ids");        	
            }        	
        }
        catch (SQLException e) {
        	// The generated SQL text is logged with the error before the exception is rethrown, so
        	// the failing query can be inspected.
        	log.error(selectCmd.toString(), e);
        	throw e;
        }
    	finally {
    		if (rs != null) {
    			rs.close();
    		}
    		if (stmt != null) {
    			stmt.close();
    		}
    	}
    	
    	return jobIds;       
    }
    
    public String toString() {
        // removeDate is printed as a Date; the default of zero prints as the start of the epoch.
        return super.toString() + ", removeDate: " + new Date(removeDate);
    }


}
