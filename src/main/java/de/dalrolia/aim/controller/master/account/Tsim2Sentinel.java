/*
 * Reports the lifecycle of controller jobs to a tracking hub as Workflow-category events: a job
 * start, a job step becoming ready, and the start and end of a function call. The constructor
 * builds one client and stores it in a static field, so every instance shares it along with the
 * tracked-object names. The class name read from a parameter file chooses that client, and
 * initialized() tells whether it exists. Each send method returns true at once when there is no
 * client. Otherwise it fills an event from the job, step, function call and the job's triggering
 * event, adds the job's TRK variables and sends it. Events of one job share a cycle id, and their
 * UserObjectId/UserParentId values chain the job start to step 1, step 1 to step 2, and so on.
 */
package de.dalrolia.aim.controller.master.account;

import de.dalrolia.aim.controller.master.CtrlEvent;
import de.dalrolia.aim.controller.master.CtrlFunctionCall;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.CtrlJobStep;
import de.dalrolia.aim.controller.master.cfg.CfgFctnEntry;
import de.dalrolia.aim.controller.master.cfg.CfgFctnRcReaction;
import de.dalrolia.aim.controller.master.cfg.TextTrkApiPar;
import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.common.sentinelrouter.api.ISentinelClient;
import de.dalrolia.common.sentinelrouter.api.ITrkMessageUAEvent;
import de.dalrolia.common.sentinelrouter.api.ITrkMessageUALink;
import de.dalrolia.common.sentinelrouter.utils.JndiSentinelClient;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Send TSIM events to sentinel data hub.
 *        
 * This class sends messages via SentinelClient to the Data Hub:
 * 
 *  - sendJobStartMsg, sendJobStepStartMsg, sendFcStartMsg and sendFcEndMsg
 *    create messages for sentinel and send them via sentinelClient.
 *  
 */
public class Tsim2Sentinel
{
  /**
   * Logger with a fixed category name, shared by all instances.
   */
  private static Log log = LogFactory
      .getLog("master.account.Tsim2Sentinel");
  
  /**
   * Longest command line sent as Current_FCall; a longer one is cut to 253 characters plus "...",
   * so a 300-character call is sent as exactly 256 characters.
   */
  private static final int CMD_LINE_LEN = 256;
  /**
   * Timestamp format for JS_START_TIME and JS_END_TIME; SimpleDateFormat is not thread-safe, so it
   * is only used through formatDate, which locks it.
   */
  private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ss");
  /**
   * Twelve-digit timestamp used inside cycle ids; shared and locked the same way.
   */
  private static SimpleDateFormat DATE_FORMAT_SHORT = new SimpleDateFormat(
      "yyMMddHHmmss");
  /**
   * Job parameters naming an external tracked object and its cycle id; when both resolve to real
   * values, sendJobStartMsg links that object to the workflow.
   */
  private static final String EXT_TRKOBJ_VAR = "$(EXT_TO)";
  private static final String EXT_CYCLEID_VAR = "$(EXT_CYCLE_ID)";
  /**
   * Value that parameter substitution yields for an unset parameter, so it is treated like an
   * empty value.
   */
  private static final String QUOTED_EMPTY = "\"\"";
  /**
   * Category names for tracking events; the constructor uses the same strings as literals when it
   * asks a JNDI client for tracked-object names.
   */
  public static final String TRACE_CATEGORY_WORKFLOW = "Workflow";
  public static final String TRACE_CATEGORY_EDIOBJECT = "Ediobject";

  /**
   * Single client shared by every instance; null means tracking is off and the send methods send
   * nothing. Only the constructor sets it, under the class lock, and close() or a failed
   * initialization clears it.
   */
  private static ISentinelClient sentinelClient = null; 
  /**
   * Tracked-object names for workflows and business objects, taken from the parameter file or from
   * the JNDI client during initialization; an empty workflow name leaves tracking off.
   */
  private static String wfToName = null;
  private static String boToName = null;
  /**
   * Product name from the parameter file, handed to the JNDI client.
   */
  private static String productName = null;

