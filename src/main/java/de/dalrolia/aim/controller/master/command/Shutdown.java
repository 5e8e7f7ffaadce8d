package de.dalrolia.aim.controller.master.command;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;

/**
 * After receiving this Command the Scheduler shutdown
 */

public class Shutdown extends Cmd {
  /**
   * @param dispatcher
   *        Reference to a CtrlDispAppl. Needed for creating CtrlLib subclasses. Used in this class to get
   *        useful settings
   */
  public Shutdown(CtrlDispAppl dispatcher)
      throws SQLException, LockException {
    // cmdType 5 with no args, the same type number passed in this command's answers.
    super(5, 0, new String[0], dispatcher);
  }

  protected Shutdown(String host, int cmdType, String cmdName, int ubtNr, String initiator,
      String user, String[] args, CtrlDispAppl dispatcher)
      throws SQLException, LockException {
    super(host, cmdType, cmdName, ubtNr, initiator, user, args, dispatcher);
  }

  /**
   * Does the job described by the Command
   *
   * @return the Answer which has to be send to the requester (<code>null</code> if no answer should be send)
   */
  @Override
  public CmdAnswer execute() {
    CmdAnswer answer = null;
    if (log.isDebugEnabled()) log.debug("start:");
    try {
      String[] lines = null;
      // Either result yields status 0. Only an exception gives status 1.
      if (dispatcher.shutdown(false)) lines = new String[] { "Terminated" };
      else lines = new String[] { "Termination failed" };
      answer = new CmdAnswer(0, cmdNo, 1, 5, null, lines);
    } catch (Exception e) {
      // The exception text becomes answer lines, one per line break.
      String[] lines = e.toString().split("\n");
      answer = new CmdAnswer(1, cmdNo, 1, 5, null, lines);
    }
    if (log.isDebugEnabled()) log.debug("end: " + answer); //$NON-NLS-1$
    return answer;
  }

  /**
   * @return <code>true</code> if the command waits for end of job processing
   */
  @Override
  public boolean waitForEnd() {
    // false: the answer is sent without waiting for job processing to end.
    return false;
  }
}
