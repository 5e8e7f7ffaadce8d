package de.dalrolia.aim.controller.master.command;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.aim.controller.master.Globals;
import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.lib.util.StringOp;
import de.dalrolia.lockDaemon.LockException;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class <em>Cmd</em> is the abstract base class implementation of all commands of edidaimaster.
 * <p>
 * Every concrete command has to extend the abstract class <em>Cmd</em> and implement its own <b>execute</b>
 * method.
 * <p>
 * The <b>execute</b> interface is simple: The concrete command instance uses the
 * passed arguments and returns the result as a <em>CmdAnswer</em>, which also carries the
 * lines of logbook data (optional). These are written to the master's logbook by
 * <b>executeAndLog</b>.
 *
 */
public abstract class Cmd {

  /**
   * Master logger.
   */
  protected static Log log = LogFactory.getLog("de.dalrolia.aim.controller.master.command");

  /**
   * Type of command.
   */
  protected int cmdType;

  /**
   * Command name.
   */
  protected String cmdName;

  /**
   * Hostname of the master.
   */
  protected String hostname;

  /**
   * Command ID.
   */
  protected int cmdNo;

  /**
   * <em>true</em>, if the command ID has been created.
   */
  protected boolean newCmdNo = false;

  /**
   * Name of initiator of the command
   * (slave name, local name, UBT name or special ID).
   */
  protected String initiator;

  /**
   * User, who created the command.
   */
  protected String user;

  /**
   * Command specific arguments.
   */
  protected String[] args;

  /**
   * Reference to the dispatcher application.
   */
  protected CtrlDispAppl dispatcher;

  /**
   * Logbook.
   */
  protected ILogbook logbook;

  /**
   * Hashtable for id to name lookup.
   */
  protected static Hashtable<Integer, String> idToName = new Hashtable<>();

  /**
   * Hashtable for name to id lookup.
   */
  protected static Hashtable<String, Integer> nameToId = new Hashtable<>();

  /**
   * Initialize the hashtables for name/id to id/name translation.
   * @see #idToName
   * @see #nameToId
   */
  static {
    // This table is the only registry of command codes. create() validates against it, the short
    // constructor takes names from it, and DoCmp resolves sub-command names through nameToId. A
    // new command needs an entry here and a case in create().
    idToName.put(65, "JMSTATUS");
    idToName.put(3, "RECONFIG");
    idToName.put(5, "STOP");
    idToName.put(55, "CHECK_FCALL");
    idToName.put(54, "KILL_PROCESS");
    idToName.put(56, "RM_FILE");
    idToName.put(61, "EDIMAN_TRACE");
    idToName.put(49, "MATCH");
    idToName.put(51, "MATCH_SUSPEND");
    idToName.put(50, "MATCH_KILL");
    idToName.put(52, "MATCH_RUN_JS");
    idToName.put(63, "CLR_EvtStormWall");
    idToName.put(59, "MATCH_CHPRIO");
    idToName.put(62, "SET_EvtStormWall");
    idToName.put(66, "DO_CMP");

    // The reverse map assumes unique names. With a duplicate, whichever code the Hashtable
    // enumerates last would win.
    Enumeration<Integer> i = idToName.keys();
    Integer nextIDint;
    while (i.hasMoreElements()) {
      nextIDint = i.nextElement();
      nameToId.put(idToName.get(nextIDint), nextIDint);
    }
  }

  /**
   * Constructor: Create a new instance.
   *
   * @param cmdType   Type of the command
   * @param cmdNo     Command ID
   * @param args      Command arguments.
   * @param dispatcher  Reference to the dispatcher application.
   * @throws SQLException, may be thrown when creating the command ID.
   * @throws LockException, may be thrown when creating the command ID.
   */
  protected Cmd(int cmdType, int cmdNo, String[] args, CtrlDispAppl dispatcher) throws SQLException, LockException {
    // Used for locally created commands: host, initiator and user come from Globals. An
    // unregistered cmdType gives a null command name.
    this(Globals.getLocalHostname(), cmdType, idToName.get(cmdType), cmdNo, Globals.getTxtEdiman(), Globals.getMasterUser(), args, dispatcher);
  }

