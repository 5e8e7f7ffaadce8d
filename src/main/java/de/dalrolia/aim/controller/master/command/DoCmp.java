package de.dalrolia.aim.controller.master.command;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.aim.controller.master.Globals;
import de.dalrolia.aim.controller.master.SlaveHandler;
import de.dalrolia.aim.controller.master.slave.LogprotSlaveHandler;
import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;

/**
 * Class <em>DoCmp</em> translates and sends a Command to an connected slave.
 *
 */
public class DoCmp extends Cmd {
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
  protected DoCmp(String host, int cmdType, String cmdName, int ubtNr, String initiator, String user, String[] args, CtrlDispAppl dispatcher) throws SQLException, LockException {
    super(host, cmdType, cmdName, ubtNr, initiator, user, args, dispatcher);
  }

  /**
   * Execute the command: args[0] is the slave name, args[1] the command name,
   * the remaining arguments are passed on to the slave.
   *
   * @return Answer
   */
  @Override
  public CmdAnswer execute() {
    CmdAnswer answer = null;
    CmdAnswer slaveAnswer = null;
    String subCmdName;
    Integer subCmdCode;
    String[] subArgs;

    String[] lines = new String[0];

    if (log.isDebugEnabled()) {
      log.debug("start:");
    }
    try {
      // A slave name and a command name are required. A null args array also ends up as an error
      // answer, via the catch below.
      if (args.length < 2) {
        throw new Exception("To few arguments: " + args.length);
      }
      SlaveHandler slaveHandler;
      slaveHandler = dispatcher.getSlaveHandler(args[0]);
      if (slaveHandler == null) {
        throw new Exception("Invalid slave name defined: '" + args[0] + "'.");
      }
      subCmdName = args[1];
      // The sub-command name is resolved through Cmd's table with exact case. Any registered name
      // is accepted.
      subCmdCode = nameToId.get(subCmdName);
      if (subCmdCode == null) {
        throw new Exception("Invalid command name defined: '" + args[1] + "'.");
      }
      // The arguments after the first two go to the slave. With exactly two arguments, the slave
      // gets an empty array.
      subArgs = new String[args.length - 2];
      System.arraycopy(args, 2, subArgs, 0, args.length - 2);

      // Every handler is cast to LogprotSlaveHandler; any other type throws and is returned as an
      // error answer. Command ID 0 is passed, and the initiator and user come from Globals rather
      // than from this command.
      slaveAnswer = ((LogprotSlaveHandler) slaveHandler).sendCmp(subCmdCode, subCmdName, 0, Globals.getTxtEdiman(), Globals.getMasterUser(), subArgs);
      // The slave's answer is passed through; only the command ID and the data type 66 are
      // replaced.
      answer = new CmdAnswer(slaveAnswer.getAnswer(), cmdNo, slaveAnswer.getNoOfEntries(), 66, slaveAnswer.getAnyData(), slaveAnswer.getLogData());
    }
    catch (Exception e) {
      log.error("DoCmp failed: ", e);
      lines = e.toString().split("\n");
      // The error text goes into both the answer data and the logbook data.
      answer = new CmdAnswer(1, cmdNo, 1, 66, lines, lines);
    }

    if (log.isDebugEnabled()) {
      log.debug("end: " + answer);
    }
    return answer;
  }
}
