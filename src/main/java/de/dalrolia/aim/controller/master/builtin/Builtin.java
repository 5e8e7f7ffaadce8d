package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.master.CtrlBuiltin;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for result builtins. A built in function call is
 * indentified by the name with the equal sign, e.g. ADD=. No
 * whitespaces are allowed between the name and the equal sign.
 * By calling the create function a new instance of the builtin
 * funtion call is created. Some of the allowed builtins:
 * <ul>
 * <li>SHUTDOWN,
 * <li>KILL_JOB,
 * <li>CTRL_JOB,
 * <li>SUSPEND_JOB,
 * <li>STOP_JOB,
 * <li>NEW_LOGBOOK,
 * <li>STATUS,
 * <li>LOCATION_EDIMAN,
 * <li>WORKFLOW_RESULT,
 * <li>JOB_CHANGE_SEQU
 * </ul>
 * @see Shutdown
 * @see KillJob
 * @see CtrlJob
 * @see SuspendJob
 * @see StopJob
 * @see NewLogbook
 * @see Status
 * @see Location
 * @see WorkflowResult
 * @see JobChangeSequ
 * @see JobStepChangeSequ
 */
public abstract class Builtin
{
   protected static Log log = LogFactory.getLog("master.builtin.Builtin");

   /** enumartion for types of built-in functions */
   private enum Builtins
   {
      SHUTDOWN, RECONFIG,
      RESTART_EDIMAN,
      STOP_EDIMAN,
      START_SLAVE,
      STOP_SLAVE,
      SUSPEND_JOB,
      ACTIVATE_JOB,
      JOB_CHANGE_SEQU,
      JS_CHANGE_SEQU,
      SET_JS_RDY_TO_RUN,
      SET_JS_TERMINATE,
      KILL_JOB,
      KILL_EVENT,
      DELETE_JOB,
      DELETE_EVENT,
      DELETE_OBJECT, DELETE_APPLIC,
      NEW_LOGBOOK,
      IF_EXIST,
      IF_ULOCK_MSGFILE,
      DBI_TO_ASCII,
      STATUS_EDIMAN,
      CTRL_JOB,
      IF_JS_RETRY_FULL,
      JOB_EXIT,
      HANDLE_DBI,
      LOCATION_EDIMAN,
      MALLOC_INFO,
      CALL_SYSTEM,
      PROCESS_INFO,
      CHECK_FHANDLER,
      CREATE_JOB,
      KILL_PROCESS,
      CHECK_FCALL, RM_FILE,
      TIME_TEST, STOP_JOB,
      WORKFLOW_RESULT,
      EDIMAN_TRACE,
      SET_EVTSTORMWALL,
      CLR_EVTSTORMWALL,
      JOB_CHANGE_PRIO,
      STATUS,
      UNKNOWN
   }

   /** maps a builtin name to its type, null if not known */
   private static Hashtable<String, Builtins> ident = new Hashtable<String, Builtins>();
   /**
    * Script names are the keys. Some differ from the constant, e.g. JS_READY_TO_RUN maps to
    * SET_JS_RDY_TO_RUN and RECONFIG_EDIMAN maps to RECONFIG.
    */
   static
   {
      ident.put("CTRL_JOB", Builtins.CTRL_JOB);
      ident.put("KILL_JOB", Builtins.KILL_JOB);
      ident.put("DELETE_JOB", Builtins.DELETE_JOB);
      ident.put("DELETE_APPLIC", Builtins.DELETE_APPLIC);
      ident.put("SUSPEND_JOB", Builtins.SUSPEND_JOB);
      ident.put("ACTIVATE_JOB", Builtins.ACTIVATE_JOB);
      ident.put("JS_READY_TO_RUN", Builtins.SET_JS_RDY_TO_RUN);
      ident.put("JS_TERMINATE", Builtins.SET_JS_TERMINATE);
      ident.put("JOB_EXIT", Builtins.JOB_EXIT);
      ident.put("STOP_JOB", Builtins.STOP_JOB);
      ident.put("NEW_LOGBOOK", Builtins.NEW_LOGBOOK);
      ident.put("STATUS", Builtins.STATUS);
      ident.put("SHUTDOWN", Builtins.SHUTDOWN);
      ident.put("RECONFIG_EDIMAN", Builtins.RECONFIG);
      ident.put("STOP_EDIMAN", Builtins.STOP_EDIMAN);
      ident.put("WORKFLOW_RESULT", Builtins.WORKFLOW_RESULT);
      ident.put("JOB_CHANGE_SEQU", Builtins.JOB_CHANGE_SEQU);
      ident.put("JS_CHANGE_SEQU", Builtins.JS_CHANGE_SEQU);
      ident.put("LOCATION_EDIMAN", Builtins.LOCATION_EDIMAN);
      ident.put("IF_JS_RETRY_FULL", Builtins.IF_JS_RETRY_FULL);
      ident.put("HANDLE_DBI", Builtins.HANDLE_DBI);
   }

