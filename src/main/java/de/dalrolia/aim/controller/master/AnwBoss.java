/*
 * Answers application-protocol requests: registering a connecting application, removing a
 * disconnecting one, and returning details of a job or one of its steps. Each public handler reads
 * typed fields from the request Message and builds an answer that starts as a failure (answer 1).
 * Processing inside a try block turns it into success (answer 0); any exception there resets it to
 * 1 and is logged. The job-info path nests Messages (EDI object, job, steps, event, function call,
 * result, account), each made by a get builder that returns null on missing input and attached by
 * an add wrapper only when non-null. The dispatcher passed to the constructor is shared by all
 * handlers.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.EdiComp;
import de.dalrolia.aim.controller.lib.Event;
import de.dalrolia.aim.controller.lib.Slave;
import de.dalrolia.aim.controller.lib.Value;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.lib.logprot.LogProtData;
import de.dalrolia.lib.logprot.LogProtRecvPort;
import de.dalrolia.lib.message.Message;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** This class processes messages from the JOSE application layer. Normally it
*  gives a return code (in any case) and delivers some application information.
*
*/
public class AnwBoss implements LogProtData {
  /**
   * Named logger; the isDebugEnabled and isTraceEnabled guards throughout mean the message strings
   * are only built when that level is on.
   */
  private Log log = LogFactory.getLog("master.AnwBoss");
  /**
   * Used for the database type, registering and removing Appl objects, loading job steps and
   * resolving slaves.
   */
  private CtrlDispAppl dispatcher;

  /**
   *Constructor
   */
  public AnwBoss(CtrlDispAppl dispatcher) {
    this.dispatcher = dispatcher;
  }

  /*------------------------ handleApplConnect -----------------------------*/
  public Message handleApplConnect(LogProtRecvPort lprp, Message msg) {
    final Message answer =
      new Message("ConnectMasterAnswer");
    String applName = null;
    int sockPort = 0;
    String sockHost = null;
    Appl appl = null;
    ILogbook logbook = Logbook.getLogbook();

    if (log.isDebugEnabled())
      log.debug("start: " + msg);

    // cast values from the request
    applName = (String) msg.get("applic");
    // The request must carry listenSocketPort as an Integer: this unboxing runs before the try
    // block, so a missing or wrongly typed value leaves the method as an exception instead of a
    // failure answer.
    sockPort = ((Integer) msg.get("listenSocketPort")).intValue();
    sockHost = (String) msg.get("listenSocketHost");

    // message header
    answer.set("protType", 69);

    // initialize result values
    answer.set("answer", 1);
    // The defaults describe a refused connection with no id, no auto update, no rights and a
    // closed line; the success branches overwrite answer and applId.
    answer.set("applId", 0);
    answer.set("autoUpdateOn", 0);
    answer.set("userRights", 0); // no user rights
    // whichDB reports 1 when the dispatcher runs on Derby and 4 otherwise.
    if (dispatcher.isDerby())
      answer.set("whichDB", 1);
    else
      answer.set("whichDB", 4);
    // letLineOpen stays 0 unless the JOSE branch raises it after sending.
    answer.set("letLineOpen", 0);

    // lprp must be non-null: it is dereferenced here before any null test.
    logbook.info("Application connect: '" + applName +
      "' from " + lprp.getPortName());

    // process each application separately
    try {
      // A null applName throws inside the try, so the caller then gets answer 1 rather than an
      // exception.
      if (applName.equals("JOSE")) {
        // A JOSE client is bound to the socket it called from; any other name gets a LogProtApp
        // built from the listen host and port it sent.
        appl = new JoseAppl(dispatcher, lprp.getCallingSocket(), applName);
        answer.set("answer", 0);
        // The id is narrowed to int for the protocol field.
        answer.set("applId", (int) appl.getId());
        answer.set("autoUpdateOn", 0);
        if (lprp != null) {
          if (log.isDebugEnabled())
            log.debug("send connect answer: " + answer);
          // The JOSE answer goes out directly on the port with letLineOpen still 0, before the
          // appl is registered and started; letLineOpen is raised to 1 afterwards on the same
          // object that this method returns.
          lprp.send(answer);
        }

        // save the appl object in our list
        dispatcher.newAppl(appl);

        // now let JoseAppl send events to us
        answer.set("letLineOpen", 1);

        // start the JoseAppl
        ((JoseAppl) appl).start();

        // Reached only after registration and start both succeeded; a failure in either lands in
        // the catch block and the appl is removed again.
        if (log.isDebugEnabled())
          log.debug("JOSE started. id: " + appl.getId());
      } else {
        // Non-JOSE applications are not sent anything here; their answer is only returned to the
        // caller.
        appl = new LogProtApp(dispatcher, sockPort, sockHost, applName);

        // add the new appl object to the dispatchers list
        dispatcher.newAppl(appl);

        answer.set("answer", 0);
        answer.set("applId", (int) appl.getId());
      } // if/else (JOSE)
    } // try
    catch (Exception e) {
      // On any failure the answer reverts to refused with the line closed, and an Appl already
      // constructed is removed from the dispatcher so no half-registered entry remains; if the
      // constructor itself threw, appl is null and nothing is removed.
      answer.set("letLineOpen", 0);
      answer.set("answer", 1);
      log.error("error: ", e);
      // error: remove Appl object, if it has been created
      if (appl != null)
        dispatcher.removeAppl(appl.getId());
    }

    if (log.isDebugEnabled())
      log.debug("end answer: " + answer);
    // For JOSE this object has already been sent once, before letLineOpen was changed.
    return answer;
  } // handleApplConnect()

