package de.dalrolia.aim.controller.master.command;

import de.dalrolia.aim.controller.lib.FunctionCall;
import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;
import java.util.List;

/**
 * Class <em>CheckFCall</em> is a command implementation to check all function
 * calls.
 *
 */
public class CheckFCall extends Cmd {

  /**
   * Constructor: Create a new instance.
   *
   * @param fcallSpec List of function calls
   * @param dispatcher  Reference to the dispatcher application.
   * @throws SQLException, may be thrown when creating the command ID.
   * @throws LockException, may be thrown when creating the command ID.
   * @see FunctionCall#getInstanceName()
   */
  public CheckFCall(List<FunctionCall> fcallSpec, CtrlDispAppl dispatcher) throws SQLException, LockException {
    // The list is reduced to the instance names of its function calls, in list order. Command ID 0
    // makes the base constructor draw a new ID, and 55 yields the CHECK_FCALL name from the table
    // in Cmd.
    super(55, 0, fcallList2Array(fcallSpec), dispatcher);
  }

  /**
   * Constructor: Create a new instance.
   *
   * @param fcallSpec Function call name(s).
   * @param dispatcher  Reference to the dispatcher application.
   * @throws SQLException, may be thrown when creating the command ID.
   * @throws LockException, may be thrown when creating the command ID.
   */
  public CheckFCall(String[] fcallSpec, CtrlDispAppl dispatcher) throws SQLException, LockException {
    // The names are passed as given. Command ID 0 draws a new ID, and the name comes from code 55
    // in the table in Cmd.
    super(55, 0, fcallSpec, dispatcher);
  }

  /**
   * Constructor: Create a new instance.
   *
   * @param host        Hostname of the master
   * @param cmdType     Type of the command
   * @param cmdName     Command name
   * @param cmdNo       Command ID
   * @param initiator   Name of initiator
   * @param user        UNIX or Windows user of the command.
   * @param args        Command arguments.
   * @param dispatcher    Reference to the dispatcher application.
   * @throws SQLException, may be thrown when creating the command ID.
   * @throws LockException, may be thrown when creating the command ID.
   */
  protected CheckFCall(String host, int cmdType, String cmdName, int cmdNo, String initiator,
                       String user, String[] args, CtrlDispAppl dispatcher) throws SQLException, LockException {
    super(host, cmdType, cmdName, cmdNo, initiator, user, args, dispatcher);
  }

  /**
   * Execute a <em>CHECK_FCALL</em> command.
   *
   * @return Generated answer.
   */
  @Override
  public CmdAnswer execute() {
    CmdAnswer answer = null;
    String[] lines = null;

    if (log.isDebugEnabled()) {
      log.debug("start:");
    }
    int rc;

    try {
      rc = dispatcher.checkAllBusyFc();
      // The return code of the check goes into the entry-count slot of the answer. No answer data
      // is attached, and lines is still null, so the logbook gets no data on success.
      answer = new CmdAnswer(0, cmdNo, rc, 55, null, lines);
    } catch (Exception e) {
      // Any exception, runtime ones included, becomes an answer of type 1 whose logbook data is
      // the exception text split into lines.
      lines = e.toString().split("\n");
      answer = new CmdAnswer(1, cmdNo, 1, 55, null, lines);
    }
    if (log.isDebugEnabled()) {
      log.debug("end: " + answer);
    }

    return answer;
  }

  /**
   * The concrete command must return <em>false</em>.
   *
   * @return Return <em>false</em>.
   * @see Cmd#waitForEnd()
   */
  @Override
  public boolean waitForEnd() {
    // This command does not wait for distribution, unlike the default in Cmd.
    return false;
  }

  /**
   * Return an array containing the instance names of the given list entries.
   *
   * @param fcallSpec List of function calls
   * @return String array.
   * @see FunctionCall#getInstanceName()
   */
  private static String[] fcallList2Array(List<FunctionCall> fcallSpec) {
    // An empty list gives an empty array. A null list throws before any command is created.
    String[] fcSS = new String[fcallSpec.size()];
    for (int i = 0; i < fcallSpec.size(); i++) {
      fcSS[i] = fcallSpec.get(i).getInstanceName();
    }
    return fcSS;
  }
}