   public static Builtin create(String cmd) throws UnknownBuiltinException
   {
      if (log.isDebugEnabled()) log.debug("new Builtin: " + cmd);
      
      // Positional attributes. The value of the first one is taken as the builtin name.
      Attributes<String> attr = new Attributes<String>(cmd, Attributes.Type.POS);
      return create(attr);
   }
   
   /**
    * Factory method for built-in functions. The first attribute names
    * the builtin and is removed before the builtin is created.
    */
   public static Builtin create(Attributes<String> attr) throws UnknownBuiltinException
   {
      // The name is the value of the first attribute, not its attribute name. CtrlJob relies on
      // this when it inserts a BUILT_IN attribute.
      String name = attr.elementAt(0).get();
      if (log.isDebugEnabled()) log.debug("create start: " + name + ", attr: " + attr);

      Builtins builtin = null;
      Builtin b = null;
      // Hashtable.get(null) throws NullPointerException, hence the null check before the lookup.
      if (name != null) builtin = ident.get(name);
      if (builtin == null) throw new UnknownBuiltinException(name);
      // The naming attribute is removed first, so each builtin's constructor finds its own
      // argument at index 0.
      if (attr.remove(0) == null) throw new UnknownBuiltinException("cannot remove arg");

      if (log.isDebugEnabled()) log.debug(" create Builtin command: " + builtin);

      switch (builtin)
      {
      // Both names create the same Shutdown builtin. The script name is kept through setName.
      case STOP_EDIMAN:
      case SHUTDOWN:
         {
            b = new Shutdown();
            break;
         }
      case RECONFIG:
         b = new Reconfig();
         break;
      case KILL_JOB:
         // The flag distinguishes KILL_JOB (true) from DELETE_JOB (false) within the same class.
         b = new KillJob(attr, true);
         break;
      case DELETE_JOB:
         b = new KillJob(attr, false);
         break;
      case DELETE_APPLIC:
         b = new DeleteApplic(attr);
         break;
      case CTRL_JOB:
         b = new CtrlJob(attr);
         break;
      case SUSPEND_JOB:
         b = new SuspendJob(attr);
         break;
      case ACTIVATE_JOB:
         b = new ActivateJob(attr);
         break;
      case SET_JS_RDY_TO_RUN:
         b = new RunJs(attr);
         break;
      case SET_JS_TERMINATE:
         b = new TermJs(attr);
         break;
      case JOB_EXIT:
         b = new JobExit(attr);
         break;
      case STOP_JOB:
         b = new StopJob(attr);
         break;
      case NEW_LOGBOOK:
         b = new NewLogbook();
         break;
      case STATUS:
         b = new Status();
         break;
      case LOCATION_EDIMAN:
         b = new Location(attr);
         break;
      case WORKFLOW_RESULT:
         b = new WorkflowResult(attr);
         break;
      case JOB_CHANGE_SEQU:
         b = new JobChangeSequ(attr);
         break;
      case JS_CHANGE_SEQU:
         b = new JobStepChangeSequ(attr);
         break;
      case IF_JS_RETRY_FULL:
         b = new IfJsRetryFull(attr);
         break;
      case HANDLE_DBI:
         b = new HandleDbi(attr);
         break;
      // Reached only for a name mapped in ident without a case here, so new ident entries need a
      // case too.
      default:
       
           {
               log.error("Unknown builtin: " + name);
               throw new UnknownBuiltinException(name + " not implemented");
           }
      } // switch (builtin)

      // Stores the name as written in the script, so STOP_EDIMAN and SHUTDOWN stay
      // distinguishable.
      b.setName(name);

      if (log.isDebugEnabled())
      {
         // Attributes a builtin did not consume stay in attr for the caller, e.g. the CtrlJob
         // parsing loop.
         if (attr.size() != 0) log.debug("rest: " + attr.get(0));
         if (log.isDebugEnabled()) log.debug("end: " + b);
      }
      return b;
   }

   /** name of this built-in */
   private String name = null;

   public Builtin()
   {
   }

   public String getName()
   {
      return name;
   }

   protected void setName(String name)
   {
      this.name = name;
   }

   /**
    * @return Human readible presentation name.
    */
   public String toString()
   {
      return "Builtin: " + getName();
   }

   /**
    * Return true is this cmd is hidden, default is false
    */
   public boolean isHidden()
   {
      return false;
   }

   // several builtins with a fixed attributes return it here
   abstract public String getRealFc();
   /**
    * Returns the result of the action. Builtins that hold other builtins, such as CtrlJob, pass it
    * on.
    */
   abstract public boolean exec(CtrlBuiltin handler) throws Exception;
}