  /*---------------------- handleApplDisconnect ----------------------------*/
  public Message handleApplDisconnect(LogProtRecvPort lprp, Message msg) {
    final Message answer = new Message("DisconnectMasterAnswer");
    int applId = 0;
    ILogbook logbook = Logbook.getLogbook();

    if (log.isDebugEnabled())
      log.debug("start: " + msg);

    // cast values from request
    applId = ((Integer) msg.get("applId")).intValue();

    // message header
    answer.set("protType", 70);
    // Starts as failure and is set to 0 only after removeAppl returns normally.
    answer.set("answer", 1);

    // As in the connect handler, lprp must be non-null.
    logbook.info("Application disconnect: '" + applId +
      "' from " + lprp.getPortName());

    // process request
    try {
      // Any exception from removeAppl yields answer 1; the handler itself does not check whether
      // the id exists.
      dispatcher.removeAppl(applId);
      answer.set("answer", 0);
    } catch (Exception e) {
      answer.set("answer", 1);
      log.error("error: ", e);
    }

    if (log.isDebugEnabled())
      log.debug("end answer: " + answer);
    return answer;
  } // handleApplDisconnect()

  /*---------------------- handleJobInfoProtocol ---------------------------*/
  public Message handleJobInfoProtocol(LogProtRecvPort lprp, Message msg) {
    final Message answer =
      new Message("JobDataAnswer");
    int applId = 0;
    int jobId = 0;
    int what = 0;
    CtrlJob cJob = null;
    CtrlJobStep cStep = null;
    Integer sequences[] = null;
    Integer retries[] = null;
    // A non-zero count switches the request from whole-job mode to single-step mode.
    int jsInstNo = 0; // number of job step instances requested

    ILogbook logbook = Logbook.getLogbook();

    if (log.isDebugEnabled())
      log.debug("start: Port: " + lprp + ", msg: " + msg);

    // ***** cast values from request (see handleApplConnect) *****
    applId = ((Integer) msg.get("applId")).intValue();
    jobId = ((Integer) msg.get("jobId")).intValue();
    // sequenceNo and retryCounter are optional; jsInstNo becomes the sequence array length only
    // when both arrays are present, otherwise it stays 0 and the whole job is reported.
    sequences = (Integer[]) msg.get("sequenceNo");
    retries = (Integer[]) msg.get("retryCounter");
    if (sequences != null && retries != null)
      jsInstNo = sequences.length;

    // ***** initialize result values (see handleApplConnect) *****
    answer.set("protType", 90);
    answer.set("answer", 1); // assume negative answer at the beginning
    // what is a bit mask of the sections included; it is sent as 0 first and rewritten at the end
    // of the try block, so after an exception it keeps its initial 0.
    answer.set("what", what); // initial

    logbook.info("Application '" + applId + "' requests job details for jobId '" +
      jobId + "'");

    // process request
    try {
      cJob = CtrlJob.getJob(jobId, dispatcher);

      if (log.isDebugEnabled())
        log.debug("Job info data of job: " + cJob);
      // Whole-job mode: the EDI object is attached when available but sets no bit, the job line
      // sets 2 and the event data sets 8, so a job with both gives what = 10.
      if (jsInstNo == 0) {
        if (log.isDebugEnabled())
          log.debug("Request info for step instance no: " + jsInstNo);

        addEdiObjData(answer, cJob);
        if (addJobData(answer, cJob))
          what |= 2; // full job line
        if (addEventData(answer, cJob))
          what |= 8; // event data included

        answer.set("answer", 0);
      } else {
        // Single-step mode uses only the first element of each array; the client's retry counter
        // is increased by one before the lookup, so a client value of 0 selects stored retry 1.
        if (log.isDebugEnabled())
          log.debug("Request info for step: " + jobId +
            "/" + sequences[0] + "/" + (retries[0] + 1));
        cStep = CtrlJobStep.getJobStep(jobId, sequences[0].intValue(),
          retries[0].intValue() + 1, -1, dispatcher);

        // If no step is found, answer stays 1 and what is written back as 0.
        if (cStep != null) {
          // job step line only
          what = 4;
          Message[] jobSteps = new Message[1];
          jobSteps[0] =
            getJobStepData(cStep, sequences[0].intValue() == cJob.getActiveStep());
          answer.set("jobSteps", jobSteps);
          answer.set("answer", 0);
        }
      } // if/else
      answer.set("what", what); // final
    } catch (Exception e) {
      answer.set("answer", 1);
      log.error("error: ", e);
    }

    // Trace level logs the whole answer; debug level only the signal and the answer code.
    if (log.isTraceEnabled())
      log.trace("end answer: " + answer);
    else
      if (log.isDebugEnabled())
        log.debug("end answer: " + answer.getSignal() + ", answer: " + answer.get("answer"));
    return answer;
  } // handleJobInfoProtocol()

