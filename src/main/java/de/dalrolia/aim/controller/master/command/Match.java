package de.dalrolia.aim.controller.master.command;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Generate an answer for a MCH command. <br/>
 * The IDs of the matched objects are returned and kept in the ID-Table.
 * 
 */
public class Match extends Cmd {
   private  static final String        MATCHED_MSG = "Matched: ";
   
   /**
    * Shared by every match command. Each store clears it first, so it holds at most one entry,
    * keyed by the command number that produced it.
    */
   protected static Hashtable<Integer, Long[]>  cmdIDTable = new Hashtable<Integer, Long[]>();
   
   protected static final boolean OLD_RESULT_MUST_EXIST = true;
   
   private static final String FMT_DISCARDED ="%10d|%s: ID-Table for CMP-ID=%d with %d entries discarded.";
   private static final String FMT_STORED    ="%10d|%s: ID-Table for CMP-ID=%d with %d entries stored.";
   
   /**
    * Create an match command.
    * 
    * @param host The host name of the host which submitted the command.
    * @param cmdType The command type.
    * @param user The user name, which submitted the command.
    * @param args The command arguments
    * @param dispatcher The reference to the Dispatcher class.
    * @throws SQLException
    * @throws LockException
    */
   protected Match(String host, int cmdType, String cmdName, int ubtNr, String initiator, String user, String[] args, CtrlDispAppl dispatcher) throws SQLException, LockException {
      super(host, cmdType, cmdName, ubtNr, initiator, user, args, dispatcher);
   }

   /**
    * Execute the Match command
    */
   @Override
   public CmdAnswer execute() {
      // A plain MCH never reuses a stored result. It always runs a fresh match and replaces the
      // ID-Table.
      return execute(!OLD_RESULT_MUST_EXIST);
   }
   
   /**
    * Execute the Match command
    * @param resultMustExist - if <i>true</i> the result MUST already exist in the ID-Table,
    *                          otherwise an exception will be generated.
    */
   protected CmdAnswer execute(boolean resultMustExist) {
      CmdAnswer    answer = null;
      String []    lines  = null;
      String []    anyData = null;
      Long[] jobs;
      
      if (log.isDebugEnabled()) log.debug("start:");
      
      try {
         // fetch command data out of the initial command
         MatchSpec matchSpecification = new MatchSpec(args);
         
         if (log.isDebugEnabled()) log.debug("Match.execute: resultMustExist: "+resultMustExist+"\n"+matchSpecification);
         
         if (resultMustExist) {
            synchronized(cmdIDTable) {
               // Nothing is stored, so a follow-up command cannot proceed. The exception is turned
               // into an error answer below.
               if (cmdIDTable.size() == 0) {
                  // no previous match result available
                  logbook.info(cmdName+": ID-Table not available!");

                  throw new NoSuchFieldException("ID-Table entry "+cmdNo+" missing.");
               }
               
               // The table holds the result of a different command number. That stale result is
               // discarded, so the next attempt must run a new match.
               if ((jobs = cmdIDTable.get(cmdNo)) == null) {
                  clearCmdIDTable(true);
                  throw new NoSuchFieldException("ID-Table entry "+cmdNo+" discarded.");                  
               }
            } // end of ID-Table locked area  
         } else {
            // returned value will be an array
            jobs = dispatcher.executeMatch(matchSpecification);
            
            // Clearing and storing under one lock means no other command sees the table empty
            // between the two steps.
            synchronized(cmdIDTable) {
               // clear the old ID-Table
               clearCmdIDTable(true);
               
               // if something could be selected: save it as new ID-Table
               if (jobs != null && jobs.length != 0) {
                  cmdIDTable.put(cmdNo, jobs);
                  logbook.info(String.format(FMT_STORED, cmdNo, cmdName, cmdNo, jobs.length));
               }
            }
         }
         
         if (log.isDebugEnabled()) {
            if (jobs != null) {
               log.debug("Match.execute: "+jobs.length+" found.");
            } else {
               log.debug("Match.execute: <null> returned!");
            }
         }
         
         // The lines hold one header plus one line per ID, while anyData holds only the IDs. For
         // example, 3 IDs give 4 lines: "Matched: 3" and then the three IDs.
         lines = new String[(jobs!=null)?(jobs.length+1):1];
         anyData = new String[jobs!=null?jobs.length:0];
         
         // return an answer
         if (jobs != null) {
            lines[0] = MATCHED_MSG+jobs.length;
            for(int i=0; i< jobs.length; i++) {
               lines[i+1] = String.valueOf(jobs[i]);
               anyData[i] = String.valueOf(jobs[i]);
            }
         } else {
            lines[0] = MATCHED_MSG+0;
         }
         
         answer = new CmdAnswer(0, cmdNo, anyData.length, cmdType, anyData, lines);
      } catch(Exception e) {
         log.error("Cannot execute match", e);
         
         // Any failure gives answer code 1, with the exception text split into one line per line
         // break.
         lines = e.toString().split("\n");
         
         answer = new CmdAnswer(1, cmdNo, 1, cmdType, null, lines);
      }
     
      if (log.isDebugEnabled()) log.debug("end: "+answer);
      
      return answer;
   }

   /**
    * Clear the command ID table. <br/>
    * If <i>printMessage</i> is set, all discarded entries will be logged.
    */
   public void clearCmdIDTable(boolean printMessage) {
      Enumeration<Integer> e;
      Integer key=null;
      Long [] elements=null;
      
      // Java monitors are reentrant, so callers that already hold this lock, such as execute
      // above, may call this method.
      synchronized(cmdIDTable) {
         if (printMessage) {
            e = cmdIDTable.keys();
            while(e.hasMoreElements()) {
               key      = e.nextElement();
               elements = cmdIDTable.get(key);
               logbook.info(String.format(FMT_DISCARDED, cmdNo, cmdName, key, elements.length));
            }
         }
         
         cmdIDTable.clear();
      } // end of table locked area
   }
   /**
    * Returns false to ensure that only execute() is called.
    */
   @Override
   public boolean waitForEnd() {
      return false;
   }
}
