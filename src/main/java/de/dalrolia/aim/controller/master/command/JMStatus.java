package de.dalrolia.aim.controller.master.command;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;

/**
 * Class <em>JMStatus</em> is a command implementation to produce this instance's status.
 * <p>
 * The status output is returned as <b>anyData</b> of the <em>CmdAnswer</em>.
 *
 */
public class JMStatus extends Cmd {

  /**
   * Constructor: Create a new instance.
   *
   * @param host      Hostname of the master
   * @param cmdType   Type of the command
   * @param cmdName   Command name
   * @param ubtNr     Command ID (0 creates a new one)
   * @param initiator Name of initiator
   * @param user      UNIX or Windows user of the command.
   * @param args      Command arguments.
   * @param dispatcher  Reference to the dispatcher application.
   * @throws SQLException, may be thrown when creating the command ID.
   * @throws LockException, may be thrown when creating the command ID.
   */
  protected JMStatus(String host, int cmdType, String cmdName, int ubtNr, String initiator, String user, String[] args, CtrlDispAppl dispatcher) throws SQLException, LockException {
    super(host, cmdType, cmdName, ubtNr, initiator, user, args, dispatcher);
  }

  /**
   * Execute the <em>JMStatus</em> command.
   *
   * @return Status
   */
  @Override
  public CmdAnswer execute() {
    CmdAnswer answer = null;
    String status = null;
    boolean verbose=false;

    if (log.isDebugEnabled()) {
      log.debug("start:");
    }
    try {
      if (args != null) {
        // The loop stops at the first VERBOSE, matched ignoring case. Other arguments are ignored,
        // and null args means non-verbose.
        for (int i=0; !verbose && i<args.length; i++) {
          if (args[i].equalsIgnoreCase("VERBOSE")) {
            verbose = true;
          }
        }
      }
      status = dispatcher.getStatus(verbose);
      // A null status would throw here and is returned as an error answer.
      String[] lines = status.split("\n");

      if (log.isDebugEnabled()) {
        for (int i = 0; i < lines.length; i++) {
          log.debug("status line[" + i + "] = '" + lines[i] + "'");
        }
      }
      // The entry count stays 1 although anyData holds every line. The logbook gets only a line
      // count, for example "12 lines status output".
      answer = new CmdAnswer(0, cmdNo, 1, 65, lines, new String[]{lines.length + " lines status output"});
    }
    catch (Exception e) {
      // On failure, the exception text is both the answer data and the logbook data.
      String[] lines = e.toString().split("\n");
      answer = new CmdAnswer(1, cmdNo, 1, 65, lines, lines);
    }
    if (log.isDebugEnabled()) {
      log.debug("end: " + answer);
    }
    return answer;
  }
}