  /*----------------------------- addEdiObjData ----------------------------*/
  private boolean addEdiObjData(Message answer, CtrlJob cJob)
      throws SQLException {
    Message ediObj = null;

    // Attaches the EDI object under ediObjects only when the builder returns one, and reports
    // whether it did.
    if ((ediObj = getEdiObjData(cJob)) != null) {
      answer.set("ediObjects", ediObj);
      return true;
    }
    return false;
  } // addEdiObjData()

  /*----------------------------- getEdiObjData ----------------------------*/
  private Message getEdiObjData(CtrlJob cJob) throws SQLException {
    // Builds the EdiObject message from the job's event, its compression slave and its components;
    // returns null only for a null job.
    if (cJob == null) {
      if (log.isDebugEnabled())
        log.debug("end: <null>");
      return null;
    }

    final Message ediObj = new Message("EdiObject");
    Message[] components = null;
    // The event is used below without a null check, so a job reaching this point must have one.
    Event event = cJob.getEvt();
    Iterator<EdiComp> it = null;
    EdiComp c = null;

    if (log.isTraceEnabled())
      log.trace("start:" + cJob);
    else
      if (log.isDebugEnabled())
        log.debug("start:" + cJob.getId());

    ediObj.set("objectId", (int) event.getId());
    // Missing event attributes are sent as empty strings rather than null.
    ediObj.set("objectClass", this.getValOrEmptyStr(
        event.getAttr("OBJ_CLASS")));
    ediObj.set("sender", this.getValOrEmptyStr(
        event.getAttr("SENDER")));
    ediObj.set("receiver", this.getValOrEmptyStr(
        event.getAttr("RECEIVER")));
    ediObj.set("jobName", cJob.getName());
    ediObj.set("referenzNo", event.getRefNo());
    // The slave fields are present only when the job has a comp slave; otherwise those keys are
    // absent.
    if (cJob.getCompSlave() != null) {
      ediObj.set("slaveName", cJob.getCompSlave().getName());
      ediObj.set("slavePort", cJob.getCompSlave().getPort());
      ediObj.set("slaveHost", cJob.getCompSlave().getHostname());
    }
    ediObj.set("objectStatus", cJob.getObjectStatus());
    ediObj.set("jobId", (int) cJob.getId());
    // The component block and its count are included only for a job with at least one component.
    if (cJob.getComps() != null &&
        cJob.getComps().size() > 0) {
      ediObj.set("noOfComp", cJob.getCompSize());
      ediObj.set("jsName", cJob.getCurrentStepName());

      // array with elements for components
      components = new Message[cJob.getCompSize()];
      // components are delivered in sorted order
      final TreeSet<EdiComp> sortedComps = new TreeSet<EdiComp>();

      it = cJob.getComps().iterator();
      while (it.hasNext())
        sortedComps.add(it.next());

      int i = 0;
      for (Iterator<EdiComp> it1 = sortedComps.iterator(); it1.hasNext(); i++) {
        c = it1.next();

        components[i] = new Message("Component");
        components[i].set("name", c.getName());
        components[i].set("path", c.getFileName());
        components[i].set("size", (int) c.getSize());
        // The stored dates are seconds; multiplying by 1000L makes the product a long of
        // milliseconds, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms, beyond the int range.
        components[i].set("creationDate", new Date(c.getCreationDate() * 1000L));
        components[i].set("modificationDate",
          new Date(c.getModificationDate() * 1000L));

        // compNumber is the zero-based position in sorted order.
        components[i].set("compNumber", i);
      } // for i
      ediObj.set("components", components);
    } // if

    return ediObj;
  } // getEdiObjData()

