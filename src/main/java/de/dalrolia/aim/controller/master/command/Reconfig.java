/*
 * Asks the dispatcher to reconfigure itself and returns a one-line answer with the outcome, or the
 * exception text if the call throws. waitForEnd returns false, marking this as a command whose
 * answer is not waited for.
 */
package de.dalrolia.aim.controller.master.command;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;

/**
 * A reconfig command makes the dispatcher reconfigure itself.
 */
public class Reconfig extends Cmd
{
  //----------------------------------------------------------------------
  // constructor
  //----------------------------------------------------------------------
  public Reconfig( CtrlDispAppl dispatcher) throws SQLException, LockException
  {
    super( 3, 0, new String[] {}, dispatcher);
    // no answer required
  }

  /**
   * constructor
   */
  protected Reconfig( String host, int cmdType, String cmdName, int ubtNr,
    String initiator, String user, String[] args, CtrlDispAppl dispatcher)
    throws SQLException, LockException
  {
    super( host, cmdType, cmdName, ubtNr, initiator, user, args, dispatcher);
  }

  /**
   * run the command
   */
  public CmdAnswer execute()
  {
    CmdAnswer answer = null;
    String lines[];

    if( log.isDebugEnabled())
      log.debug( "start:");
    try {
      // A false result from reconfig still builds a normal answer, with first argument 0, only
      // with a failure line; the first argument becomes 1 only when reconfig throws.
      if( dispatcher.reconfig())
        lines = new String[] { "Reconfigurated"};
      else
        lines = new String[] { "Reconfiguration failed"};
      answer = new CmdAnswer(0, cmdNo, 1, 3, null, lines);
    }
    catch( Exception e) {
      log.error( "Exception om calling reconfig!", e);                  
      // The exception text is split at newlines, so each of its lines becomes one answer line.
      lines = e.toString().split( "\n");
      answer = new CmdAnswer(1, cmdNo, 1, 3, null, lines);
    }
    if( log.isDebugEnabled())
      log.debug( "end: " + answer);
    return( answer);
  }

  /**
   * reconfig does not need an answer, so suppress it!
   */
  public boolean waitForEnd()
  {
    return( false);
  }

}
