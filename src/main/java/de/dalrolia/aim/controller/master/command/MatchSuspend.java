/*
 * Suspends the jobs whose ids were collected for this command, using a suspension time and
 * activation attributes taken from the command arguments. doFIngWork first scans args for
 * TIME_UNTIL= and ACTIVATE_ATTR= entries. It then passes each job id, with those settings and one
 * shared database connection, to the dispatcher's suspendJob and commits after each success. It
 * returns the number of suspended jobs, which is reported under the heading from getAnswMsgHead.
 */
package de.dalrolia.aim.controller.master.command;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.aim.controller.master.cfg.TextCfg;
import de.dalrolia.lockDaemon.LockException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * MatchSuspend suspends the matched job ids, using the activation attributes
 * and the time given in the call.
 */
public class MatchSuspend extends MatchDoWork
{
  /**
   * Argument prefixes, '=' included, that doFIngWork looks for; arguments with other prefixes are
   * ignored here.
   */
  private static final String TIME_UNTIL = "TIME_UNTIL=";
  private static final String ACTIVATE_ATTR = "ACTIVATE_ATTR=";

  //----------------------------------------------------------------------
  // Constructor
  //----------------------------------------------------------------------
  protected MatchSuspend( String host, int cmdType, String cmdName, int ubtNr,
    String initiator, String user, String[] args, CtrlDispAppl dispatcher)
    throws SQLException, LockException
  {
    super( host, cmdType, cmdName, ubtNr, initiator, user, args, dispatcher);
  }

  @Override
  protected int doFIngWork()
  {
    // Reads the job ids kept in cmdIDTable under this command's number; if there is no entry,
    // jobIds is null, and the exception at the loop below ends in the generic error message.
    Long jobIds[] = cmdIDTable.get( cmdNo);
    Attributes activateAttr = new Attributes();
    // Default suspension period, used unless a TIME_UNTIL argument is given: 864000, that is ten
    // days counted in seconds.
    long timeUntil = 10 * 24 * 60 * 60; // 10 days
    int i = 0, j = 0;
    int cnt = 0, idx = 0;
    Connection con = null;

    if( log.isDebugEnabled())
      log.debug( "MatchSuspend: start");

    try {
      con = dispatcher.getConnection();

      for (i = 0; args != null && i < args.length; i++) {
        if (args[i] != null && args[i].startsWith( TIME_UNTIL)) {
          if( log.isDebugEnabled())
            log.debug( "MatchSuspend: TIME_UNTIL");
          idx = args[i].indexOf( '=');
          if( log.isDebugEnabled())
            log.debug( "MatchSuspend: TIME_UNTIL='" + args[i].substring( idx + 1) + "'");
          // A later TIME_UNTIL argument overrides an earlier one.
          timeUntil = TextCfg.getTime( args[i].substring( idx + 1));
        }
        else
          if (args[i] != null && args[i].startsWith( ACTIVATE_ATTR)) {
            idx = args[i].indexOf( '=');
            if( log.isDebugEnabled())
              log.debug( "MatchSuspend: ACTIVATE_ATTR='" + args[i].substring( idx + 1) + "'");
            // Attribute names may be separated by commas or blanks, so "A, B" splits into A, an
            // empty string and B. The empty string is skipped, and every ACTIVATE_ATTR argument
            // adds to the same set.
            String[] attrArr = args[i].substring( idx + 1).split( "[, ]");
            for (j = 0; attrArr != null && j < attrArr.length; j++) {
              if (attrArr[j].length() > 0)
                activateAttr.put( new Attribute( attrArr[j]));
            }
          }
      }
      if( log.isDebugEnabled())
        log.debug( "MatchSuspend: suspend parameters: attr: " + activateAttr + ", timeUntil: " + timeUntil);

      for (i = 0; i < jobIds.length; i++) {
        if( log.isDebugEnabled())
          log.debug( "MatchSuspend: suspend job: " + jobIds[i]);
        if( dispatcher.suspendJob( jobIds[i], activateAttr,
            timeUntil, -1L, con)) {
          // Each success is committed at once, so jobs suspended before a later failure stay
          // suspended; a false result is neither committed nor counted.
          con.commit();
          if( log.isDebugEnabled())
            log.debug( "MatchSuspend: suspend job: " + jobIds[i] + " done.");
          cnt++;
        }
      }
    }
    catch (Exception e) {
      // An exception stops the loop, so jobs after the failing one are not tried, while cnt still
      // holds the jobs already committed.
      if( i != -1 && jobIds != null && jobIds.length > i)
        log.error( "Cannot suspend job " + jobIds[i], e);
      else
        log.error( "Cannot suspend jobs.", e);
    }
    finally {
      // A failure while closing is ignored, so the count is still returned.
      if( con != null)
        try {
          con.close();
        }
        catch( SQLException e) { }
    }

    if( log.isDebugEnabled())
      log.debug( "MatchSuspend: " + cnt + " jobs suspended.");
    return( cnt);
  }

  @Override
  protected String getAnswMsgHead()
  { return "Jobs matched/suspended: ";}

}