  /*----------------------------- addJobData -------------------------------*/
  private boolean addJobData(Message answer, CtrlJob cJob) throws SQLException {
    Message job = null;

    // Attaches the Job message under job and reports success, which the caller maps to bit 2.
    if ((job = getJobData(cJob)) != null) {
      answer.set("job", job);
      return true;
    }
    return false;
  } // addJobData()

  /*----------------------------- getJobData -------------------------------*/
  private Message getJobData(CtrlJob cJob) throws SQLException {
    final Message job = new Message("Job");
    Message[] jobSteps = null;
    List<String> names = new ArrayList<String>();
    List<String> values = new ArrayList<String>();
    IJobStep iJobStep;

    if (log.isTraceEnabled())
      log.trace("start:" + cJob);
    else
      if (log.isDebugEnabled())
        log.debug("start:" + (cJob == null ? "" : cJob.getId()));

    // Checked after the message is allocated; a null job yields null and no job line.
    if (cJob == null) {
      if (log.isDebugEnabled())
        log.debug("end: <null>");
      return null;
    }

    job.set("jobId", (int) cJob.getId());
    job.set("jobName", cJob.getName());
    // getEvt() is dereferenced without a check, so the job must have an event.
    job.set("eventId", (int) cJob.getEvt().getId());
    // Neighbour links are always reported as 0.
    job.set("jobPrevId", 0);
    job.set("jobNextId", 0);

    String k;

    // timewName is always present: the window's name, or an empty string when there is no window
    // or no name.
    if (cJob.getTimeWindow() != null &&
        (k = cJob.getTimeWindow().getName()) != null) {
      job.set("timewName", k);
    } else {
      job.set("timewName", "");
    }

    // Names go to jobVarLeft and values to jobVarRight as parallel arrays, in the order variables,
    // constants, parameters; a null variable value becomes "" while a null constant or parameter
    // value becomes "<null>".
    if (cJob.varCount() > 0 || (cJob.getConst() != null && cJob.getConst().size() > 0) ||
        (cJob.getPar() != null && cJob.getPar().size() > 0)) {
      // Variables are enumerated even when varCount() is 0, because the block may have been
      // entered for constants or parameters alone.
      Enumeration<String> keys = cJob.getVarKeys();

      while (keys.hasMoreElements()) {
        k = keys.nextElement();
        names.add(k);
        final Value<String> val = cJob.getVar(k);
        if (val != null && val.get() != null)
          values.add(val.get());
        else
          values.add("");
      }
      // k is reused first for the key and then for the value; the key has already been stored in
      // names.
      keys = cJob.getConst() != null ? cJob.getConst().keys() : null;
      while (keys != null && keys.hasMoreElements()) {
        k = keys.nextElement();
        names.add(k);
        k = cJob.getConst().get(k).get();
        if (k != null)
          values.add(k);
        else
          values.add("<null>");
      }
      keys = cJob.getPar() != null ? cJob.getPar().keys() : null;
      while (keys != null && keys.hasMoreElements()) {
        k = keys.nextElement();
        names.add(k);
        k = cJob.getPar().get(k);
        if (k != null)
          values.add(k);
        else
          values.add("<null>");
      }

      // Both arrays have equal length because each name added above is followed by exactly one
      // value.
      job.set("jobVarLeft", names.toArray(new String[names.size()]));
      job.set("jobVarRight", values.toArray(new String[values.size()]));
    } // if

    job.set("noOfJs", cJob.getStepCount());
    job.set("jobState", cJob.getOldStatus());
    // nextJobTime is the current step's next execution time in milliseconds, or epoch 0 when there
    // is no current step.
    if ((iJobStep = cJob.getCurrentStep()) != null)
      job.set("nextJobTime", new Date(iJobStep.getNextExecTime()));
    else
      job.set("nextJobTime", new Date(0));
    job.set("jobPrio", cJob.getPrio());

    // jobSeq carries the sequential flag as 1 or 0.
    if (cJob.isSeq())
      job.set("jobSeq", 1);
    else
      job.set("jobSeq", 0);

    // jobSteps is omitted when the job has no steps.
    if ((jobSteps = getJobSteps(cJob)) != null)
      job.set("jobSteps", jobSteps);

    return job;
  } // getJobData()