  /**
   * Per-instance logbook that receives initialization and send errors next to the commons log.
   */
  private ILogbook       logbook = null;
  /**
   * When non-zero, the send methods rethrow Throwables that are not Exceptions after logging them.
   * Only the instance that performs initialization reads it from the parameter file; any other
   * instance keeps 0.
   */
  private int trkThrowEx = 0;
  
  /**
   * Initialize the tsim2Sentinel
   * @param logbook, used for logging
   * @param trkApiParName, name of the parameter file to be used
   */
  public Tsim2Sentinel(ILogbook logbook, String trkApiParName)
  {
    TextTrkApiPar trkApiPar = null;
    Exception ex;
    
    if ( log.isDebugEnabled() )
    {
      log.debug("Tsim2Sentinel.init start: trkApiParName: " + trkApiParName);
    }

    this.logbook = logbook;
    // An absent or empty parameter file name skips initialization; the instance then just uses
    // whatever shared client already exists.
    if (trkApiParName != null &&  trkApiParName.length() > 0)
    {
      
      // Here SDS client has to be instantiated.
      synchronized (Tsim2Sentinel.class)
      {
        // The class lock lets only one constructor build the client; a later constructor with a
        // parameter file keeps the existing client and only logs an error.
        if ( sentinelClient != null )
        {
          log.error("Tsim2Sentinel already initialized.");
        }
        else
        {
          try
          {
            try
            {
              // Any failure while reading the parameter file is wrapped into one message naming
              // the file and lands in the outer catch, which leaves tracking off.
              trkApiPar = new TextTrkApiPar(trkApiParName);
              productName = trkApiPar.getTrkProductName();
              trkThrowEx = trkApiPar.getTrkThrowEx();
              
            }
            catch (Exception e)
            {
              trkApiPar = null;
              ex = new Exception("Cannot open Sentinel parameters file '" + trkApiParName + "', Reason: " + e);
              throw ex;
            }
            // The configured client class name picks one of two clients; any other name is an
            // initialization error.
            String javaClient = trkApiPar.getJavaSentinelClient();
            if ( "de.dalrolia.aim.controller.master.account.TsimSentinelClient".equals(javaClient))
            {
              // For the file-based client, both tracked-object names come from the parameter file,
              // and the client is created only when the workflow name is non-empty; otherwise
              // tracking stays off without any error being logged.
              trkApiPar.checkContent();
              
              wfToName = trkApiPar.getWfTrackedObj();
              boToName = trkApiPar.getEoTrackedObj();
              if (wfToName != null && wfToName.length() > 0)
              {
                sentinelClient = new TsimSentinelClient(trkApiPar);
              }
            }
            else if ( "de.dalrolia.common.sentinelrouter.utils.JndiSentinelClient".equals(javaClient))
            {
              // For the JNDI client, the names are asked of the client itself by creating a probe
              // event of each category; an empty workflow name discards the client again.
              sentinelClient = new JndiSentinelClient(productName);
              wfToName = sentinelClient.getTrackedObject(sentinelClient.createNewTrkMessageEvent("Workflow"));
              boToName = sentinelClient.getTrackedObject(sentinelClient.createNewTrkMessageEvent("Ediobject"));
              
              if (wfToName == null || wfToName.length() == 0)
              {
                sentinelClient = null;
              }
            }
            else
            {
              ex = new Exception("Cannot instantiate sentinel client: " + trkApiPar.getJavaSentinelClient());
              throw ex;
            }
          }
          // NOTE: Throwable is needed for catching errors as well
          catch (Throwable e)
          {
            // Any failure, Errors included, leaves tracking off; the logbook gets the message, and
            // the commons log gets it together with the exception's cause.
            sentinelClient = null;
            logbook.error("Tsim2Sentinel initialization error: " + e.toString());
            log.error(e.toString(),e.getCause());
          }
        }
      }
    }

    if ( log.isDebugEnabled() )
    {
      // Reports whether a shared client exists after this constructor, whether it was built now or
      // earlier.
      log.debug("Tsim2Sentinel.init end: active:" + initialized());
    }
  }

