/*
 * Supplies a job step's parameter, return-code reaction and assignment rows, keyed by job id, step
 * and (for parameters only) level. Each getter either runs a filtered query per call or answers
 * from a map filled once by initialise(). Each getter checks whether its own map is still null to
 * choose the path, so callers may call initialise() first or not at all. All queries order by nr,
 * so each returned list keeps the table's row order. When nothing matches, the per-call path
 * returns an empty list, while the preloaded path returns null.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.master.DebPrepStmt;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Liest die Daten eines Schritts aus den 3 Tabellen (PAR, RCREACTION, ASSIGN). Nach initialise()
 * werden alle Datensaetze vorab eingelesen und zugeordnet, sonst wird einzeln aus der Datenbank
 * gelesen.
 */
class CfgJobStepParameterReader {
   private static Log                                   log         = LogFactory.getLog("master.cfg.CfgJobStepParameterReader");
   /**
    * Stays null until readParameters runs; once non-null, getParameter answers only from this map
    * and never queries the database again, so rows added later are not seen.
    */
   Map<ParameterKey, List<ParameterValue>>              parameters  = null;
   /**
    * Keyed with level fixed at 0, because reactions have no level column; lookups must use 0 as
    * well.
    */
   Map<ParameterKey, List<RcReactionValue>>             rcReactions = null;
   Map<ParameterKey, List<ParameterValue>>              assigns     = null;
   /**
    * Every statement in this class is created on this connection; nothing here closes it, so it
    * must stay open for as long as getters may hit the per-call path.
    */
   Connection                                           connection;

   /**
    * The three positional placeholders are bound in readParameter as jsid, step, jslevel, in that
    * order.
    */
   private static final String                          SQL_PARAMETER
         = "select name, value from ctrl_cfgjspar where jsid = ? AND step = ? AND jslevel=? order by nr";
   /**
    * Reads the whole table unfiltered; the key columns come first, so readParameters can build a
    * ParameterKey from columns 1 to 3.
    */
   private static final String                          SQL_PARAMETERS
         = "select jsid, step, jslevel, name, value from ctrl_cfgjspar order by nr";
   private static final String                          SQL_RCREACTION
         = "select rcname, action from ctrl_cfgjsrcreaction where jsid = ? AND step = ? order by nr";
   private static final String                          SQL_RCREACTIONS
         = "select jsid, step, rcname, action from ctrl_cfgjsrcreaction order by nr";
   private static final String                          SQL_ASSIGN
         = "select name, value from ctrl_cfgjsassign where jsid = ? AND step = ? order by nr";
   private static final String                          SQL_ASSIGNS
         = "select jsid, step, name, value from ctrl_cfgjsassign order by nr";

   /**
    * Konstruktor
    * 
    * @param connection verbindung zur Datenbank
    */
   public CfgJobStepParameterReader(Connection connection) throws SQLException {
      this.connection = connection;
   }

   public void initialise() throws SQLException {
      // Each call assigns its map before querying, so if a later read throws, the earlier maps
      // stay active and only the remaining getters fall back to per-call queries.
      readParameters();
      readRcReactions();
      readAssigns();
   }

   /**
    * fetche einen Parameter je nach Initialisierungsgrad aus der Datenbank oder der internen
    * Datenstruktur
    * 
    * @param jobsId JobsId des zu fetchenden Parameters
    * @param step Stepid des zu fetchenden Parameters
    * @param level Level des zu fetchenden Parameters
    * @return die Parameters
    * @throws SQLException
    */
   public List<ParameterValue> getParameter(long jobsId, int step, int level) throws SQLException {
      if (parameters == null) {
         return readParameter(jobsId, step, level);
      }
      // Lookup relies on ParameterKey equality; e.g. job 7, step 2, level 1 with no rows in the
      // table yields null here, not an empty list.
      return parameters.get(new ParameterKey(jobsId, step, level));
   }

   public List<RcReactionValue> getRcReaction(long jobsId, int step) throws SQLException {
      if (rcReactions == null) {
         return readRcReaction(jobsId, step);
      }
      // Level 0 matches the keys built in readRcReactions; passing any other level would never
      // hit.
      return rcReactions.get(new ParameterKey(jobsId, step, 0));
   }

   public List<ParameterValue> getAssign(long jobsId, int step) throws SQLException {
      if (assigns == null) {
         return readAssign(jobsId, step);
      }
      return assigns.get(new ParameterKey(jobsId, step, 0));
   }

   /**
    * Einlesen aller Parameter
    */
   private void readParameters() throws SQLException {
      // Parameters
      parameters = new HashMap<>();
      // A statement is created per call and closed in the finally block, so nothing is held open
      // between reads.
      DebPrepStmt stmt = new DebPrepStmt(connection, SQL_PARAMETERS, log);
      ResultSet rs = null;
      try {
         // The guard avoids building the statement's string form when debug output is off.
         if (log.isDebugEnabled()) {
            log.debug("executeQuery: " + stmt);
         }
         rs = stmt.executeQuery();
         while (rs.next()) {
            ParameterKey key = new ParameterKey(rs.getLong(1), rs.getInt(2), rs.getInt(3));
            // Rows arrive ordered by nr across all keys, so appending to the per-key list keeps
            // each key's values in nr order.
            List<ParameterValue> entry = parameters.get(key);
            if (entry == null) {
               entry = new ArrayList<>();
               parameters.put(key, entry);
            }
            entry.add(new ParameterValue(rs.getString(4), rs.getString(5)));
         }
      } finally {
         // rs is still null if executeQuery threw, so only a result set that was actually opened
         // is closed.
         if (rs != null) {
            rs.close();
         }
         stmt.close();
      }
   }