  /*----------------------------- getJobSteps ------------------------------*/
  private Message[] getJobSteps(CtrlJob cJob) {
    if (log.isTraceEnabled())
      log.trace("start: " + cJob);
    else
      if (log.isDebugEnabled())
        log.debug("start: " + (cJob == null ? "" : cJob.getId()));

    // Returning null here makes the caller leave out the jobSteps key.
    if (cJob == null || cJob.getStepCount() == 0) {
      if (log.isDebugEnabled())
        log.debug("end: <null>");
      return null;
    }

    // One slot per step; a step that cannot be loaded leaves its slot null after logging.
    final Message[] steps = new Message[cJob.getStepCount()];
    CtrlJobStep step;

    if (log.isDebugEnabled())
      log.debug("Get " + steps.length + " job steps");

    for (int i = 0; i < steps.length; i++) {
      // Step numbers are 1-based, so index 0 holds step 1.
      step = (CtrlJobStep) cJob.getStep(i + 1); // step numbers start with 1
      if (step == null)
        log.error("Step " + i + " is null.");
      else {
        // Only logged; the step is still converted below.
        if (cJob.getCurrentStep() == null)
          log.error("currentStep " + i + " is null.");

        // number of last step is equal to active step
        steps[i] = getJobStepData(step, (i + 1) == cJob.getActiveStep());
      }
    }

    if (log.isTraceEnabled())
      log.trace("end: " + Arrays.toString(steps));
    else
      if (log.isDebugEnabled())
        log.debug("end: ");

    return steps;
  } // getJobSteps()

  /*---------------------------- getEventData ------------------------------*/
  private Message getEventData(CtrlJob job) {
    // Returns null, so addEventData leaves out the event and bit 8, when the job or its event is
    // missing.
    if (job == null || job.getEvt() == null) {
      log.debug("end: <null>");
      return null;
    }

    final Event cevent = job.getEvt();
    Message event = null;
    List<Attribute<String>> attr = null;

    if (log.isTraceEnabled())
      log.trace("start: " + job);
    else
      if (log.isDebugEnabled())
        log.debug("start: " + job.getId());

    event = new Message("Event");
    // eventId and objectId both carry the event's id.
    event.set("eventId", (int) cevent.getId());
    event.set("objectId", (int) cevent.getId());
    event.set("eventType", cevent.getType());
    // EventSyncFlag carries the sync flag as 1 or 0.
    if (cevent.isSyncEvent())
      event.set("EventSyncFlag", 1);
    else
      event.set("EventSyncFlag", 0);

    event.set("initiator", cevent.getInitiator());
    // coreFunctionId is always empty.
    event.set("coreFunctionId", "");
    event.set("hostName", this.getValOrEmptyStr(
        cevent.getInitiatorHost()));

    if ((attr = cevent.getAttrList()) != null) {
      // Each attribute is rendered through toString(); a null result is logged and sent as "".
      String[] attrStrings = new String[attr.size()];
      for (int i = 0; i < attrStrings.length; i++) {
        attrStrings[i] = attr.get(i).toString();
        if (attrStrings[i] == null) {
          log.error("event attribute " + i + " of job " +
            job.getId() + " is null");
          attrStrings[i] = "";
        }
      }
      event.set("attributes", attrStrings);
    }

    // Parameters become parallel name and value arrays, with null values sent as "".
    if ((attr = cevent.getParamList()) != null) {
      String[] paramNames = new String[attr.size()];
      String[] paramValues = new String[attr.size()];

      for (int i = 0; i < paramNames.length; i++) {
        paramNames[i] = attr.get(i).getName();
        paramValues[i] = attr.get(i).get();
        if (paramValues[i] == null)
          paramValues[i] = "";
      }
      event.set("eventParamLeft", paramNames);
      event.set("eventParamRight", paramValues);
    }

    if (log.isTraceEnabled())
      log.trace("end: " + event);
    else
      if (log.isDebugEnabled())
        log.debug("end:");

    return event;
  } // getEventData()

  /*---------------------------- addEventData ------------------------------*/
  private boolean addEventData(Message answer, CtrlJob job) {
    Message event = null;

    // Attaches the Event message under event and reports success, which the caller maps to bit 8.
    if ((event = getEventData(job)) != null) {
      answer.set("event", event);
      return true;
    }
    return false;
  } // addEventData()

