package de.dalrolia.aim.controller.master.command;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;

/**
 * <b>Generate an answer and do an additional work upon the MCH command</b> <br/>
 * The work is done on the objects whose IDs are kept in the ID-Table.
 * 
 */
public abstract class MatchDoWork extends Match {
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
   protected MatchDoWork(String host, int cmdType, String cmdName, int ubtNr, String initiator, String user, String[] args, CtrlDispAppl dispatcher) throws SQLException, LockException {
      super(host, cmdType, cmdName, ubtNr, initiator, user, args, dispatcher);
   }

   /**
    * Execute the Match and do the required work
    */
   @Override
   public CmdAnswer execute() {
      CmdAnswer    answer = null;
      String []    lines  = null;
      int          answCnt= 0;
      
      if (log.isDebugEnabled()) log.debug("start:");
      
      try {
         // as we want to do jobs, we must run synchronized with other match commands
         synchronized(cmdIDTable) {
            // if this is not a new match command, the ID table must be available
            if (newCmdNo) {
               answer = super.execute(!super.OLD_RESULT_MUST_EXIST);
            } else {
               answer = super.execute(super.OLD_RESULT_MUST_EXIST);
            }
            
            // Code 0 means the match succeeded. The work runs only then, otherwise the match
            // answer is returned as it is.
            if (answer.getAnswer() == 0) {
               // ID-Table is available -> do the work
               answCnt = doFIngWork();
               
               // create new answer
               lines = new String[1];
               
               // For example, 5 matched IDs of which 3 were processed give the head followed by
               // "5/3".
               lines[0] = getAnswMsgHead()+answer.getNoOfEntries()+"/"+answCnt;
               answer = new CmdAnswer(0, cmdNo, 1, cmdType, null, lines);
            } // otherwise return the answer of the match command
            // The table is cleared without logging whether or not the work ran, so a stored ID
            // list is acted on at most once.
            clearCmdIDTable(false);
         }
      } catch(Exception e) {         
         lines = e.toString().split("\n");
         
         answer = new CmdAnswer(1, cmdNo, 1, cmdType, null, lines);
      } 
   
      if (log.isDebugEnabled()) log.debug("end: "+answer);
      
      return answer;
   }
   
   /**
    * Don't wait for a match result, instead, execute() will be called.
    */
   @Override
   public boolean waitForEnd() {
      return false;
   }
   
   /**
    * To be implemented by the functional command.
    * @return The number of objects processed.
    */
   protected abstract int doFIngWork();
   
   /**
    * To be implemented by the functional command.
    * @return The message to be sent back to the UI.
    */
   protected abstract String getAnswMsgHead();
}
