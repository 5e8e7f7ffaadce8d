/*
 * Changes the priority of every job whose ID the preceding match stored in the ID-Table under this
 * command's number; MatchDoWork.execute runs this while holding the table's lock. The new value
 * comes from the first argument starting with PRIORITY=, in any letter case. A leading plus or
 * minus selects an increase or decrease; otherwise the number is set outright. Each ID goes to the
 * dispatcher one at a time, and the count of accepted changes becomes the second number in the
 * answer.
 */
package de.dalrolia.aim.controller.master.command;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;

public class MatchChPrio extends MatchDoWork {
   
   protected MatchChPrio(String host, int cmdType, String cmdName, int ubtNr, String initiator, String user, String[] args, CtrlDispAppl dispatcher) throws SQLException, LockException {
      super(host, cmdType, cmdName, ubtNr, initiator, user, args, dispatcher);
   }

   @Override
   protected int doFIngWork() {
      Long[] jobIds = cmdIDTable.get(cmdNo);
      int i = -1;
      int cnt = 0;
      int prio = 0;
      CtrlDispAppl.PrioChType chType = CtrlDispAppl.PrioChType.SET;
    
      if (log.isDebugEnabled()) log.debug("MatchChPrio: start");
      
      try {
         if (args != null) {
            // extract priority information from arguments
            for(int x=0; x<args.length;x++) {
               // Only the first PRIORITY= argument is used, because the break after parsing leaves
               // the loop. For example, priority=+5 gives INCREASE with 5 and PRIORITY=7 gives SET
               // with 7; without any such argument, SET with 0 applies.
               if (args[x].toUpperCase().startsWith("PRIORITY=")) {
                  int idx = args[x].indexOf('=');
                  String prioSpec = args[x].substring(idx+1);
                  int offs;
                  if (prioSpec.length()>0) {
                     switch(prioSpec.charAt(0)) {
                     case '+':
                        chType  = CtrlDispAppl.PrioChType.INCREASE;
                        offs    = 1;
                        break;
                     case '-':
                        chType = CtrlDispAppl.PrioChType.DECREASE;
                        offs    = 1;
                        break;
                     default:
                        chType = CtrlDispAppl.PrioChType.SET;
                        offs   = 0;
                        break;
                     }
                     // A lone sign such as PRIORITY=- leaves an empty string to parse, so it fails
                     // here like any non-number and becomes an IllegalArgumentException.
                     try {
                        prio    = Integer.parseInt(prioSpec.substring(offs));
                     } catch(Exception e) {
                        String msg = "Cannot parse job priority specfication: '"+prioSpec+"'";
                        log.error(msg);
                        
                        throw new IllegalArgumentException(msg);
                     }
                  } else {
                     throw new IllegalArgumentException("Empty priority specification found: '"+args[x]); 
                  }
                     
                  break;
               }
            }
         }
         for(i=0; i<jobIds.length; i++) {
            if (log.isDebugEnabled()) log.debug("MatchChPrio: change prio of job: "+jobIds[i]+", prio: "+prio+", type: "+chType);
            
            if (dispatcher.jobChangePrio(jobIds[i], prio, -1L, chType)) {
               cnt++;
            
               if (log.isDebugEnabled()) log.debug("MatchChPrio: prio of job "+jobIds[i]+" changed.");
            }
         }
      } catch(Exception e) {
         // i is still -1 when parsing failed, so no job is named; otherwise it indexes the job
         // whose change threw, later jobs stay unchanged, and the count so far is returned.
         if (i != -1 && jobIds!= null && jobIds.length>i) {
            log.error("Cannot change prio of job "+jobIds[i], e);
         } else {
            log.error("Cannot change prio of jobs.", e);
         }
      }
      if (log.isDebugEnabled()) log.debug("MatchChPrio: "+cnt+" job's prio changed.");
      
      return cnt;
   }

   @Override
   protected String getAnswMsgHead() {
      return "Jobs or Edi-Objects matched/priority changed: ";
   }
}