  /*----------------------------- getJobStepData ---------------------------*/
  private Message getJobStepData(CtrlJobStep cStep, boolean isActiveStep) {
    Message step = null;
    Message functionCall = null;
    CtrlFunctionCall fc = null;
    CtrlJobStep cst;

    if (log.isTraceEnabled())
      log.trace("start: isActiveStep: " + isActiveStep + "\n" + cStep);
    else
      if (log.isDebugEnabled())
        log.debug("start: isActiveStep: " + isActiveStep +
          ", " + (cStep == null ? "" : cStep.getJobId() + "." + cStep.getStepNo()));

    // A null step gives null, so the caller's slot or jobSteps entry stays empty.
    if (cStep == null) {
      if (log.isDebugEnabled())
        log.debug("end:  <null>");
      return null;
    }

    // last function call of this step, null if not yet executed
    fc = cStep.getLastFc();

    if (log.isDebugEnabled())
      log.debug("fc: " + fc);
    step = new Message("JobStep");
    step.set("jobId", (int) cStep.getJobId());
    step.set("sequenceNo", cStep.getStepNo());
    step.set("jsPrevId", 0);
    step.set("jsNextId", 0);
    // jsTimewName is set only when both the window and its name exist; otherwise the key is
    // absent.
    if (null != cStep.getTimeWindow() &&
        null != cStep.getTimeWindow().getName()) {
      step.set("jsTimewName", cStep.getTimeWindow().getName());
    }
    step.set("maxRetry", cStep.getMaxRetry());
    step.set("retryDelay", cStep.getRetryDelay());
    // jsBgrExec and jsBox3selMark are always FALSE.
    step.set("jsBgrExec", Boolean.FALSE);

    step.set("jsBox3selMark", Boolean.FALSE);

    // the appl message is set for object browser and job step browser
    step.set("applMessage",
      LogProtData.ApplMsgCond.bits(new LogProtData.ApplMsgCond[] {
        LogProtData.ApplMsgCond.AMSG_OBRW_YES, LogProtData.ApplMsgCond.AMSG_JSBRW_YES }));

    // Unlike jobSeq in the job line, sequenceFlag is sent as a Boolean.
    if (cStep.isSeq())
      step.set("sequenceFlag", Boolean.TRUE);
    else
      step.set("sequenceFlag", Boolean.FALSE);

    step.set("timeDelay", cStep.getDelay());

    // wakeupTime and nextJsTime are always epoch 0.
    step.set("wakeupTime", new Date(0));

    step.set("functionClassName", cStep.getName());

    step.set("jsStatus", cStep.getStatus());

    // For a non-null step getFunctionCall always returns a message, so functionCall is always set
    // here.
    if ((functionCall = getFunctionCall(cStep, fc)) != null)
      step.set("functionCall", functionCall);

    step.set("nextJsTime", new Date(0));

    step.set("jsFcMaxRuntime", cStep.getMaxExecTime());
    step.set("jsAssignMode", 0);

    step.set("jsErrclass", "");

    // With an executed call, retryCounter is the stored retry minus one, mirroring the plus one in
    // handleJobInfoProtocol: stored retry 2 is reported as 1.
    if (fc != null) {
      if (log.isDebugEnabled())
        log.debug("Job step's FunctionCall object set, Job step already tried.");
      // copy data from CtrlFunctionCall objet
      step.set("retryCounter", cStep.getRetry() - 1);

      // With stored retry 0 the start time is this call's creation date; otherwise it is taken
      // from the last call of retry 1 of the same step, so the step reports when its first attempt
      // began.
      if (cStep.getRetry() == 0) {
        if (log.isDebugEnabled())
          log.debug("Job step retry == 0, access CtrlJobStep object's data.");

        step.set("jsStartTime", new Date(fc.getCreationDate()));

        if (log.isDebugEnabled()) {
          log.debug("Only one FunctionCall retry done.");
          log.debug("FunctionCall start time: " + step.get("jsStartTime"));
        }
      } else {
        try {
          if (log.isDebugEnabled()) {
            log.debug("Job step retry > 1, read first CtrlJobStep object's data.");
            log.debug("CtrlJobStep.getJobStep(" + cStep.getJobId() + ", " +
              cStep.getStepNo() + ", 1)");
          }

          // A failed lookup, or a retry-1 step without a last call, throws into the catch and the
          // start time becomes epoch 0.
          cst = CtrlJobStep.getJobStep(cStep.getJobId(),
            cStep.getStepNo(), 1, -1, dispatcher);

          // copy data from CtrlJobStep object
          step.set("jsStartTime", new Date(cst.getLastFc().getCreationDate()));

          if (log.isDebugEnabled())
            log.debug("FunctionCall start time: " + step.get("jsStartTime"));
        } catch (Exception ex) {
          log.error("Cannot access FC retry  1!", ex);
          step.set("jsStartTime", new Date(0));
        } // try/catch
      } // if/else

      // jsEndTime is set only for status 16; for any other status the key is absent.
      if (cStep.getStatus() == 16) {
        // ended _normal_ (0x0010), get the end time of the FunctionCall object
        step.set("jsEndTime", new Date(fc.getReadyDate()));
      }

      // copy FunctionCall exit code
      step.set("jsExitCode", fc.getRc());
    } else { // fc == null
      // no FunctionCall object set, job step waits for its first
      // or next execution or is not to be tried yet.
      step.set("retryCounter", 0);

      // set the start time of the job step
      // In case of an active Job step, give the estimated time
      // it would be started by the system. Otherwise give back
      // the ZERO time.
      if (isActiveStep) {
        // Current Job step & has no FunctionCall set yet.
        // CtrlJobStep contains nearest valid execution time
        if (log.isDebugEnabled()) {
          log.debug("FunctionCall not yet executed. Access nearest valid execution time: " + step.get("jsStartTime"));
        }
        // An active step without a call reports its next planned execution time as start time.
        step.set("jsStartTime", new Date(cStep.getNextExecTime()));
      } else {
        if (log.isDebugEnabled()) {
          log.debug("FunctionCall is future step. Set ZERO date.");
        }
        // A step that is neither executed nor active reports epoch 0.
        step.set("jsStartTime", new Date(0));
      }

      // job step has never been tried,
      // in this case set ZERO date
      step.set("jsEndTime", new Date(0));

      // no FunctionCall exists yet, so set exit code to ZERO
      step.set("jsExitCode", 0);
    } // if/else

    if (log.isTraceEnabled())
      log.trace("end: " + step);
    else
      if (log.isDebugEnabled())
        log.debug("end:");

    return step;
  } // getJobStepData()