  /**
   * Create a unique Id for workflow
   * @param job
   * @return
   */
  public static String getWfCycleId(CtrlJob job)
  {
    // The cycle id is "TSIM_WF", then the creation time as twelve digits yyMMddHHmmss, then the
    // job id zero-padded to twelve digits. A job with id 42 ends in 000000000042, giving 31
    // characters in all. Because it depends only on creation date and id, each event of a job gets
    // the same id.
    Date jobCreateDate = new Date(job.getCreationDate());
    
    return (String.format("TSIM_WF%s%012d", formatDate(DATE_FORMAT_SHORT, jobCreateDate), job.getId()));
  }

  /**
   * Create a unique Id for Bo object
   * @param job
   * @return
   */
  public static String getBoCycleId(CtrlJob job)
  {
    // Same layout with the TSIM_BO prefix, so the workflow and business-object ids of one job
    // differ only in that prefix.
    Date jobCreateDate = new Date(job.getCreationDate());
    
    return (String.format("TSIM_BO%s%012d", formatDate(DATE_FORMAT_SHORT, jobCreateDate), job.getId()));
  }

  private static String formatDate(SimpleDateFormat format, Date date)
  {
    // Locking the shared formatter keeps concurrent callers from corrupting its internal calendar.
    synchronized (format)
    {
      return format.format(date);
    }
  }
  
  /**
   * Return the name of Workflow Tracked object
   * @return
   */
  public static String getWfToName()
  {
    // Null until an initialization has set it; close() does not clear it.
    return wfToName;
  }

  /**
   * Return the name of Bo object Tracked object
   * @return
   */
  public static String getBoToName()
  {
    return boToName;
  }
  
  /**
   * Copies each job variable whose name starts with TRK in any case, so trkOrder counts as well as
   * TRK_ID, onto the event under its own name; all other variables are skipped.
   */
  private void setTrkParams(ITrkMessageUAEvent jobEvent, CtrlJob job) throws SQLException
  {
    Enumeration<String> paramName;
    String name;
    String value;
    
    if ( log.isDebugEnabled() )
    {
      log.debug("setTrkparams: start: jobId: " + job.getId());
    }
    
    if ( jobEvent != null && job != null )
    {
      paramName = job.getVarKeys();
      while (paramName.hasMoreElements() )
      {
        name = paramName.nextElement();
        if ( log.isTraceEnabled() )
        {
          log.trace("setTrkparams: found param: '" + name + "'");
        }
        if (name.toUpperCase().startsWith("TRK"))
        {
          // The value is read when the event is built, so each event carries the variable's value
          // at send time.
          value = job.getVar(name).get();
          if ( log.isDebugEnabled() )
          {
            log.debug("setTrkparams: add param: '" + name + "' = '" + value  + "'");
          }
          // null values are sent as empty strings
          if ( value == null )
          {
            jobEvent.setAttribute(name, "");
          }
          else
          {
            jobEvent.setAttribute(name, value );
          }
        }
      }
    }
    if ( log.isDebugEnabled() )
    {
      log.debug("setTrkparams: end: jobId: " + job.getId());
    }

  }
  
  /**
   * Builds the State attribute: suspension wins over any status; otherwise status 2 gives ERROR, 3
   * RETRY, 4 OK, 6 STOPPED, 1 and 5 ACTIVE, and any other value gives unknown.
   */
  private String getStateString(CtrlJob job)
  {
    String result;
    
    if ( job.isSuspended() )
    {
      result = "SUSPENDED";
    }
    else
    {
      switch ( job.getStatus() )
      {
      case 2:
        result = "ERROR";
        break;
      case 4:
        result = "OK";
        break;
        
      case 3:
        result = "RETRY";
        break;
        
      case 6:
        result = "STOPPED";
        break;
        
      case 1:
      case 5:
        result = "ACTIVE";
        break;
        
      default:
        result = "unknown";
        break;
      }
  
    }

    return(result);
  }
  