   private List<ParameterValue> readParameter(long jobsId, int step, int level) throws SQLException {
      ResultSet rs = null;
      List<ParameterValue> ret = new ArrayList<>();
      DebPrepStmt parameterStmt = new DebPrepStmt(connection, SQL_PARAMETER, log);
      try {
         // Binding order follows the placeholders in SQL_PARAMETER: 1 = jsid, 2 = step, 3 =
         // jslevel.
         parameterStmt.setLong(1, jobsId);
         parameterStmt.setInt(2, step);
         parameterStmt.setInt(3, level);
         if (log.isDebugEnabled()) {
            log.debug("executeQuery: " + parameterStmt);
         }
         rs = parameterStmt.executeQuery();
         while (rs.next()) {
            ret.add(new ParameterValue(rs.getString(1), rs.getString(2)));
         }
      } finally {
         if (rs != null) {
            rs.close();
         }
         parameterStmt.close();
      }
      return ret;
   }

   private void readRcReactions() throws SQLException {
      DebPrepStmt stmt = new DebPrepStmt(connection, SQL_RCREACTIONS, log);
      ResultSet rs = null;
      // Assigned before the try, so after a failed query getRcReaction serves the possibly partial
      // map instead of querying per call.
      rcReactions = new HashMap<>();
      try {

         if (log.isDebugEnabled()) {
            log.debug("executeQuery: " + stmt);
         }

         rs = stmt.executeQuery();
         while (rs.next()) {
            // Level is forced to 0 to match the key that getRcReaction builds.
            ParameterKey key = new ParameterKey(rs.getLong(1), rs.getInt(2), 0);
            List<RcReactionValue> entry = rcReactions.get(key);
            if (entry == null) {
               entry = new ArrayList<>();
               rcReactions.put(key, entry);
            }
            entry.add(new RcReactionValue(rs.getString(3), rs.getString(4)));
         }
      } finally {
         if (rs != null) {
            rs.close();
         }
         stmt.close();
      }
   }

   private List<RcReactionValue> readRcReaction(long jobsId, int step) throws SQLException {
      ResultSet rs = null;
      List<RcReactionValue> ret = new ArrayList<>();
      DebPrepStmt rcreactionStmt = new DebPrepStmt(connection, SQL_RCREACTION, log);
      try {
         rcreactionStmt.setLong(1, jobsId);
         rcreactionStmt.setInt(2, step);
         if (log.isDebugEnabled()) {
            log.debug("executeQuery: " + rcreactionStmt);
         }
         rs = rcreactionStmt.executeQuery();
         while (rs.next()) {
            ret.add(new RcReactionValue(rs.getString(1), rs.getString(2)));
         }
      } finally {
         if (rs != null) {
            rs.close();
         }
         rcreactionStmt.close();
      }
      return ret;
   }

   private void readAssigns() throws SQLException {
      DebPrepStmt stmt = new DebPrepStmt(connection, SQL_ASSIGNS, log);
      ResultSet rs = null;
      assigns = new HashMap<>();
      try {
         if (log.isDebugEnabled()) {
            log.debug("executeQuery: " + stmt);
         }

         rs = stmt.executeQuery();
         while (rs.next()) {
            // Level 0 here mirrors getAssign's lookup key; the assign table is read without a
            // level column.
            ParameterKey key = new ParameterKey(rs.getLong(1), rs.getInt(2), 0);
            List<ParameterValue> entry = assigns.get(key);
            if (entry == null) {
               entry = new ArrayList<>();
               assigns.put(key, entry);
            }
            entry.add(new ParameterValue(rs.getString(3), rs.getString(4)));
         }
      } finally {
         if (rs != null) {
            rs.close();
         }
         stmt.close();
      }
   }

   /**
    * Same per-call pattern as readParameter, but bound only on jsid and step, so it returns an
    * empty list rather than null when no row matches.
    */
   private List<ParameterValue> readAssign(long jobsId, int step) throws SQLException {
      ResultSet rs = null;
      List<ParameterValue> ret = new ArrayList<>();
      DebPrepStmt assignStmt = new DebPrepStmt(connection, SQL_ASSIGN, log);
      try {
         assignStmt.setLong(1, jobsId);
         assignStmt.setInt(2, step);
         if (log.isDebugEnabled()) {
            log.debug("executeQuery: " + assignStmt);
         }
         rs = assignStmt.executeQuery();
         while (rs.next()) {
            ret.add(new ParameterValue(rs.getString(1), rs.getString(2)));
         }
      } finally {
         if (rs != null) {
            rs.close();
         }
         assignStmt.close();
      }
      return ret;
   }
}
