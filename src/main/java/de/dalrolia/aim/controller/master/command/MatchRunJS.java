/*
 * Activates a job step, through the dispatcher, for each ID that the preceding match stored in the
 * ID-Table under this command's number, using one database connection taken from the dispatcher.
 * It returns how many runJs calls reported success, and MatchDoWork shows that count next to the
 * match count.
 */
package de.dalrolia.aim.controller.master.command;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.lockDaemon.LockException;

import java.sql.Connection;
import java.sql.SQLException;

public class MatchRunJS extends MatchDoWork {
   
   protected MatchRunJS(String host, int cmdType, String cmdName, int ubtNr, String initiator, String user, String[] args, CtrlDispAppl dispatcher) throws SQLException, LockException {
      super(host, cmdType, cmdName, ubtNr, initiator, user, args, dispatcher);
   }

   @Override
   protected int doFIngWork() {
      Long[] jobIds = cmdIDTable.get(cmdNo);
      int i = -1;
      Connection con   = null;
      int       cnt    = 0;
    
      if (log.isDebugEnabled()) log.debug("MatchRunJS: start");
      
      try {
         con = dispatcher.getConnection();
         
         for(i=0; i<jobIds.length; i++) {
            if (log.isDebugEnabled()) log.debug("MatchRunJS: activate job: "+jobIds[i]);
            if (dispatcher.runJs(jobIds[i], -1, -1L, con)) {
               con.commit();
               if (log.isDebugEnabled()) log.debug("MatchRunJS: activate job: "+jobIds[i]+" done.");
               
               cnt++;
            }
            // Committing after every ID, whether or not runJs succeeded, makes each job's changes
            // final on their own, so an exception on a later ID stops the loop but leaves earlier
            // activations committed.
            con.commit();
         }
      } catch(Exception e) {
         if (i != -1 && jobIds!= null && jobIds.length>i) {
            log.error("Cannot run job step "+jobIds[i], e);
         } else {
            log.error("Cannot run jobs steps.", e);
         }
      } finally {
         if (con != null) {
            try { con.close(); } catch(SQLException eclose) {}
         }
      }
      
      if (log.isDebugEnabled()) log.debug("MatchRunJS: "+cnt+" jobs activated.");
      
      return cnt;
   }

   @Override
   protected String getAnswMsgHead() {
      return "Jobs matched/activated: ";
   }
}