  /**
   * Send Message to Sentinel to Signal, that a new workflow has started
   * 
   * @param job - the Tsim job
   * @return - true = OK (if false, error has occured)
   */
  public boolean sendJobStartMsg(CtrlJob job)
  {
    ITrkMessageUAEvent   jobEvent = null;
    ITrkMessageUALink    jobLink  = null;
    String               cycleId  = null;
    String               extTo    = null;
    String               extCycleId = null;
    int                  rc       = -1;
    CtrlEvent            event = null;
    boolean              result = true;
    
    if ( log.isDebugEnabled() )
    {
      log.debug("sendJobStartMsg start: job: " + job.getId());
    }

    // Without a shared client nothing is sent and the result is still true.
    if ( initialized() == false )
    {
      if (log.isDebugEnabled())
      {
        log.debug("sendJobStartMsg end: no message sent");
      }
      return(result);
    }

    try
    {
      // The job's triggering event supplies SENDER, RECEIVER and OBJ_CLASS; if it is another kind
      // of event, the cast throws and the method returns false.
      event = (CtrlEvent)job.getEvt();

      jobEvent = sentinelClient.createNewTrkMessageEvent(TRACE_CATEGORY_WORKFLOW);
      cycleId = getWfCycleId(job);
      jobEvent.setAttribute("CycleId", cycleId);
      // The start event roots the job's chain: its UserObjectId is the cycle id plus "_", which
      // step 1 later names as its parent, and its Sequence_no is 0.
      jobEvent.setAttribute("State", "INITIATED");
      jobEvent.setAttribute("UserObjectId", cycleId + "_");
      jobEvent.setAttribute("Job_id", String.valueOf(job.getId()));
      jobEvent.setAttribute("Sequence_no", "0");
      jobEvent.setAttribute("Function_class_name", "Workflow " + job.getId());
      jobEvent.setAttribute("Jobstep_status", "Initiate");
      jobEvent.setAttribute("Job_name", job.getName());

      jobEvent.setAttribute("SENDER", event.getAttr("SENDER"));
      jobEvent.setAttribute("RECEIVER", event.getAttr("RECEIVER"));
      jobEvent.setAttribute("OBJCLASS", event.getAttr("OBJ_CLASS"));
      
      setTrkParams(jobEvent, job);

      if ( log.isDebugEnabled() )
      {
        log.debug("jobEvent: " + jobEvent);
      }
      // The return code does not change the result; it is only logged, and the link below is sent
      // only when it is 0.
      rc = sentinelClient.sendMessage(jobEvent);
      if ( log.isDebugEnabled() )
      {
        log.debug("trkapiua.sendMessage(jobEvent) RC: " + rc);
      }

      // Optionally send an event which links the Workflow CycleId
      // with an external object referenced by $(EXT_TO) and $(EXT_CYCLE_ID)
      extTo = job.evalPar(EXT_TRKOBJ_VAR,false,false);
      extCycleId = job.evalPar(EXT_CYCLEID_VAR,false,false);
      if (log.isDebugEnabled())
      {
        log.debug("$(EXT_TO): '"+ extTo +"', "+"$(EXT_CYCLE_ID)"+": '"+extCycleId+"'");
      }
      // NOTE: In case the parameters are not set, the substitution
      // delivers a quoted empty string 
      if ( rc == 0 &&  
           extTo != null && extTo.length() > 0 && extTo.equals(QUOTED_EMPTY) == false &&
           extCycleId != null && extCycleId.length() > 0 && extCycleId.equals(QUOTED_EMPTY) == false )
      {
        if (log.isDebugEnabled())
        {
          log.debug("Create and send link message for: " + wfToName + "/" + cycleId + " -> " + extTo + "/" + extCycleId);
        }
        // The link pairs the external tracked object and its cycle id with the workflow
        // tracked-object name and this job's cycle id; its return code is only logged.
        jobLink = sentinelClient.createNewTrkMessageLink(extTo,extCycleId,
                                          getWfToName(),cycleId);
        rc = sentinelClient.sendMessage(jobLink);
        if (log.isDebugEnabled())
        {
          log.debug("trkapiua.sendMessage(jobLink) RC: " + rc);
        }
      }
    }
    catch (Exception e)
    {
      // Exceptions are logged and turn the result to false; they never leave the method.
      logbook.error("Tsim2Sentinel.sendJobStartMsg error: " + e.toString());
      log.error("sendJobStartMsg failed:", e);
      result = false;
    }
    catch (Throwable e)
    {
      // Errors are also reported as false, and they are rethrown only when trkThrowEx is non-zero.
      logbook.error("Tsim2Sentinel.sendJobStartMsg error: " + e.toString());
      log.error("FATAL: sendJobStartMsg failed:", e);
      result = false;
      if ( trkThrowEx != 0 )
      {
        throw(e);
      }
    }

    if (log.isDebugEnabled())
    {
      log.debug("sendJobStartMsg end:");
    }
    
    return(result);
  }
 