  /**
   * Constructor: Create a new instance.
   *
   * @param hostname    Hostname of master
   * @param cmdType     Type of the command
   * @param cmdName     Command name
   * @param cmdNo       Command ID (0 creates a new one)
   * @param initiator   Name of initiator (slave or internal)
   * @param user        UNIX or Windows user.
   * @param args        Command arguments.
   * @param dispatcher    Reference to the dispatcher application.
   * @throws SQLException, may be thrown when creating the command ID.
   * @throws LockException, may be thrown when creating the command ID.
   */
  protected Cmd(String hostname, int cmdType, String cmdName, int cmdNo, String initiator, String user, String[] args, CtrlDispAppl dispatcher) throws SQLException, LockException {
    this.hostname    = hostname;
    this.cmdType     = cmdType;
    this.cmdName     = cmdName;
    this.initiator   = initiator;
    this.user        = user;
    this.args        = args;
    this.dispatcher  = dispatcher;
    logbook          = Logbook.getLogbook();

    log.debug("Command.<init> start:");

    // Command ID 0 means a new ID is taken from the dispatcher. That call is where SQLException
    // and LockException arise. The result is cast to int, so values above Integer.MAX_VALUE wrap.
    if (cmdNo == 0) {
      this.cmdNo = (int) dispatcher.getNextCmdId();
      newCmdNo = true;
      if (log.isDebugEnabled()) {
        log.debug("Command.<init>: created command ID: " + this.cmdNo);
      }
    }
    else {
      this.cmdNo = cmdNo;
      if (log.isDebugEnabled()) {
        log.debug("Command.<init>: given command ID: " + this.cmdNo);
      }
    }
    // Every constructed command is logged here, before execute runs. A command built but never
    // executed still appears in the logbook. All fields must be set before this call.
    logbook.command(this.initiator, this.cmdNo, this.user, this.hostname, this.cmdName, this.args);
  }

  /**
   * Create a concrete command instance and initialize it with the given parameters.
   *
   * @param host      Hostname of the master
   * @param cmdType   Type of the command
   * @param cmdName   Command name
   * @param cmdNo     Command ID
   * @param initiator Name of initiator
   * @param user      UNIX or Windows user of the command.
   * @param args      Command arguments.
   * @param dispatcher  Reference to the dispatcher application.
   * @throws SQLException, may be thrown when creating the command ID.
   * @throws LockException, may be thrown when creating the command ID.
   */
  public static Cmd create(String host, int cmdType, String cmdName, int cmdNo, String initiator,
                           String user, String[] args, CtrlDispAppl dispatcher) throws SQLException, LockException {
    // Code and name must both be registered and must agree exactly, case included, before any
    // class is chosen.
    String cmdNameOK = idToName.get(cmdType);
    Cmd newCmd = null;

    if (log.isDebugEnabled()) {
      log.debug("Cmd.create start : " + cmdNo + ", cmdType:" + cmdType + ", cmdName: " + cmdName);
      if (args != null && log.isTraceEnabled()) {
        for (int i = 0; i < args.length; i++) {
          log.trace("Cmd.create: args[" + i + "] = '" + args[i] + "'");
        }
      }
    }
    if (cmdNameOK == null) {
      throw new IllegalArgumentException("Unknown command code: " + cmdType);
    }
    if (!cmdNameOK.equals(cmdName)) {
      throw new IllegalArgumentException("Command name '" + cmdName + " does not match '" + cmdNameOK + "'.");
    }
    switch (cmdType) {
    case 65:
      newCmd = new JMStatus(host, cmdType, cmdName, cmdNo, initiator, user, args, dispatcher);
      break;
    case 3:
      newCmd = new Reconfig(host, cmdType, cmdName, cmdNo, initiator, user, args, dispatcher);
      break;
    case 5:
      newCmd = new Shutdown(host, cmdType, cmdName, cmdNo, initiator, user, args, dispatcher);
      break;
    case 55:
      newCmd = new CheckFCall(host, cmdType, cmdName, cmdNo, initiator, user, args, dispatcher);
      break;
    case 49:
      newCmd = new Match(host, cmdType, cmdName, cmdNo, initiator, user, args, dispatcher);
      break;
    case 50:
      newCmd = new MatchKill(host, cmdType, cmdName, cmdNo, initiator, user, args, dispatcher);
      break;
    case 59:
      newCmd = new MatchChPrio(host, cmdType, cmdName, cmdNo, initiator, user, args, dispatcher);
      break;
    case 52:
      newCmd = new MatchRunJS(host, cmdType, cmdName, cmdNo, initiator, user, args, dispatcher);
      break;
    case 51:
      newCmd = new MatchSuspend(host, cmdType, cmdName, cmdNo, initiator, user, args, dispatcher);
      break;
    case 61:
      // EDIMAN_TRACE passes the table check but is rejected here, and the rejection is also
      // written to the logbook.
      String msg = "Command not yet implemented: " + cmdType + " / " + cmdName;
      Logbook.getLogbook().error(msg);
      throw new IllegalArgumentException(msg);
    case 62:
      // The storm-wall commands get the table name, the others the caller's name. After the check
      // above, both are equal.
      newCmd = new SetEvtStormWall(host, cmdType, cmdNameOK, cmdNo, initiator, user, args, dispatcher);
      break;
    case 63:
      newCmd = new ClearEvtStormWall(host, cmdType, cmdNameOK, cmdNo, initiator, user, args, dispatcher);
      break;
    case 66:
      newCmd = new DoCmp(host, cmdType, cmdName, cmdNo, initiator, user, args, dispatcher);
      break;
    default:
      // Registered codes without a case, such as 54 and 56, end up here too, not only unregistered
      // ones.
      msg = "Unknown command: " + cmdType + " / " + cmdName;
      Logbook.getLogbook().error(msg);
      throw new IllegalArgumentException(msg);
    }
    if (log.isDebugEnabled()) {
      log.debug("Cmd created: " + newCmd);
    }
    return newCmd;
  }