  /*---------------------------- getFunctionCall ---------------------------*/
  private Message getFunctionCall(CtrlJobStep step, CtrlFunctionCall fc) {
    Message fCall = null;
    Slave slave = null;
    String str = null;

    if (log.isDebugEnabled())
      log.debug("start: " + step + ", " + fc);

    if (step == null) {
      if (log.isDebugEnabled())
        log.debug("end: <null>");
      return null;
    }

    // Builds the FunctionCall message; the fixed zero fields below are constant for every step.
    fCall = new Message("FunctionCall");
    fCall.set("jobId", (int) step.getJobId());
    fCall.set("jsSequenceNo", step.getStepNo());
    fCall.set("fctnCallLevel", 0);
    fCall.set("maxSlaveLoad", 0);
    fCall.set("nicePrio", 0);
    fCall.set("fcMaxRetry", 0);
    fCall.set("createsResult", 0);
    fCall.set("curPidFh", 0);
    fCall.set("curPidCf", 0);

    // Group name and maxCalls are filled first, so they are present even if the command line
    // fails.
    this.setGroupNameAndMaxCall(step, fCall);

    try {
      // A null command line, or an exception while reading it, is sent as the placeholder ">>>
      // undefined <<".
      if ((str = step.getCmdLine()) == null)
        fCall.set("functionCall", ">>> undefined <<");
      else
        fCall.set("functionCall", str);
    } catch (Exception e) {
      log.error("getCmdLine", e);
      fCall.set("functionCall", ">>> undefined <<");
    } // try/catch

    // check if there is already a CtrlFunctionCall object
    if (fc == null) {
      // no FunctionCall executed for the job step so far
      fCall.set("jsCurrRetry", 0);
      fCall.set("fcSequenceNo", 0);
      fCall.set("fcCurrRetry", 0);
      // Cleared to empty first; it is overwritten below only if a slave is resolved.
      fCall.set("slaveName", "");
      // Without an executed call, realFunctionCall repeats the configured command line.
      fCall.set("realFunctionCall", fCall.get("functionCall"));

      try {
        // The first configured slave is used as the candidate; a CfgException is logged and leaves
        // slave null.
        if (step.getSlaves().size() > 0)
          slave = step.getSlaves().get(0).getSlave();
      } catch (CfgException bex) {
        log.error("getSlaves(" + step.getJobId() + "): " + bex.getMessage());
      }

      // The result for a step without a call carries zero codes and no account.
      addResultData(fCall, step, null);
    } else {
      // there is already a CtrlFunctionCall object
      fCall.set("jsCurrRetry", step.getRetry() - 1);
      fCall.set("fcSequenceNo", fc.getSeqNo());
      fCall.set("fcCurrRetry", fc.getSeqRetry());

      // realFunctionCall is set only when the call recorded one; otherwise the key is absent.
      if (fc.getReal() != null)
        fCall.set("realFunctionCall", fc.getReal());

      // currCalls mirrors the call's sequence retry.
      fCall.set("currCalls", fCall.get("fcCurrRetry"));

      fCall.set("fcStartTime", new Date(fc.getCreationDate()));
      fCall.set("fcEndTime", new Date(fc.getReadyDate()));

      // The slave is resolved through the dispatcher from the call's slave reference.
      if (fc.getSlave() != null)
        slave = dispatcher.getSlave(fc.getSlave());

      addResultData(fCall, step, fc);
    } // if/else

    // Slave name, port and host are added only when a slave was resolved.
    if (slave != null) {
      fCall.set("slaveName", slave.getName());
      fCall.set("slavePort", slave.getPort());
      fCall.set("slaveHost", slave.getHostname());
    }

    if (log.isTraceEnabled())
      log.trace("end: " + fCall);
    else
      if (log.isDebugEnabled())
        log.debug("end:");

    return fCall;
  } // getFunctionCall