  /**
   * Send Job-Step Start Message to Sentinel
   * 
   * @param step - current job step
   * @return - true = OK (if false, error has occured)
   */
  public boolean sendJobStepStartMsg(CtrlJobStep step)
  {
    boolean              result = true; 
    String               cycleId = null;
    int rc = -1;
    ITrkMessageUAEvent   jobEvent = null;
    CtrlJob              job      = null;
    CtrlEvent            event = null;
    
    if (log.isDebugEnabled())
    {
      log.debug("sendJobStepStartMsg start: step: " + step);
    }

    if ( initialized() == false )
    {
      if (log.isDebugEnabled())
      {
        log.debug("sendJobStepStartMsg end: no message sent");
      }
      return(result);
    }

    try
    {
      // The step's configured function entry, not a function call, supplies FC_instance and
      // Current_FCall in this message.
      job = step.getJob();
      CfgFctnEntry cfgFctn = step.getFctnEntry();
      
      event = (CtrlEvent)job.getEvt();

      jobEvent = sentinelClient.createNewTrkMessageEvent(TRACE_CATEGORY_WORKFLOW);

      cycleId = getWfCycleId(job);

      jobEvent.setAttribute("CycleId", cycleId);
      jobEvent.setAttribute("State", getStateString(job));
      jobEvent.setAttribute("UserObjectId", cycleId+"_"+step.getStepNo());
      // Step 1 points to the job-start event (cycle id plus "_") and later steps point to the step
      // before them, so step 3 gets UserObjectId cycleId_3 and UserParentId cycleId_2.
      if ( step.getStepNo() == 1  )
      {
        jobEvent.setAttribute("UserParentId", cycleId+"_");
      }
      else
      {
        jobEvent.setAttribute("UserParentId", cycleId+"_"+(step.getStepNo()-1));
      }

      jobEvent.setAttribute("Job_id", String.valueOf(job.getId()));
      jobEvent.setAttribute("Sequence_no", String.valueOf(step.getStepNo()));
      jobEvent.setAttribute("Function_class_name", step.getName());
      jobEvent.setAttribute("Jobstep_status", "READY");
      jobEvent.setAttribute("Job_name", job.getName());
      // FC_instance reads 1.<sequence count>/1.<max sequence retry>, and Retry_counter is fixed at
      // 1 for a ready step.
      jobEvent.setAttribute("FC_instance", "1."+cfgFctn.getSeqCount()+"/1."+cfgFctn.getMaxSeqRetry(1));
      jobEvent.setAttribute("Retry_counter", "1");
      jobEvent.setAttribute("Max_retry", String.valueOf(step.getMaxRetry()));
      // A command line over CMD_LINE_LEN characters is cut, so the sent value is never longer than
      // that.
      if ( cfgFctn.getCmdLine(1).length() > CMD_LINE_LEN )
      {
        jobEvent.setAttribute("Current_FCall", cfgFctn.getCmdLine(1).substring(0, CMD_LINE_LEN-3) + "...");
      }
      else
      {
        jobEvent.setAttribute("Current_FCall", cfgFctn.getCmdLine(1));
      }
      
      // The start time is the step's planned next execution time; end time and exit code are sent
      // empty.
      jobEvent.setAttribute("JS_START_TIME", formatDate(DATE_FORMAT, new Date(step.getNextExecTime())));
      jobEvent.setAttribute("JS_END_TIME", "");
      jobEvent.setAttribute("Exit_Code", "");
      
      jobEvent.setAttribute("SENDER", event.getAttr("SENDER"));
      jobEvent.setAttribute("RECEIVER", event.getAttr("RECEIVER"));
      jobEvent.setAttribute("OBJCLASS", event.getAttr("OBJ_CLASS"));
      
      setTrkParams(jobEvent, job);
      
      if ( log.isDebugEnabled() )
      {
        log.debug("jobEvent: " + jobEvent);
      }
      // As in the other send methods, the return code is only logged, and the result stays true
      // unless something threw.
      rc = sentinelClient.sendMessage(jobEvent);
      if ( log.isDebugEnabled() )
      {
        log.debug("trkapiua.sendMessage(jobEvent) RC: " + rc);
      }
    }
    catch (Exception e)
    {
      logbook.error("Tsim2Sentinel.sendJobStepStartMsg error: " + e.toString());
      log.error("sendJobStepJobStartMsg failed:", e);
      result = false;
    }
    catch (Throwable e)
    {
      logbook.error("Tsim2Sentinel.sendJobStepStartMsg error: " + e.toString());
      log.error("FATAL: sendJobStepJobStartMsg failed:", e);
      result = false;
      if ( trkThrowEx != 0 )
      {
        throw(e);
      }
    }
    if (log.isDebugEnabled())
    {
      log.debug("sendJobStepStartMsg end:");
    }
    return(result);
  }
  