  /**
   * Set the command type.
   *
   * @param cmdType   Command type.
   */
  public void setCmdType(int cmdType) {
    this.cmdType = cmdType;
  }

  /**
   * Set the command name.
   *
   * @param cmdName   Command name.
   */
  public void setCmdName(String cmdName) {
    this.cmdName = cmdName;
  }

  /**
   * Set the command ID
   *
   * @param cmdNo   Command ID.
   */
  public void setCmdNo(int cmdNo) {
    this.cmdNo = cmdNo;
  }

  /**
   * Set the user name.
   *
   * @param user    Name of user, who created the command.
   */
  public void setUser(String user) {
    this.user = user;
  }

  /**
   * Set the arguments of the command.
   *
   * @param args    Command arguments.
   */
  public void setArgs(String[] args) {
    this.args = args;
  }

  /**
   * Get the command type.
   *
   * @return Command type
   */
  public int getCmdType() {
    return cmdType;
  }

  /**
   * Get the command name.
   *
   * @return Command name
   */
  public String getCmdName() {
    return cmdName;
  }

  /**
   * Get the command ID.
   *
   * @return Command ID.
   */
  public int getCmdNo() {
    return cmdNo;
  }

  /**
   * Get the initiator of the command.
   *
   * @return Initiator.
   */
  public String getInitiator() {
    return initiator;
  }

  /**
   * Get the user, who created the command.
   *
   * @return User name.
   */
  public String getUser() {
    return user;
  }

  /**
   * Get command arguments.
   *
   * @return Arguments.
   */
  public String[] getArgs() {
    return args;
  }

  /**
   * Tells whether the caller has to wait until the command has been
   * distributed. The default implementation returns <em>true</em>;
   * a concrete command that does not need to wait overrides this
   * method and returns <em>false</em>.
   *
   * @return Return <em>true</em>, if the command should wait
   * until it has been distributed to all receiver(s).
   */
  public boolean waitForEnd() {
    return true;
  }

  /**
   * Execute the command and log incoming <b>execute</b> arguments
   * and the <b>execute</b> function output to the logbook.
   *
   * @return Answer containing return code, the output data and text to log.
   * @see #execute()
   */
  public CmdAnswer executeAndLog() {
    // execute() must not return null, because its answer is dereferenced here. The logbook entry
    // uses the answer's command ID, not this.cmdNo.
    CmdAnswer cAnswer = execute();
    logbook.commandEnd(initiator, cAnswer.getCmdNo(), user, hostname, cmdName, cAnswer.getLogData());
    return cAnswer;
  }

  /**
   * Each concrete class must define its own <b>execute</b> function.
   *
   * @return Answer containing return code, the output data and text to log.
   */
  public abstract CmdAnswer execute();

  /**
   * Get the name of the command class.
   *
   * @return Name of the command.
   */
  public String getName() {
    // For example "de.dalrolia.aim.controller.master.command.CheckFCall" gives "CheckFCall".
    String cn = getClass().getName();
    int idx = cn.lastIndexOf('.');
    if (idx != -1) {
      cn = cn.substring(idx + 1);
    }
    return cn;
  }

  /**
   * Create a string representation of the object.
   *
   * @return String representation.
   */
  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();

    buf.append("Cmd: cmdType: ");
    buf.append(cmdType);
    buf.append(", cmdName: ");
    buf.append(cmdName);
    buf.append(", hostname: ");
    buf.append(hostname);
    buf.append(", cmdNo: ");
    buf.append(cmdNo);
    buf.append(", initiator: ");
    buf.append(initiator);
    buf.append(", user: ");
    buf.append(user);
    buf.append(", args: [");
    buf.append(StringOp.arrayToString(args));
    buf.append("], dispatcher: ");
    buf.append(dispatcher);
    return buf.toString();
  }

  /**
   * Get the command name for a given command ID.
   *
   * @param id   Command ID.
   * @return The corresponding command name or <em>null</em>, if the command ID is unknown.
   */
  public static String getName(int id) {
    // An unknown ID returns null.
    return idToName.get(id);
  }

  /**
   * Get the command ID for a given command name.
   *
   * @param name Command name.
   * @return The corresponding command ID; the name must be known.
   */
  public static int getId(String name) {
    // For an unknown name, get returns null, and auto-unboxing then throws NullPointerException.
    return nameToId.get(name);
  }
}