  /*------------------------ setGroupNameAndMaxCall ------------------------*/
  private void setGroupNameAndMaxCall(CtrlJobStep step, Message fCall) {
    String groupName;

    try {
      // Turns a null group name into the literal "" returned by getValOrEmptyStr.
      groupName = this.getValOrEmptyStr(
          step.getGroupName());

      // the groupname must never be null
      fCall.set("groupName", groupName);

      // A reference comparison: it matches when getValOrEmptyStr returned its literal "" for a
      // null group name, giving maxCalls 0; otherwise maxCalls comes from getMaxGroupCalls().
      if (groupName == "")
        fCall.set("maxCalls", new Integer(0).intValue());
      else
        fCall.set("maxCalls", step.getMaxGroupCalls());

    } catch (Exception e) {
      // On failure only maxCalls gets its default 0, and groupName is present only if the
      // exception came after it was set; the error is logged only when debug logging is on.
      if (log.isDebugEnabled())
        log.error("Ignoring error at group name access.", e);
      // ignore error and set some default values
      fCall.set("maxCalls", new Integer(0).intValue());
    } // try/catch
  } // setGroupNameAndMaxCall()

  /*---------------------------- getResultData -----------------------------*/
  private Message getResultData(CtrlJobStep step, CtrlFunctionCall fc) {
    if (log.isDebugEnabled())
      log.debug("start: " + step + ", " + fc);

    if (step == null) {
      if (log.isDebugEnabled())
        log.debug("end: <null>");
      return null;
    }

    final Message result = new Message("Result");

    result.set("identification", "");
    // Without a call, internal, isRc and rc are all 0; with one they are 1, 1 and the call's
    // return code.
    if (fc == null) {
      result.set("internal", 0);
      result.set("isRc", 0);
      result.set("rc", 0);
    } else {
      result.set("internal", 1);
      result.set("isRc", 1);
      result.set("rc", fc.getRc());
    }
    // there are no core functions yet
    result.set("isCfRc", 0);
    // cfRc and coreFunctionId are fixed defaults.
    result.set("cfRc", 0);
    result.set("coreFunctionId", "");

    // The account is attached only when a call exists, since getAccountData returns null
    // otherwise.
    addAccountData(result, step, fc);

    if (log.isTraceEnabled())
      log.trace("end: " + result);
    else
      if (log.isDebugEnabled())
        log.debug("end:");

    return result;
  } // getResultData()

  /*---------------------------- addResultData -----------------------------*/
  private boolean addResultData(Message answer, CtrlJobStep step, CtrlFunctionCall fc) {
    Message result = null;

    // Attaches the Result under result and reports success; getResultData is non-null for any
    // non-null step.
    if ((result = getResultData(step, fc)) != null) {
      answer.set("result", result);
      return true;
    }
    return false;
  } // addResultData()

  /*---------------------------- getAccountData ----------------------------*/
  private Message getAccountData(CtrlJobStep step, CtrlFunctionCall fc) {
    if (log.isDebugEnabled())
      log.debug("start: " + step + ", " + fc);

    // Both the step and its call are required; a step not yet executed gets no account.
    if (step == null || fc == null) {
      if (log.isDebugEnabled())
        log.debug("end: <null>");
      return null;
    }

    final Message account = new Message("Account");

    // since the accounting info is not yet available an empty
    // message is set, except for the logfile name
    account.set("startTime", new Date(0));
    // Times, sizes and CPU values are fixed zeros; only sendLogfile and logFilename carry
    // information.
    account.set("endTime", new Date(0));
    account.set("cpuTime", 0);
    account.set("runTime", 0);
    account.set("inputSize", 0);
    account.set("outputSize", 0);
    account.set("sendLogfile", 1); // yes
    // The log file name comes from the step's protocol file name.
    account.set("logFilename", step.getProtfileName());

    if (log.isTraceEnabled())
      log.trace("end: " + account);
    else
      if (log.isDebugEnabled())
        log.debug("end:");

    return account;
  } // getAccountData()

  /*---------------------------- addAccountData ----------------------------*/
  private boolean addAccountData(Message answer, CtrlJobStep step, CtrlFunctionCall fc) {
    Message account = null;

    // Attaches the Account under account and reports success.
    if ((account = getAccountData(step, fc)) != null) {
      answer.set("account", account);
      return true;
    }
    return false;
  } //addAccountData

  //------------------------ getValOrEmptyStr ------------------------------
  private String getValOrEmptyStr(String val) {
    // Returns the literal "" for null, which setGroupNameAndMaxCall detects by reference
    // comparison.
    if (val == null)
      return "";
    else
      return val;
  } //getValOrEmptyStr
} // class AnwBoss
