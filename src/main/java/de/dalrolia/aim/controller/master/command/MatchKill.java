package de.dalrolia.aim.controller.master.command;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;

/**
 * Generate an answer for a Match-and-kill command
 * 
 */
public class MatchKill extends MatchDoWork {
   public static final String ANSW_MSG_HEAD = "Jobs or Edi-Objects matched/deleted: ";
   
   /**
    * Create an match and kill command.
    * 
    * @param host The host name of the host which submitted the command.
    * @param cmdType The command type.
    * @param user The user name, which submitted the command.
    * @param args The command arguments
    * @param dispatcher The reference to the Dispatcher class.
    * @throws SQLException
    * @throws LockException
    */
   protected MatchKill(String host, int cmdType, String cmdName, int ubtNr, String initiator, String user, String[] args, CtrlDispAppl dispatcher) throws SQLException, LockException {
      super(host, cmdType, cmdName, ubtNr, initiator, user, args, dispatcher);
   }

   /**
    * Kill all jobs of the current ID-Table entry.
    */
   @Override
   protected int doFIngWork() {
      // Runs inside the cmdIDTable lock of MatchDoWork.execute. If no entry exists, jobIds is
      // null, the loop throws, and 0 is returned.
      Long[] jobIds = cmdIDTable.get(cmdNo);
      int i = -1;
      int cnt = 0;
    
      if (log.isDebugEnabled()) log.debug("MatchKill: start");
      
      try {
         for(i=0; i<jobIds.length; i++) {
            if (log.isDebugEnabled()) log.debug("MatchKill: kill job: "+jobIds[i]);
            // Only jobs for which killJob returns true are counted. The first exception stops the
            // loop, leaving the remaining IDs untouched.
            if (dispatcher.killJob(jobIds[i], true, -1L)) {
               cnt++;
            
               if (log.isDebugEnabled()) log.debug("MatchKill: job "+jobIds[i]+" killed.");
            }
         }
      } catch(Exception e) {
         // i stays -1 until the loop starts, so only then can the failing job be named.
         if (i != -1 && jobIds!= null && jobIds.length>i) {
            log.error("Cannot kill job "+jobIds[i], e);
         } else {
            log.error("Cannot kill jobs.", e);
         }
      }
      if (log.isDebugEnabled()) log.debug("MatchKill: "+cnt+" jobs killed.");
      
      return cnt;
   }

   @Override
   protected String getAnswMsgHead() {
      return ANSW_MSG_HEAD;
   }   
}