  /**
   * Send Start message to Sentinel
   *                      
   * @param fc - current function call 
   * @return - true = OK (if false, error has occured)
   */
  public boolean sendFcStartMsg(CtrlFunctionCall fc)
  {
    String cycleId = null;
    int rc = -1;
    ITrkMessageUAEvent jobEvent = null;
    boolean result = true;
    CtrlJob              job    = null;
    CtrlJobStep          step   = null;
    CtrlEvent            event = null;

    if ( log.isDebugEnabled() )
    {
      log.debug("sendFcStartMsg start: FC: " + fc);
    }
    
    if ( initialized() == false )
    {
      if (log.isDebugEnabled())
      {
        log.debug("sendFcStartMsg end: no message sent");
      }
      return(result);
    }

    try
    {
      // Job and step come from the function call and are cast to the controller classes; any other
      // type makes the cast throw and the method return false.
      job   = (CtrlJob)fc.getJob();
      step  = (CtrlJobStep)fc.getJobStep();

      event = (CtrlEvent)job.getEvt();

      jobEvent = sentinelClient.createNewTrkMessageEvent(TRACE_CATEGORY_WORKFLOW);

      cycleId = getWfCycleId(job);

      jobEvent.setAttribute("CycleId", cycleId);
      jobEvent.setAttribute("State", getStateString(job));
      jobEvent.setAttribute("UserObjectId", cycleId+"_"+step.getStepNo());
      if ( step.getStepNo() == 1  )
      {
        jobEvent.setAttribute("UserParentId", cycleId+"_");
      }
      else
      {
        jobEvent.setAttribute("UserParentId", cycleId+"_"+(step.getStepNo()-1));
      }

      jobEvent.setAttribute("Job_id", String.valueOf(job.getId()));
      jobEvent.setAttribute("Sequence_no", String.valueOf(step.getStepNo()));
      // Unlike the ready message, the name, FC_instance, retry counter and command line here come
      // from the running function call and the step's current retry count.
      jobEvent.setAttribute("Function_class_name", fc.getStepName());
      jobEvent.setAttribute("Jobstep_status", "ACTIVE");
      jobEvent.setAttribute("Job_name", job.getName());
      jobEvent.setAttribute("FC_instance", fc.getFcInstance());
      jobEvent.setAttribute("Retry_counter", step.getRetry());
      jobEvent.setAttribute("Max_retry", String.valueOf(step.getMaxRetry()));
      // check for length here
      if ( fc.getReal().length() > CMD_LINE_LEN )
      {
        jobEvent.setAttribute("Current_FCall", fc.getReal().substring(0, CMD_LINE_LEN-3) + "...");
      }
      else
      {
        jobEvent.setAttribute("Current_FCall", fc.getReal());
      }
      
      // A start time from any attempt but the first gets a trailing "*", so a retried call shows,
      // say, its timestamp followed by "*".
      if ( step.getRetry() == 1 )
      {
        jobEvent.setAttribute("JS_START_TIME", formatDate(DATE_FORMAT, new Date(fc.getCreationDate())));
      }
      else
      {
        jobEvent.setAttribute("JS_START_TIME", formatDate(DATE_FORMAT, new Date(fc.getCreationDate()))+"*");
      }
      // End time and exit code stay empty; sendFcEndMsg is the one send method that sets
      // Exit_Code.
      jobEvent.setAttribute("JS_END_TIME", "");
      jobEvent.setAttribute("Exit_Code", "");

      jobEvent.setAttribute("SENDER", event.getAttr("SENDER"));
      jobEvent.setAttribute("RECEIVER", event.getAttr("RECEIVER"));
      jobEvent.setAttribute("OBJCLASS", event.getAttr("OBJ_CLASS"));
      
      setTrkParams(jobEvent, job);
      
      if ( log.isDebugEnabled() )
      {
        log.debug("jobEvent: " + jobEvent);
      }

      rc = sentinelClient.sendMessage(jobEvent);
      if ( log.isDebugEnabled() )
      {
        log.debug("trkapiua.sendMessage(jobEvent) RC: " + rc);
      }
    }
    catch (Exception e)
    {
      logbook.error("Tsim2Sentinel.sendFcStartMsg error: " + e.toString());
      log.error("sendFcStartMsg failed:", e);
      result = false;
    }
    catch (Throwable e)
    {
      logbook.error("Tsim2Sentinel.sendFcStartMsg error: " + e.toString());
      log.error("FATAL: sendFcStartMsg failed:", e);
      result = false;
      if ( trkThrowEx != 0 )
      {
        throw(e);
      }
    }
    if (log.isDebugEnabled())
    {
      log.debug("sendFcStartMsg end:");
    }
    return(result);
  }
  
  /**
   * Send End Message to Sentinel
   * 
   * @param fc
   * @return - true = OK (if false, error has occured)
   */
  public boolean sendFcEndMsg(CtrlFunctionCall fc)
  {
    boolean result = true; 
    String cycleId = null;
    int rc = -1;
    ITrkMessageUAEvent jobEvent = null;
    CtrlJob              job = null;
    CtrlJobStep          step = null;
    CtrlEvent            event = null; 
    CfgFctnRcReaction    rcr = null;

    if ( log.isDebugEnabled() )
    {
      log.debug("sendFcEndMsg start: FC: " + fc);
    }
    
    if ( initialized() == false )
    {
      if (log.isDebugEnabled())
      {
        log.debug("sendFcEndMsg end: no message sent");
      }
      return(result);
    }
    
    try
    {
      job   = (CtrlJob)fc.getJob();
      step  = (CtrlJobStep)fc.getJobStep();
      // The step's last return-code reaction decides whether the call is reported as finished or
      // as failed.
      rcr   = step.getLastRc();
      event = (CtrlEvent)job.getEvt();
      
      jobEvent = sentinelClient.createNewTrkMessageEvent(TRACE_CATEGORY_WORKFLOW);
      
      cycleId = getWfCycleId(job);
      jobEvent.setAttribute("CycleId", cycleId);
      jobEvent.setAttribute("State", getStateString(job));
      jobEvent.setAttribute("UserObjectId", cycleId+"_"+step.getStepNo());
      if ( step.getStepNo() == 1  )
      {
        jobEvent.setAttribute("UserParentId", cycleId+"_");
      }
      else
      {
        jobEvent.setAttribute("UserParentId", cycleId+"_"+(step.getStepNo()-1));
      }

      jobEvent.setAttribute("Job_id", String.valueOf(job.getId()));
      jobEvent.setAttribute("Sequence_no", String.valueOf(step.getStepNo()));
      jobEvent.setAttribute("Function_class_name", fc.getStepName());

      // A RETURN reaction reports OK with the call's ready time as end time, and adds isEnd when
      // the job status is 4, which getStateString reports as OK.
      if ( rcr.getAction() == CfgFctnRcReaction.Action.RETURN )
      {
        jobEvent.setAttribute("JS_END_TIME", formatDate(DATE_FORMAT, new Date(fc.getReadyDate())));
        jobEvent.setAttribute("Jobstep_status", "OK");
        if ( job.getStatus() == 4 )
        {
          jobEvent.setAttribute("isEnd", "1");
        }
      }
      else
      {
        // NOTE: an alert is only reported if the job reached
        // an ERROR state, otherwise a retry is reported
        if ( job.getStatus() == 2 )
        {
          jobEvent.setAttribute("Jobstep_status", "ERROR");
          jobEvent.setAttribute("isAlert", "1");
          jobEvent.setAttribute("isException", "1");
        }
        else
        {
          // Any other reaction while the job is not in status 2 is reported as RETRY with
          // isException but no isAlert; neither failure path sets JS_END_TIME.
          jobEvent.setAttribute("Jobstep_status", "RETRY");
          jobEvent.setAttribute("isException", "1");
        }
      }
      jobEvent.setAttribute("Job_name", job.getName());
      jobEvent.setAttribute("FC_instance", fc.getFcInstance());
      jobEvent.setAttribute("Retry_counter", step.getRetry());
      jobEvent.setAttribute("Max_retry", String.valueOf(step.getMaxRetry()));
      if ( fc.getReal().length() > CMD_LINE_LEN )
      {
        jobEvent.setAttribute("Current_FCall", fc.getReal().substring(0, CMD_LINE_LEN-3) + "...");
      }
      else
      {
        jobEvent.setAttribute("Current_FCall", fc.getReal());
      }

      if ( step.getRetry() == 1 )
      {
        jobEvent.setAttribute("JS_START_TIME", formatDate(DATE_FORMAT, new Date(fc.getCreationDate())));
      }
      else
      {
        jobEvent.setAttribute("JS_START_TIME", formatDate(DATE_FORMAT, new Date(fc.getCreationDate()))+"*");
      }
      // Exit_Code carries the function call's return code, which the start and ready messages send
      // empty.
      jobEvent.setAttribute("Exit_Code", String.valueOf(fc.getRc()));

      jobEvent.setAttribute("SENDER", event.getAttr("SENDER"));
      jobEvent.setAttribute("RECEIVER", event.getAttr("RECEIVER"));
      jobEvent.setAttribute("OBJCLASS", event.getAttr("OBJ_CLASS"));
      
      setTrkParams(jobEvent, job);
      if ( log.isDebugEnabled() )
      {
        log.debug("jobEvent: " + jobEvent);
      }
      rc = sentinelClient.sendMessage(jobEvent);
      if ( log.isDebugEnabled() )
      {
        log.debug("trkapiua.sendMessage(jobEvent) RC: " + rc);
      }
    }
    catch (Exception e)
    {
      logbook.error("Tsim2Sentinel.sendFcEndMsg error: " + e.toString());
      log.error("sendFcEndtMsg failed:", e);
      result = false;
    }
    catch (Throwable e)
    {
      logbook.error("Tsim2Sentinel.sendFcEndMsg error: " + e.toString());
      log.error("FATAL: sendFcEndtMsg failed:", e);
      result = false;
      if ( trkThrowEx != 0 )
      {
        throw(e);
      }
    }
    if (log.isDebugEnabled())
    {
      log.debug("sendFcEndMsg end:");
    }
    return(result);
  }
  
  /**
   * Release the sentinel client after usage
   */
  public void close()
  {
    // Stopping and clearing the shared client turns tracking off for every instance and lets a
    // later constructor build a new one; the tracked-object names keep their old values.
    if (sentinelClient != null)
    {
      if ( sentinelClient.isActive() )
      {
        sentinelClient.stop();
      }
      sentinelClient = null;
    }
  }
  
  /**
   * True while a shared client exists; every send method checks this first.
   */
  public static boolean initialized()
  {
    return(sentinelClient != null);
  }

  @Override
  public String toString()
  {
    // Shows the shared client, which is appended as null when tracking is off.
    StringBuilder buf = new StringBuilder();
    
    buf.append("Tsim2Sentinel: TsimSentinelClient: ");
    buf.append(sentinelClient);
    
    return(buf.toString());
  }
}
