/*
 * Runs the master's listening service: a server socket on the configured port hands each accepted
 * connection to a LogProtHandler on the dispatcher's thread pool. Each handler wraps its socket in
 * a LogProtRecvPort that calls back into inject, which dispatches on the message signal. The
 * signals cover slave results, new events that start jobs, commands, file checks, log file
 * queries, pings and connect, disconnect and job data requests, and inject sends the answer back
 * through the port. The handler set and the stopped flag are shared with the accept thread under
 * stopSync. Handlers remove themselves and notify, which lets a waiting connection in. setStopped
 * opens or closes the gate, and shutdown closes the listener and then waits for the handlers,
 * interrupting them after a timeout.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.EdiComp;
import de.dalrolia.aim.controller.lib.ParameterException;
import de.dalrolia.aim.controller.lib.Result;
import de.dalrolia.aim.controller.lib.Variable;
import de.dalrolia.aim.controller.master.cfg.CfgJSelect;
import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;
import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.aim.controller.master.command.Cmd;
import de.dalrolia.aim.controller.master.command.CmdAnswer;
import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.lib.logprot.LogProtData;
import de.dalrolia.lib.logprot.LogProtRecvPort;
import de.dalrolia.lib.logprot.LogProtVersion;
import de.dalrolia.lib.message.Message;
import de.dalrolia.lib.message.MessageController;
import de.dalrolia.lib.message.Port;
import de.dalrolia.lib.util.ActisFile;
import de.dalrolia.lib.util.runner.ManagedRunnableImpl;
import de.dalrolia.lockDaemon.LockException;
import de.dalrolia.lockDaemon.LockTimeoutException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Master service port
 */
public class LogProtMsgDaemon extends ManagedRunnableImpl
{
  private static final String VERSION = "$Header$";

  private Log log = LogFactory.getLog("master.LogProtMsgDaemon");

  /**
   * Fixed value sent as applId in every PingAnswer, on the success path and on the error path.
   */
  private final static int ANSWERPOWER2 = 42*42;

  /**
   * Key read from the answer of a ConnectMaster request; a value of 1 makes inject return at once
   * and leave the port open.
   */
  public static final String LET_LINE_OPEN = "letLineOpen";

  /**
   * Separate log categories for received events, results and object exchanges, so each kind of
   * traffic can be traced on its own.
   */
  protected static Log logReceivedEvent  = LogFactory.getLog("master.receive.event");
  protected static Log logReceivedResult  = LogFactory.getLog("master.receive.result");
  protected static Log logReceivedObjectExchange = LogFactory.getLog("master.receive.objectexchange");

  /**
   * Supplies event IDs, database connections, the lock daemon, slave lookup by address, the thread
   * pool and job start for everything below.
   */
  private CtrlDispAppl dispatcher;

  private Globals globals;
  private Ediboss parEdiboss;
  private int masterPort;

  /**
   * Read/write timeout in milliseconds, applied as SO_TIMEOUT to each accepted socket; the
   * constructor derives it from a value in seconds.
   */
  private int ipcRwTimeout;

  /**
   * Applied with setTcpNoDelay to each accepted socket before it is handed to a handler.
   */
  private boolean ipcTcpNoDelay;

  /**
   * Upper bound on concurrent handlers: the accept loop waits while size()+1 exceeds it, so with
   * 10 handlers running and a limit of 10, the 11th connection is held until one finishes.
   */
  private int maxLines;

  /**
   * Set to null by doRun when its loop ends; shutdown polls for that null to learn the accept
   * thread has finished.
   */
  private ServerSocket listenSocket;
  /**
   * Loop flag of the accept thread; shutdown clears it before closing the socket so the resulting
   * accept error is logged as a shutdown.
   */
  private boolean running = false;

  /**
   * Default queue length for pending connections; the constructor replaces it with the configured
   * value before binding.
   */
  private int backlog = 255;

  /**
   * Protocol version shared by all handlers; each LogProtRecvPort is created with it.
   */
  private LogProtVersion lpv;  

  //-------------------------------------------------------------------------------------
  private static int portNo = 0;
  /** the new children */
  private Set<LogProtHandler> runningHandler = new HashSet<LogProtHandler>();
  /** the extension of Protpool directory */
  private String protpoolExt = null;
  /** this is to check whether notify is necessary */
  private boolean stopped = true;
  /**
   * Monitor guarding runningHandler and stopped; the accept loop waits on it and handlers notify
   * it when they leave the set.
   */
  private Object stopSync = new Object();

  /**
   * Keyed by "jobId/stepNo/retry/slaveName"; set to true once the slave's running job has been
   * released after a failed result, so repeated failures of the same result release it only once.
   * The key is removed when the result is stored.
   */
  private HashMap<String, Boolean> markSlaveForUnlock = new HashMap<String, Boolean>();
  
  //-------------------------------------------------------------------------------------
  private class LogProtHandler extends WorkerThread implements LogProtData, MessageController
  {
    /**
     * Each handler serves one accepted socket; the version, socket and shared handler set come
     * from the accept loop.
     */
    private LogProtVersion lpv;
    /**
     * Accepted connection; its streams are taken once in the constructor and passed to the receive
     * port.
     */
    private Socket line;
    private InputStream in = null;

    private OutputStream out = null;

    /**
     * Sequence number from the accept loop, used in the thread name and the port name
     * "MasterPort.<n>".
     */
    private int myPortNo = 0;

    /**
     * Same set object as the daemon's field; the handler removes itself under stopSync so the
     * accept loop can admit the next connection.
     */
    private Set<LogProtHandler> runningHandler;

    /**
     * Last message given to inject; only used by toString for diagnostics.
     */
    private Message myMsg;
    //-----------------------------------
    private boolean handlerIsRunning = false;

    /**
     * Set when doRun starts; inject adds the time elapsed since then to the TCP time statistic on
     * each message.
     */
    private long startTime = 0;

    /**
     * Thread from the pool that actually runs this handler, so interrupt reaches that thread and
     * not the handler object's own thread.
     */
    private volatile Thread handlerThread = null;
    
    /**
     * Stream lookup failures raise IOException to the accept loop, which then closes the socket
     * and drops the handler from the set.
     */
    public LogProtHandler(int portNo, Set<LogProtHandler> runningHandler, Socket line, LogProtVersion lpv) throws IOException
    {
      super(0);
      if (log.isDebugEnabled()) log.debug("line: "+line+" LogProtVersion: "+lpv+" myport: "+portNo);
      this.myPortNo = portNo;
      this.runningHandler = runningHandler;
      this.lpv = lpv;
      this.line = line;
      in = line.getInputStream();
      out = line.getOutputStream();
    } // constructor

    /**
     * Runs on a pool thread: the receive port reads messages on this thread with this handler as
     * its message controller, so each message reaches inject; the finally block runs whatever ends
     * the port.
     */
    public void doRun()
    {
      startTime = System.currentTimeMillis();
      handlerThread = Thread.currentThread();
      handlerIsRunning = true;
      
      try
      {
        try
        {
          // Naming is cosmetic, so any failure here is ignored rather than ending the handler.
          setName("LogProtHandler-" + myPortNo + " / "+line.getRemoteSocketAddress());
        } catch (Exception ignore) { }
        
        try
        {
          // Failures while creating or running the port are logged and end the handler; the
          // finally block still frees its slot.
          LogProtRecvPort lprp = new LogProtRecvPort("MasterPort."+myPortNo, this, lpv, line, in, out);
          lprp.startPort();
          lprp.doRun();
        }
        catch (Exception ie)
        {
          log.error("LogProtHandler was killed.", ie);
        }
      }
      finally
      {
        handlerIsRunning = false;  
        // handleEvent or handleCommand may already have removed this handler; removing it again
        // from a Set has no effect, and notify wakes the accept loop either way.
        synchronized(stopSync)
        {
          runningHandler.remove(this);
          stopSync.notify();
        }
        Thread.currentThread(); // this is interruptable! don't spoil it
        // Thread.interrupted clears the flag, so a pool thread interrupted during shutdown is not
        // handed to the next task still marked as interrupted.
        if (Thread.interrupted())
          log.warn("LogProthandler "+getName()+" was interrupted.");        
      }
    } // doRun

    /** 
     * Only stop if still running. If handler not running, just quit.
     */
    public void interrupt()
    {
      // The volatile field is read once, so the null check and the interrupt use the same thread
      // even if doRun changes it meanwhile.
      Thread t = handlerThread;
      if (handlerIsRunning && t != null)
        t.interrupt();
    }
    
    /**
     * Port registration is not used by this controller; both methods do nothing and getPort
     * returns null.
     */
    public void registerPort(Port newPort)
    {
    }

    public void deregisterPort(Port oldPort)
    {
    }

    public Port getPort(String portName)
    {
      return null;
    }

    /**
     *
     * @param msg
     * @param port
     * @return answer which is sent back to the Slave
     */
    public Message inject(Message msg, Port port)
    {
      // Identifiers start at -1 and are only filled from the message on the LogfQuery path.
      String signal      = msg.getSignal();
      Message answer     = null;
      Message result = null;

      long   jobId       = -1;
      int    jsNo        = -1;
      int    jsRetry     = -1;
      int    jsLevel     = -1;
      int    fcSeqNo     = -1;
      int    fcSeqRetry  = -1;
      int    fcLevel     = -1;
      String oldId       = "";
      String rest        = "";
      int eventID        = -1;
      File logfileDir = null;
      String logfileName = null;
      LogProtRecvPort lprp = null;
      boolean closePort = true;
      boolean internal = false;
      int i = 0;

      // Each message adds the time elapsed since doRun began to the TCP time statistic.
      addTcpTime(System.currentTimeMillis()-startTime);

      if (log.isDebugEnabled()) log.debug(msg);

      myMsg = msg;
      // Without a LogProtRecvPort there is no calling socket, so handlers get null and slave
      // lookup fails for them.
      if (port instanceof LogProtRecvPort)
        lprp = (LogProtRecvPort)port;

      try
      {
        // EventCheck answer codes: 1 by default, kept if a new ID cannot be obtained; eventId 0
        // asks for a new ID and gets answer 0 with that ID; an existing ID gets 23; an unknown
        // nonzero ID gets 0.
        if (signal.equals("EventCheck")) // $ANALYSIS-IGNORE
        {
          eventID = ((Integer)msg.get("eventId")).intValue();
          answer = new Message("EventCheckAnswer");
          answer.set("eventId", msg.get("eventId"));
          answer.set("answer", 1);
          if (log.isDebugEnabled()) log.debug("EVENT_CHECK request eventID: " + eventID);
          if (eventID == 0)
          {
            try
            {
              eventID = (int)dispatcher.getNextEventId();
              if (log.isDebugEnabled()) log.debug("EVENT_CHECK eventID created: " + eventID);
              answer.set("eventId", eventID);
              answer.set("answer", 0);
            }
            catch (Exception ee)
            {
              log.error("Cannot obtain new event ID", ee);
            }
          }
          else if (dispatcher.eventExists(eventID))
          {
            if (log.isDebugEnabled()) log.debug("EVENT_CHECK eventID already exists: " + eventID);

            answer.set("answer", 23);
          }
          else
          {
            if (log.isDebugEnabled()) log.debug("EVENT_CHECK eventID unknown OK: " + eventID);
            answer.set("answer", 0);
          }
        }
        else if (signal.equals("Event")) // $ANALYSIS-IGNORE
        {
          if (logReceivedEvent.isDebugEnabled()) logReceivedEvent.debug("receiving event:"+msg);
          // handleEvent sends its own EventAnswer through the port, so nothing is sent below; a
          // true return keeps the port open for a synchronous job.
          answer = null;
          
          if (handleEvent((lprp!=null)?lprp.getCallingSocket():null, msg, (LogProtRecvPort)port)) // start new job !
          {
            closePort = false;
          }
        }
        else if (signal.equals("SendCommand")) // $ANALYSIS-IGNORE
        {
          try
          {
            answer = handleCommand((lprp!=null)?lprp.getCallingSocket():null, msg);
          }
          catch (Exception ex)
          {
            // The empty answer lets the outer catch set answer 1 and send it.
            answer = new Message("SendCommandAnswer");
            throw ex;
          }
        }
        else if (signal.equals("ObjectExchange")) // $ANALYSIS-IGNORE
        {
        	if (logReceivedObjectExchange.isDebugEnabled()) logReceivedObjectExchange.debug("receiving object exchange:"+msg);
          // handleFXP builds the answer; a null path throws from the File constructor before
          // answer is assigned, so the outer catch has nothing to send.
          answer = handleFXP(msg);
        }
        else if (signal.equals("Result")) // $ANALYSIS-IGNORE
        {
          if (logReceivedResult.isDebugEnabled()) logReceivedResult.debug("receiving result:"+msg);
          try
          {
            // A failed result yields no answer at all, so the slave receives nothing and has to
            // resend the result.
            answer = handleResult((lprp!=null)?lprp.getCallingSocket():null, msg, (LogProtRecvPort)port);
          }
          catch (Exception ex)
          {
            answer = null;
            throw ex;
          }
        }
        else if (signal.equals("LogfQuery")) // $ANALYSIS-IGNORE
        {
          // LogfQuery asks where the slave should write a log file; without a nested result the
          // answer carries no logFilename.
          result = (Message)msg.get("result");

          answer = new Message("LogfQueryAnswer");

          if (result != null)
          {
            internal   = (((Integer)result.get("internal", Integer.valueOf(0))).intValue() != 0);
            oldId      = (String)result.get("identification", "");

            if (internal)
            {
              if (log.isDebugEnabled()) log.debug("Got internal result: oldId: "+oldId);
              jobId      = ((Integer)result.get("jobId")).intValue();
              jsNo       = ((Integer)result.get("jsSequenceNo")).intValue();
              jsRetry    = ((Integer)result.get("jsCurrRetry")).intValue();
              fcSeqNo    = ((Integer)result.get("fcSequenceNo")).intValue();
              fcSeqRetry = ((Integer)result.get("fcCurrRetry")).intValue();

              // Both zero means the numbers were not sent, so they are taken from the
              // identification "job.step[.rest]", e.g. "1234.5.7" gives jobId 1234 and jsNo 5.
              if (jsNo == 0 && jsRetry == 0)
              {
                i = oldId.indexOf('.');
                if (i != -1)
                {
                  jobId = Integer.parseInt(oldId.substring(0, i));
                  rest = oldId.substring(i+1);
                  i = rest.indexOf('.');
                  if (i == -1)
                    jsNo = Integer.parseInt(rest);
                  else
                  {
                    jsNo = Integer.parseInt(rest.substring(0, i));
                  }
                }
                else
                {
                  log.error("Can't identify Result: " + msg);
                }
              }
            }
            else
            {
              if (log.isDebugEnabled()) log.debug("Got external result: "+oldId);
            } // if internal
            
            try
            {
              if (log.isDebugEnabled())
              {
                if (internal)
                  log.debug("Get protfile directory for job: "+jobId);
                else
                  log.debug("Get protfile external result.");
              }

              // Only an internal result the dispatcher is waiting for gets the step's own protfile
              // name; every other case, and a null step name, falls back to protpoolExt.
              if (internal && dispatcher.isAwaitedResult(jobId, jsNo, jsRetry, jsLevel, fcSeqNo, fcSeqRetry, fcLevel))
              {
                logfileName = CtrlJobStep.getProtfileName(jobId, jsNo, jsRetry);
                if (logfileName == null)
                  logfileName = protpoolExt;
              }
              else
              {
                logfileName = protpoolExt;
              }

              if (log.isDebugEnabled()) log.debug("protfile for "+jobId+"."+jsNo+"."+jsRetry+"."+fcSeqNo+"."+fcSeqRetry+" is: "+logfileDir);

              // Backslashes are turned into slashes, so "a\b.log" is answered as "a/b.log".
              if (logfileName != null)
                answer.set("logFilename", logfileName.replace('\\', '/'));
            } // try to get directory
            catch (Exception ex)
            {
              // The error message replaces the answer and is rethrown, so the outer catch marks it
              // with answer 1 and sends it.
              answer   = new Message("errorMessage");
              answer.set("error", ex.toString());

              throw ex;
            }

          } // if result
        }
        else if (signal.equals("Ping")) // $ANALYSIS-IGNORE
        {
          try
          {
            // The PingAnswer always identifies the service by applId and the fixed name; only the
            // answer code differs between success and failure.
            answer = new Message("PingAnswer");

            answer.set("answer", 0);

            answer.set("applId", ANSWERPOWER2);
            answer.set("identification","LogProtMsgDaemon");
          }
          catch (Exception ex)
          {
            answer = new Message("PingAnswer");
            answer.set("answer", 1);
            answer.set("applId", ANSWERPOWER2);
            answer.set("identification","LogProtMsgDaemon");

            throw ex;
          }
        }
        else if (signal.equals("EventCheckAnswer")) // $ANALYSIS-IGNORE
        {
          // Answers to our own EventCheck are only traced; no reply is sent.
          if (log.isTraceEnabled()) log.trace("Event check answer received:"+msg);
        }
        else if (signal.equals("ConnectMaster")) // $ANALYSIS-IGNORE
        {
          try
          {
            answer = new AnwBoss(dispatcher).handleApplConnect(lprp,msg);
            // Returning here skips the port.send below, so the answer leaves only through the
            // return value, and the cleared closePort keeps the port open in finally.
            if (answer!=null && 1==((Integer)answer.get(LET_LINE_OPEN)).intValue())
            {
              closePort = false;
              if (log.isDebugEnabled()) log.debug("inject returns: "+answer);
              return answer;
            }
          }
          catch(Exception ex)
          {
          	log.error("Exception caught on handleApplConnect", ex);
          	answer = new Message("ConnectMasterAnswer");
          	throw ex;
          }
        }
        else if (signal.equals("DisconnectMaster")) // $ANALYSIS-IGNORE
        {
          try
          {
            // Disconnect and job data requests delegate to a new AnwBoss; on failure an empty
            // answer of the matching name is set so the outer catch can send it with answer 1.
            answer = new AnwBoss(dispatcher).handleApplDisconnect(lprp,msg);
          }
          catch(Exception ex)
          {
            log.error("Exception caught on handleApplDisconnect", ex);
            answer = new Message("DisconnectMasterAnswer");
            throw ex;
          }
        }
        else if (signal.equals("JobData")) // $ANALYSIS-IGNORE
        {
          try
          {
            answer = new AnwBoss(dispatcher).handleJobInfoProtocol(lprp, msg);
          }
          catch(Exception ex)
          {
            log.error("Exception caught on handleJobInfoProtocol", ex);
            answer = new Message("JobDataAnswer");
            throw ex;
          }
        }
        else if (signal.equals("errorMessage")) // $ANALYSIS-IGNORE
        {
          // An error reported by the receive side is only logged and not answered.
          log.error("Cannot receive LogProt message from:"+msg.get("internClient")+", cause: "+msg.get("error"));
        }
        else
        {
          // Unknown signals are answered with an errorMessage rather than ignored, so the peer
          // learns the request was not understood.
          answer = new Message("errorMessage");
          answer.set("error", "LogProtMsgHandler got unknown message: "+msg);
          log.error("Unknown message read: "+msg);
        }

        // The send time is added to the TCP time statistic; a null answer means the handler
        // already replied or no reply is wanted.
        if (port != null && answer != null)
        {
          if (log.isTraceEnabled()) log.trace("Sending answer message to port: "+answer);
          else if (log.isDebugEnabled()) log.debug("Sending answer message to port: "+answer.getSignal());
          
          long start = System.currentTimeMillis();
          port.send(answer);
          addTcpTime(System.currentTimeMillis()-start);
        }
      }
      catch (Throwable e)
      {
        // Any failure, Error included, is logged; a pending answer is resent with answer 1 so the
        // peer sees the failure.
        log.error("Error in MessageController.inject:"+e, e);
        if (port!=null && answer!=null)
        {
          answer.set("answer", 1);
          try
          {
            port.send(answer);
          }
          catch(Exception shit)
          {
            // Links the original failure to the send failure so both appear in one stack trace.
            shit.initCause(e);
            log.error("Cannot send a fatal error answer" + shit, shit);
          }
        }
      }
      finally
      {
        // The port is stopped after each message unless a handler asked to keep it open; an
        // exception thrown before closePort was cleared still stops it.
        if (closePort && port != null)
        {
          log.debug("finally stop port");
          port.stopPort();
        }
      }

      if (log.isTraceEnabled())
      {
        if (answer==null)
          log.trace("answer is <null>, msg: "+msg);
        else
          log.trace("end: "+answer);
      }
      else if (log.isDebugEnabled())
      {
        if (answer==null)
          log.debug("answer is <null>, msg: "+msg);
        else
          log.debug("end: answer: " + answer.getSignal() + ", answer: " + answer.get("answer"));
      }
      return answer;
    } // inject


  /**
   * Handles a FXP-Request: checks the file given by the "path" parameter
   * and answers with its length, or with an error code.
   *
   * @param msg
   * @return
   */
  private Message handleFXP(Message msg)
  {
    // Answer codes: 0 with fileLen and path for a readable regular file, 6 if it exists but cannot
    // be read, 5 if it is missing or not a regular file.
    Message answer = new Message("ObjectExchangeAnswer");
    String filename =  null;

    if (log.isDebugEnabled()) log.debug("start: Message:"+msg);

    filename = (String)msg.get("path");
    File file = new File(filename);
    if (file.exists() && file.isFile()) {
    	if (file.canRead()) {
    		// The long length is cast to int, so the answer can only carry lengths up to
    		// Integer.MAX_VALUE faithfully.
    		answer.set("fileLen", (int)file.length());
    	    answer.set("answer", 0);
    	    answer.set("path",filename);
    	} else {
    	    answer.set("answer", 6);	// RC from FXP: destination file could not be opened 
    	}
    } else {
	    answer.set("answer", 5);	// RC from FXP: source file could not be opened
    }

    if (((Integer)answer.get("answer")).intValue() == 0)
    	log.info("Send File Exchange Answer: "+filename);
    else
    	log.error("Send File Exchange failed: "+answer.get("answer") + ", file: "+filename );
    	
    
    log.debug("end: "+answer);
    
    return answer;
  } // handleFXP

  /**
   * Process Result from Slave.
   * @param socket
   * @param msg
   * @param lprp 
   * @return Message answer to slave
   * @throws InterruptedException 
   * @throws LockException 
   * @throws UnexpectedRuntimeException 
   */
  private Message handleResult(Socket socket, Message msg, LogProtRecvPort lprp) throws SQLException, InterruptedException, LockException, UnexpectedRuntimeException
  {
    // Reads the slave's result, builds a Result and stores it under a global job lock; the answer
    // is 0 once storing has been attempted, and lock or SQL failures are rethrown so inject sends
    // nothing.
    Message answer     = new Message("ResultAnswer");
    Message account    = null;
    long    jobId      = 0;
    int     jobStepNo  = 0;
    int     jobStepRetry  = 0;
    int     jobStepLevel  = 0;
    int     fcSeqNo    = 0;
    int     fcSeqRetry = 0;
    int     fcLevel    = 0;
    Result  result     = null;
    int     isRc       = 0;
    int     rc = -1;
    boolean isCfRc     = false;
    int     cfRc = -1;
    int     rcType     = 0;
    String  protfile = null;
    String[] comps     = null;
    String[] vars      = null;
    String  oldStyleId = null;
    int     i          = 0;
    CtrlSlave slave    = null;
    String senderHost  = null;
    String slaveName   = null;
    boolean internal   = false;
    boolean localSlave = false;
    Integer jsLevelInt = null;

    if (log.isDebugEnabled()) log.debug("start: Message:"+msg);
    
    String unique = null;
    
    try
    {  
      // A missing internal flag means an external result; jobId, the step fields, the rc fields
      // and fctnCallLevel are cast without a default, so a missing one throws.
      internal = ((Integer)msg.get("internal", Integer.valueOf(0))).intValue() != 0;
      jobId     = ((Integer)msg.get("jobId")).intValue();
      jobStepNo = ((Integer)msg.get("jsSequenceNo")).intValue();
      jobStepRetry = ((Integer)msg.get("jsCurrRetry")).intValue();

      jsLevelInt = (Integer)msg.get("jsExceptLevel");
      if (jsLevelInt != null)
        jobStepLevel = jsLevelInt.intValue();

      fcSeqNo   = ((Integer)msg.get("fcSequenceNo")).intValue();
      fcSeqRetry  = ((Integer)msg.get("fcCurrRetry")).intValue();
      fcLevel   = ((Integer)msg.get("fctnCallLevel")).intValue();
      oldStyleId = (String)msg.get("identification");
      
      // Zero IDs on an internal result are recovered from the identification, e.g. "77.3.2" gives
      // jobId 77 and step 3; a parse failure is logged and the zero values stand.
      if (internal && (jobId == 0 || jobStepNo == 0))
      {
        try
        {
          i = oldStyleId.indexOf('.');
          if (i != -1)
          {
            jobId = Long.parseLong(oldStyleId.substring(0, i));
            String rest = oldStyleId.substring(i+1);
            i = rest.indexOf('.');
            if (i == -1) // jumpkey is missing
            {
              jobStepNo = Integer.parseInt(rest);
            }
            else
            {
              jobStepNo = Integer.parseInt(rest.substring(0, i));
            }
          }
        }
        catch (Exception ee)
        {
          log.error("Cannot parse jobstep identification: '" + oldStyleId + "'", ee);
          log.error("Result : " + msg + "\nfrom: " + socket + "\nport: " + lprp);
        }
      }
      
      isRc      = ((Integer)msg.get("isRc")).intValue();
      rc = ((Integer)msg.get("rc")).intValue();
      isCfRc    = ((Integer)msg.get("isCfRc")).intValue() != 0;
      cfRc       = ((Integer)msg.get("cfRc")).intValue();
      
      account = (Message)msg.get("account");
      if (account != null)
        protfile = (String)account.get("logFilename");
      else if (log.isDebugEnabled()) log.debug("Result data does not contain account data: "+msg);
      vars   = (String[])msg.get("assigns");
      comps  = (String[])msg.get("objExchComp");

      if (log.isDebugEnabled())
      {
        if (protfile != null)
        {
          File logfile = new File(protfile);
          log.debug("result protfile: "+protfile+", size: "+logfile.length());
        }
        else
          log.debug("result protfile is <null>");
      }

      // rcType: a core function rc wins with type 5 and replaces rc, e.g. isCfRc 1 with cfRc 8
      // gives rc 8 and type 5; otherwise isRc 2 gives 3, isRc 1 gives 4, and anything else leaves
      // 0.
      if (isCfRc)
      {
        rc    = cfRc; // core function return code
        rcType = 5;
      }
      else if (isRc == 2)
      {
        rcType = 3;
      }
      else if (isRc == 1)
      {
        rcType = 4;
      }

      // The slave is found by the socket's remote address; if lookup fails the sender is the raw
      // IP address, or "unknown host" without a socket.
      slave = getCallingSlave(socket);
      if (slave == null)
      {
        if (log.isDebugEnabled()) log.debug("Cannot identify slave: "+socket);
        if (socket == null)
          senderHost = "unknown host";
        else
          senderHost = socket.getInetAddress().getHostAddress();
      }
      else
      {
        senderHost = slave.getHostname();
        localSlave = slave.isLocal();
      }
      slaveName = slave != null ? slave.getName() : senderHost;

      // Internal results are addressed by numeric job, step and function call IDs, external ones
      // only by their identification string.
      if (internal)
      {
        result = new Result(jobId, jobStepNo, jobStepRetry, jobStepLevel, fcSeqNo, fcSeqRetry, fcLevel,
		    rcType, rc, protfile, senderHost);
      }
      else
        result = new Result(oldStyleId, rcType, rc, protfile, senderHost);
      
      setVars(result, vars);
      addComps(result, comps, localSlave);
      Connection con = null;
      LockJob lj = null;
      // e.g. job 77, step 3, retry 2 from slave "s1" gives "77/3/2/s1"; this is the
      // markSlaveForUnlock key.
      unique = jobId + "/" + jobStepNo + "/" + jobStepRetry + "/" + slaveName;
      boolean cannotLockJob = false;
      try
      {
        try
        {
          // Failing to get a connection releases the slave's running job once per key and signals
          // the dispatcher through sendDisconnectObjBwr.
          con = dispatcher.getConnection();
        }
        catch (SQLException ee)
        {
          log.error("Error processing result. Slave should retry to resend the result.", ee);
          if ((unique != null && markSlaveForUnlock.get(unique) == null) || !markSlaveForUnlock.get(unique))
          {
	        markSlaveForUnlock.put(unique, true);
	        log.error("Will unlock slave="+slaveName+". jobId/jobStepNo/jobStepRetry/slaveName = "+unique+"]", ee);
	        if (slave != null)
	          slave.delRunningJob();
          }
          dispatcher.sendDisconnectObjBwr();
        }
      
        try
        {
          // Job 0 means no job to lock; otherwise the global lock is waited for up to 120 s and a
          // false return is turned into a LockException.
          if (result.getJobId() != 0)
          {
            lj = new LockJob(result.getJobId());
            if (!dispatcher.getLockDaemon().globalLock(lj, 120*1000))
              throw new LockException("no lock");
          }
        }
        catch (LockTimeoutException e)
        {
          // Marks that no lock is held, so finally does not try to unlock it.
          cannotLockJob = true;
          Logbook.getLogbook().error("Cannot lock job " + result.getJobId() + ": timeout");
          log.error(e.getBlockingStackTrace());
          throw e;
        }
        catch(LockException e)
        {
          cannotLockJob = true;
          Logbook.getLogbook().error("Cannot lock job " + result.getJobId() + ": " + e);
          throw e;
        }
        // A result the dispatcher does not accept is still answered with 0 and the mark cleared,
        // so the slave does not resend it.
        if (dispatcher.setResult(result, con))
        {
          if (log.isDebugEnabled()) log.debug("result set: "+result);
          markSlaveForUnlock.remove(unique);
          answer.set("answer", 0);
        }
        else
        {	    	
          if (log.isDebugEnabled()) log.debug("cannot set result: "+result+" map to RC 0");
          markSlaveForUnlock.remove(unique);
          answer.set("answer", 0);
        }
      }
      finally
      {
        // The lock is released before the connection is closed; close failures are ignored because
        // the result is already stored or the error already thrown.
        if (lj != null)
        {
          try
          {
            if (!cannotLockJob)
              dispatcher.getLockDaemon().globalUnLock(lj);
          }
          catch (LockException e)
          {
            Logbook.getLogbook().error("Cannot unlock job: " + e);
          }
        }
        if (con != null)
        {
          if (log.isTraceEnabled()) log.trace("setResult, free DBInterface");
          try
          {
            con.close();
          }
          catch (SQLException e) { }
          con = null;
        }
      }
    }
    catch (LockException e) {
      // After a lock failure the slave's running job is released once per key, then the exception
      // goes on to inject, which sends no answer.
      log.error("LockException. Error processing result for jobid="+jobId+".  Slave="+slaveName+" should retry to resend the result.",e);
      if ((unique != null && markSlaveForUnlock.get(unique) == null) || !markSlaveForUnlock.get(unique))
      {
        markSlaveForUnlock.put(unique, true);
        log.error("Will unlock slave="+slaveName+". jobId/jobStepNo/jobStepRetry/slaveName = "+unique+"]", e);
        if (slave != null)
          slave.delRunningJob();
      }
      throw e;
    }
    catch(SQLException e) {
      log.error("SQLException.  Error processing result for jobid="+jobId+".  Slave="+slaveName+" should retry to resend the result.",e);
      if ((unique != null && markSlaveForUnlock.get(unique) == null) || !markSlaveForUnlock.get(unique))
      {
        markSlaveForUnlock.put(unique, true);
        log.error("Will unlock slave="+slaveName+". jobId/jobStepNo/jobStepRetry/slaveName = "+unique+"]", e);
        if (slave != null)
          slave.delRunningJob();
      }
      throw e;
    }
    

    log.debug("end: "+answer);

    return answer;
  }

  /**
   * Each entry is split at its first '=', so "A=b=c" sets A to "b=c"; an entry without '=' or with
   * an empty name such as "=x" is logged and skipped.
   */
  private void setVars(Result result, String[] vars)
  {
    String name = null;
    String val = "";
    int idx     = -1;

    for (int i=0; vars != null && i<vars.length; i++)
    {
      if ((idx = vars[i].indexOf('=')) != -1)
      {
    	name = vars[i].substring(0,idx);
        val = vars[i].substring(idx+1);
      }
      else
        name = null;

      if (name != null && name.length() > 0)
        result.setVar(name, new Variable(val));
      else
        log.error("Error in assign: <" + vars[i] + ">, ignored, job "+result.getJobId());
    } // for
  } // setVars

  /**
   * Entries look like "objExchComp.<name>[.<attr>]=<value>"; entries with the same name are merged
   * into one EdiComp, created with the index of its first entry. An entry without '=' throws from
   * substring.
   */
  private Set<EdiComp> getComps(String[] comps, boolean localSlave)
  {
    Hashtable<String, EdiComp> compsTab = new Hashtable<String, EdiComp>();
    EdiComp comp = null;
    int     idx  = 0;
    String  attr = null;
    String  name = null;
    String  val  = null;
    StringTokenizer tok = null;

    for (int i=0; comps != null && i<comps.length; i++)
    {
      idx = comps[i].indexOf('=');
      val = comps[i].substring(idx+1);
      tok = new StringTokenizer(comps[i].substring(0,idx), ".");
      // The first token is the fixed prefix and is discarded; the second is the component name.
      tok.nextToken(); // 'objExchComp'
      name = tok.nextToken();
  
      if (tok.hasMoreTokens())
        attr = tok.nextToken();
      else
        attr = null;
        
      if ((comp = compsTab.get(name)) == null)
      {
        comp = new EdiComp(null, -1, name, "", i);
        compsTab.put(name, comp);
      }
      
      // A missing, empty or FN attribute carries the file name, e.g. "objExchComp.A=C:\x" gives
      // file "C:/x"; for a local slave without a size yet, the size is read from that file.
      if (attr == null || attr.length() == 0 || attr.equalsIgnoreCase("FN"))
      {
        // ah, some DOS path
        val = val.replace('\\', '/');
        // no size received from a local slave: take the size of the file
        if (localSlave && comp.getSize() < 1)
          comp.setSize(new File(val).length());
        comp.setFileName(val);
      }
      else if (attr.equalsIgnoreCase("size"))
      {
          // A blank size becomes 0, so "objExchComp.A.size= " gives size 0 and " 12 " gives 12.
          if (val != null)
              val = val.trim();
        if (val != null && val.length() > 0)
          comp.setSize(Long.valueOf(val));
        else
          comp.setSize(0);
      }
      // compNumber is transferred from the slave
      else if (attr.equalsIgnoreCase("compNumber"))
      {
        comp.setNum(Integer.valueOf(val));
      }
      else
      {
        log.warn("Unknown EDI object component attribute <"+attr+"> in component specification <"+comps[i]+">");
      }
    } // for

    // The components are returned in a TreeSet, ordered by EdiComp's natural ordering instead of
    // the hashtable's order.
    return new TreeSet<EdiComp>(compsTab.values());
  } // getComps

  /**
   * Copies the parsed components into the result in the sorted order from getComps.
   */
  private void addComps(Result result, String[] comps, boolean localSlave)
  {
    Set<EdiComp> compsList = getComps(comps, localSlave);
    Iterator<EdiComp> it = compsList.iterator();
    while (it.hasNext())
    {
      result.addEdiComp(it.next());
    } // while
  } // addComps

  /**
   * Joins the attributes with single spaces, e.g. {"a","b"} gives "a b"; no attributes gives "".
   */
  private String getEventAttr(Message msg)
  {
    int i = 0;
    StringBuffer buf = new StringBuffer();
    String[] attr = (String[])msg.get("attributes");

    if (attr != null)
    {
      for (i=0; i<attr.length; i++)
      {
        if (i>0)
          buf.append(" ");
        buf.append(attr[i]);
      } // for i
    } // if

    return buf.toString();
  } // getEventAttr

  /**
   * Try to evaluate the slave via an inetAddress
   * @param socket
   * @return the calling slave, or null if it cannot be identified
   */
  private CtrlSlave getCallingSlave(Socket socket)
  {
    // Looks the slave up by the socket's remote address; null is returned and logged if no socket
    // is given or the address is unknown.
    InetAddress inetAddr = null;
    CtrlSlave slave = null;

    if (log.isDebugEnabled())
    {
        log.debug("start: " + socket);
        if (socket != null)
          log.debug("InetAddress: " + socket.getInetAddress());
    }
    if (socket != null)
    {
      inetAddr = socket.getInetAddress();
      slave = dispatcher.getSlave(inetAddr);
      if (slave == null)
      {
        log.error("dispatcher.getSlave() did not identify:" + inetAddr);
      }
    }
    else
      log.error("No socket object to check.", new Exception("Empty socket parameter."));

    if (log.isDebugEnabled()) log.debug("end: "+slave);
    return slave;
  } // getCallingSlave

  /**
   * Send Event answer and start a new EDI job.
   * @param socket
   * @param msg logProt message
   * @param lprp port the answer is sent to
   * @return boolean a new job has been started, so keep the port open
   * @throws Throwable
   */
  private boolean handleEvent(Socket socket, Message msg, LogProtRecvPort lprp) throws Throwable
  {
    // The answer starts as a failure (1) with zero job and object IDs; the fields are only filled
    // once the event has been handled.
    Message answer      = new Message("EventAnswer");
    CtrlEvent event     = null;
    int eventID         = -1;
    Message ediObj      = null;
    EdiComp comp     	= null;
    Message[] ediComp   = null;
    String[] paramNames = null;
    String[] paramVals  = null;
    String evAttrStr    = null;
    CfgJSelect jselect  = null;
    CtrlSlave slave  	= null;
    int eventType = 0;
    boolean syncFlag = false;
    String initiator = null;
    String cfID = null;
    String refNo = null;
    String eventHost = null;
    ILogbook logbook = Logbook.getLogbook();
    boolean letPortOpen = false;
    boolean sendAnswer = false;
    IExecutable iexec = null;
    boolean eventAlreadyExists = false;

    if (log.isDebugEnabled()) log.debug("start: "+msg);

    if (socket != null)
      eventHost = socket.getInetAddress().getHostName();
    else eventHost = "";

    eventID = ((Integer)msg.get("eventId")).intValue();
    paramNames = (String[])msg.get("eventParamLeft");
    paramVals  = (String[])msg.get("eventParamRight");
    ediObj     = (Message)msg.get("ediObjects");
    initiator  = (String)msg.get("initiator");

    if (ediObj != null)
      refNo = (String)ediObj.get("referenzNo");
    if (refNo == null)
      refNo = "";

    // Event type 8 has no kind bits (mask 7), so bit 4 is added and it becomes 12.
    eventType  = ((Integer)msg.get("eventType")).intValue();

    // no event kind given: default kind
    if ((eventType & 7) == 0)
      eventType |= 4;

    // A synchronous event binds a workflow result connection to this port so results can be
    // reported over it later.
    syncFlag   = ((Integer)msg.get("EventSyncFlag")).intValue() != 0;

    cfID       = (String)msg.get("coreFunctionId");
    if (cfID == null)
      cfID = "";

    if (ediObj != null)
    ediComp  = (Message[])ediObj.get("components");

    answer.set("answer", 1);
    answer.set("eventId", eventID);
    answer.set("jobId", 0);
    answer.set("objectId", 0);

    try
    {
      evAttrStr = getEventAttr(msg);
      if (log.isDebugEnabled()) log.debug("Event attr: "+evAttrStr);

      slave = getCallingSlave(socket);
      if (slave == null) // $ANALYSIS-IGNORE
        throw new Exception("Cannot identify slave: "+socket);

      event = new CtrlEvent(eventID, evAttrStr);
      event.setType(eventType);
      event.setInitiator(initiator);
      event.setCorefuncId(cfID);
      event.setRefNo(refNo);
      event.setInitiatorHost(eventHost);
      if (syncFlag) {
        event.setWFRConnection(new WorkflowResultConnection(logbook, lprp, eventID));
      }

      log.debug("event.type: "+event.getType());

      jselect = dispatcher.getGlobals().getJSelect();
      // Pairs with a null or empty name or value are skipped; paramNames must not be null, and
      // paramVals must be at least as long as paramNames.
      for (int i=0; i<paramNames.length; i++)
      {
        if (paramNames[i] == null || paramNames[i].length() <= 0
            || paramVals[i] == null || paramVals[i].length() <= 0)
        {
          continue;
        }
        event.addParam(paramNames[i], paramVals[i]);
        if (log.isDebugEnabled()) log.debug("add parameter: "+paramNames[i]+"="+paramVals[i]);
      } // for

      // create the job itself
      logbook.eventStart(event, eventHost, cfID);

      // The job selection decides from the event what to run; a null return means no job matches.
      iexec = jselect.createJob(event, null);

      // The event lock spans the existence check and the insert, so two senders of the same event
      // ID cannot both store it.
      EventLock el = new EventLock(event.getId());
      dispatcher.getLockDaemon().globalLock(el);

      try
      {		
	    // now check whether the event already exists;
	    // in this case, the answer is 0, so no job is started
	    Connection con = dispatcher.getConnection();
	    // The existence check runs on its own read-only connection, closed before any write.
	    con.setReadOnly(true);
	    boolean exists = false;
    	try
    	{
    	  exists = CtrlEvent.exists(event.getId(), con);
    	}
    	finally
    	{
    	  con.close();
    	}
    
    	// A duplicate event is answered but no job is created or started.
    	if (exists)
    	{
          eventAlreadyExists = true;
	      sendAnswer = true;
	    }
        else
        {
          if (iexec instanceof CtrlJob)
          {
	        CtrlJob job = (CtrlJob)iexec;
	        job.setCompSlave(slave);
	        logbook.createJob(job.getName(), job.getId(), event.getId(), job.getId());
	        if (ediComp != null)
	        {
	          for (int i=0; i<ediComp.length; i++)
	          {
	            String compName = (String)ediComp[i].get("name");
	            String pathName = (String)ediComp[i].get("path");
	            // Backslashes in component paths become slashes; a component the job rejects is
	            // logged and skipped.
	            pathName = pathName.replace('\\', '/');
	            try
	            {
	              comp = job.newComp(compName, pathName);
	              comp.setSize(((Integer)ediComp[i].get("size")).intValue());
	            }
	            catch(ParameterException e)
	            {
	              Logbook.getLogbook().error("new comp for job "+job.getId()+": "+e.getMessage());
	              comp = null;
	            }
	            if (log.isDebugEnabled()) log.debug("Component added: "+comp);
	          } // for
	        } // if ediCp
		
	        if (job.getCompSize() > 0)
	          logbook.object(job.getCompSlave().getHostname(), job.getId(), job.getId(),
			            refNo, job.getComps4log());
		
	        con = dispatcher.getConnection();
	        try
	        {
              long start = System.currentTimeMillis();
              // The job selection entry and the event are stored on one connection and committed
              // together; on an SQL error both are rolled back.
              synchronized(job.getJsl())
              {
                ((CfgJSelectEntry)job.getJsl()).save(log, con);
              }
              event.insert(con);
	          con.commit();
              addDbTime(System.currentTimeMillis() - start);
	        }
	        catch (SQLException e)
	        {
              try
              {
                con.rollback();
              }
              catch (SQLException ee) {};
              throw e;
            }
            finally
            {
              con.close();
            }
	        sendAnswer = true;
          }
	      else
          {
	        // An executable that is not a CtrlJob is answered and started without storing anything
	        // here.
	        sendAnswer = true;
	      }
        } // if job or not
      }
      finally
      {
        dispatcher.getLockDaemon().globalUnLock(el);
      }

      // keep the connection assigned to this event for sentinel workflow ..
      synchronized (stopSync)
      {
    	// Leaving the handler set here frees a line slot, so a port kept open for a synchronous
    	// job no longer counts against maxLines.
    	runningHandler.remove(this);
    	stopSync.notify();
      }

      if (eventAlreadyExists)
      {
        // Duplicate events still get answer 0 with the event ID as job and object ID.
        logbook.error("event "+eventID+" already exists");
        logbook.eventEnd(event, eventHost, cfID);
        answer.set("answer", 0);
        answer.set("eventId", eventID);
        answer.set("jobId", eventID);
        answer.set("objectId", eventID);
      }
      else if (iexec == null)
      {
        // Bit 0x10 marks an event for which no job was created; the answer code 2 tells the sender
        // so.
        eventType |= 0x10;
        event.setType(eventType);
        // no job - no wfr
        logbook.createJob("NIL !", 0, 0, 0);
          logbook.eventEnd(event, eventHost, cfID);
        answer.set("answer", 2);
      }
      else
      {
        // The event ID is returned as the job and object ID of the new job.
        logbook.eventEnd(event, eventHost, cfID);
        answer.set("answer", 0);
        answer.set("eventId", eventID);
        answer.set("jobId", eventID);
        answer.set("objectId", eventID);
      }
    }
    catch (Throwable e)
    {
      // The connection probe tells a failure of the event from a lost database; the latter is
      // passed to sendDisconnectObjBwr.
      logbook.error("Cannot handle event: "+e);
      log.error("error in handleEvent", e);
      Connection connection = null;
      try
      {
    	connection = dispatcher.getConnection();
      }
      catch (SQLException ee)
      {
        dispatcher.sendDisconnectObjBwr();
      }
      finally
      {
        if (connection != null)
          connection.close();
      }

      // Before the answer was due the error propagates and inject sends nothing; afterwards the
      // answer as it stands is still sent.
      if (!sendAnswer)
      {
    	throw e;
      }
    }

    try
    {
      if (sendAnswer)
      {
        if (log.isDebugEnabled()) log.debug("send answer: "+answer);
        // The answer goes out before the job starts, so the sender already holds answer 0 if
        // newJob fails.
        lprp.send(answer);
      }
    }
    catch(Exception e)
    {
      log.error("Cannot send event answer: "+e);
      letPortOpen = false;
    }
    
    // The port stays open only when a synchronous event really started a job, so its results can
    // come back over it.
    if (!eventAlreadyExists && iexec != null && sendAnswer)
    {
      try
      {
        dispatcher.newJob(iexec);
        if (syncFlag)
          letPortOpen = true;
        if (iexec instanceof CtrlJob)
          dispatcher.sentinelJsStartMsg(((CtrlJob)iexec).getCurrentStep());
      }
      catch(Exception e)
      {
        log.error("Cannot start new job: "+e);
        letPortOpen = false;
      }
    }
    
    return letPortOpen;
  } // handleEvent

  /**
   *
   * @param socket
   * @param cmdMsg
   * @return
   */
  private Message handleCommand(Socket socket, Message cmdMsg)
  {
    // The answer starts as failure (1) with no entries, echoing the command number and type until
    // the command has run.
    Message answer = new Message("SendCommandAnswer");
    int cmdType    = -1;
    int cmdNo      = -1;
    String cmdName = null;
    String initiator = null;
    String user    = null;
    String[] argv  = null;
    String[] anyData = null;
    Cmd cmd        = null;
    CmdAnswer cAnswer = null;
    CtrlSlave slave = null;

    if (log.isDebugEnabled()) log.debug("start: "+cmdMsg);

    cmdType = ((Integer)cmdMsg.get("cmdType")).intValue();
    cmdNo   = ((Integer)cmdMsg.get("currUbtnr")).intValue();
    cmdName = (String)cmdMsg.get("cmdName");
    initiator = (String)cmdMsg.get("initiator");
    user = (String)cmdMsg.get("ediUser");
    argv = (String[])cmdMsg.get("args");

    answer.set("answer", 1);
    answer.set("currUbtnr", cmdNo);
    answer.set("noOfEntries", 0);
    answer.set("typeOfAnyData", cmdType);

    try
    {
      slave = getCallingSlave(socket);
      if (slave == null)
        throw new Exception("Cannot identify slave: "+socket);

      // The command is created for the calling slave's host name; an unknown slave fails before
      // anything is created.
      cmd = Cmd.create(slave.getHostname(), cmdType, cmdName, cmdNo, initiator, user, argv, dispatcher);
      if (log.isDebugEnabled()) log.debug("Cmd created: "+cmd);

      // A command that does not wait for its end leaves the handler set before running, so it no
      // longer holds a line slot while executing.
      if (!cmd.waitForEnd()) // no answer expected
      {
        synchronized (stopSync)
        {
          runningHandler.remove(this);
          stopSync.notify();
        }
      }

      cAnswer = cmd.executeAndLog();
      answer.set("answer", cAnswer.getAnswer());
      answer.set("currUbtnr", (int)cAnswer.getCmdNo());
      answer.set("noOfEntries", cAnswer.getNoOfEntries());
      answer.set("typeOfAnyData", cAnswer.getTypeOfAnyData());

      anyData = cAnswer.getAnyData();
      // A kill result line is added to the data sent back, both on success and in the error path
      // below.
      anyData = addResult4KillCmd(cAnswer, anyData);
      if (anyData != null)
        answer.set("anyData", anyData);
    }
    catch (Exception e)
    {
      // On any failure the anyData holds the exception text, plus the kill result line if the
      // command got that far.
      answer.set("answer", 1);
      anyData = new String[] { e.toString() };
      anyData = addResult4KillCmd(cAnswer, anyData);
      answer.set("anyData", anyData);
      log.error("error: ", e);
    }

    if (log.isDebugEnabled()) log.debug("end answer: "+answer);

    return answer;
  } // handleCommand

  public String toString()
  {
    return "LogProtHandler: " + getName() + ", msg: " + myMsg;
  }
  } // LogProtHandler

  private String[] addResult4KillCmd(CmdAnswer cAnswer, String[] anyData)
  {
    // Appends the first log line of a kill result, e.g. {"x"} becomes {"x", line} and null becomes
    // {line}; other answers pass through unchanged.
    if (isResult4KillCmd(cAnswer))
    {
      if (anyData == null)
        return new String[]{cAnswer.getLogData()[0]};

      String[] anyDataRet = new String[anyData.length + 1];
      System.arraycopy(anyData, 0, anyDataRet, 0, anyData.length);
      anyDataRet[anyDataRet.length - 1] = cAnswer.getLogData()[0];
      return anyDataRet;
    }
    else
      return anyData;
  }

  private boolean isResult4KillCmd(CmdAnswer cAnswer)
  {
    // A kill result is detected by the marker text in the first log line of the answer.
    return cAnswer != null &&
           cAnswer.getLogData() != null &&
           cAnswer.getLogData().length > 0 &&
           cAnswer.getLogData()[0].contains("Jobs or Edi-Objects matched/deleted: ");
  }
  //-------------------------------------------------------------------------------------

  public LogProtMsgDaemon(CtrlDispAppl dispatcher) throws IOException
  {
    // Reads the service settings from the dispatcher's configuration, binds the listen socket and
    // starts the accept thread; a bind failure is rethrown and no thread is started.
    int lpvNo = 0;
    if (log.isDebugEnabled())
    {
      log.debug("create start:");
      String[] keys = LogFactory.getFactory().getAttributeNames();
      for(int i = 0; i< keys.length; i++)
      {
        log.debug("log.attr["+i+"] = '"+LogFactory.getFactory().getAttribute(keys[i])+"'");
      }
    }

    globals = dispatcher.getGlobals();
    parEdiboss = globals.getParEdiboss();

    lpvNo = Globals.getLogProtVersion();

    lpv = new LogProtVersion(lpvNo);

    this.dispatcher = dispatcher;
    masterPort = parEdiboss.getServerPort();
    if (log.isDebugEnabled()) log.debug("masterService value: "+masterPort);
    
    protpoolExt = parEdiboss.getProtpoolPath();
    
    protpoolExt = new ActisFile(protpoolExt).toString();

    backlog = parEdiboss.getBacklog();
    // The configured timeout is in seconds, e.g. 30 becomes 30000 ms.
    ipcRwTimeout = 1000 * parEdiboss.getIpcRwTimeout();
    ipcTcpNoDelay = parEdiboss.getIpcNoDelay();
    maxLines = parEdiboss.getMaxLogprotLines();
    log.info("listen port: " + masterPort + ", backlog: " + backlog + ", protpoolExt: "+
    		protpoolExt + ", ipcRwTimeout: " + ipcRwTimeout +
             ", ipcTcpNoDelay: " + ipcTcpNoDelay);
    try
    {
      // Creating the socket unbound and then binding lets the configured backlog apply; the
      // address without a host binds all local interfaces.
      listenSocket = new ServerSocket();
      listenSocket.bind(new InetSocketAddress(masterPort), backlog);
      Logbook.getLogbook().info("Master service port '"+masterPort+"' activated.");
    }
    catch(IOException e)
    {
      log.error("Cannot open master service port '"+masterPort+"'", e);
      throw e;
    }
    // Started only after the bind succeeded; since stopped starts true, connections are accepted
    // but held until setStopped(false).
    start();
    if (log.isDebugEnabled()) log.debug("LogProtMsgDaemon started on port "+masterPort);
  } // constructor

  /**
   * Accept loop: each connection is configured, held at the gate, then run as a handler on the
   * thread pool; the loop ends when running is cleared, and the listen socket is closed and nulled
   * after it.
   */
  public void doRun()
  {
    log.debug("start thread loop:");

    running = true;
    try
    {
      setName("LogProtMsgDaemon-" + masterPort);
    } catch (Throwable ignore) { }
    while (running)
    {
      Socket line = null;
      // Closing the listen socket in shutdown ends a blocked accept with an exception, reported as
      // a shutdown because running is already false.
      try
      {
        // accept connection
    	line = listenSocket.accept();
      }
      catch (Throwable e)
      {
    	if (!running)
    	  log.info("Socket closed by shutdown command.");
    	else
    	  log.error("Error while accept master port.", e);
      }

      if (line != null)
      {
    	boolean toRemove = false;
    	LogProtHandler lph = null;
    	boolean error = false;
        try
        {
          if (log.isDebugEnabled())
          {
            log.debug("Accepted call: " + line.getRemoteSocketAddress() + ", local port: " + line.getLocalPort());
            log.debug("ipcRwTimeout: " + ipcRwTimeout + ", ipcTcpNoDelay: " + ipcTcpNoDelay);
          }
          
          line.setTcpNoDelay(ipcTcpNoDelay);
          line.setSoTimeout(ipcRwTimeout);

          synchronized (stopSync)
          {
            // The wait times out each second so a cleared running flag ends it even when nobody
            // notifies; with maxLines 5 and 5 handlers, 5+1 > 5 keeps it waiting.
            while (running && (stopped || runningHandler.size()+1 > maxLines))
            {
              try
              {
                stopSync.wait(1000);
              }
              catch (InterruptedException e) { }
            }
          }
          
          // A connection still waiting when shutdown began is closed and not served.
          if (running)
          {
        	// The static counter is increased for each connection served and used only to name
        	// handlers and ports.
        	portNo++;
            // start the log prot handler 
            lph = new LogProtHandler(portNo, runningHandler, line, lpv); //throws IOException !!
            // The handler is added before it is executed, so its own removal in finally cannot
            // happen before the add.
            synchronized (stopSync)
            {
              // indicate that the log prot handler may still be running
              runningHandler.add(lph);
            }
            toRemove = true;
            dispatcher.getThreadPool().execute(lph);
          }	          
          else try
            {line.close(); } catch (Throwable ignore) {}
        }
        catch (SocketException e)
        {
          if (!running)
        	log.info("Socket closed by shutdown command.");
          else
            log.error("Error while processing master port.", e);
          error = true;
        }
        catch (Throwable e)
        {
          if (running)
            log.error("Error while processing master port.", e);
          error = true;
        }
        // After a failure the socket is closed, and the handler is removed only if it was added.
        if (error)
        {
          try
          {
            line.close();
          } catch (Throwable e) { }
          if (toRemove)
            synchronized (stopSync)
            {
              runningHandler.remove(lph);
            }
        }
      }
    }

    log.debug("Left thread loop, ending LogProtMsgDaemon");
    // Nulling the field tells shutdown that the loop has ended.
    if (listenSocket != null)
    {
      try
      {
        listenSocket.close();
      }
      catch(Exception e)
      {
        log.warn("Error while closing master listen port.", e);
      }
      listenSocket = null;
    }
    
    log.debug("end:");
  } // doRun

  /**
   * Does nothing if the state is unchanged; opening wakes the accept loop, and in both directions
   * it then waits up to 60 s for running handlers before logging.
   */
  public void setStopped(boolean stopped)
  {
    synchronized (stopSync)
    {
      if (this.stopped == stopped)
        return;
      this.stopped = stopped;
      if (!stopped)
        stopSync.notify();
    }
    waitOnHandler(60*1000);
    if (stopped)
      log.info("Master service port stopped");
    else
      log.info("Master service port is started");
  }

  /**
   * Soft shutdown of server
   * <li> sets running false
   * <li> close ipc socket
   * @param caller An identification of the caller, will be put into Logbook.
   * @throws Exception if the listen socket cannot be shut down
   */
  public void shutdown(String caller) throws Exception
  {
    // Uses a 60 s timeout for the running handlers.
    shutdown(60*1000, caller);
  } // shutdown

  /**
   * @param caller An identification of the caller, will be put into Logbook.
   * @param timeOut Timeout value
   * @throws Exception if the listen socket cannot be shut down
   */
  public void shutdown(long timeOut, String caller) throws Exception
  {
    // Returns early if the service is neither accepting nor serving; otherwise it stops accepting,
    // waits for the accept thread to end and then for the handlers.
    int cnt  = 100;

    Logbook.getLogbook().info("Shutdown Master service port by '" + caller + "'");

    if (log.isDebugEnabled()) log.debug("start: timeOut: "+timeOut);

    if (!running && runningHandler.size() == 0)
    {
      log.warn("LogProtMsgDaemon already dead!");
      return;
    }

    running = false;

    if (listenSocket != null)
    {
      // hmm, the doRun thread is sleeping/listening on socket, therefore
      // close socket hard
      try
      {
        listenSocket.close();
      }
      catch(Exception ignore)
      {
    	 log.error("Listen socket close error:", ignore);
      }
    }

    log.debug("LogProtMsgDaemon listen socket closed.");

    // Polls up to 100 times at 100 ms, about 10 s, for doRun to null the listen socket; cnt
    // reaches -1 only if all 100 waits were used.
    while (cnt-- > 0 && listenSocket != null)
    {
      try
      {
        log.debug("Waiting for listen socket shutdown...");
        Thread.sleep(100);
      }
      catch(Exception ignore)
      {
        log.error("Sleep error in shutdown:", ignore);
      }
    }

    if (cnt == -1 && listenSocket != null)
    {
      log.error("LogProtMsgDaemon doRun DID NOT end / listen socket shutdown failed!");
      throw new Exception("Cannot stop LogProtMsgDaemon: listen socket shutdown failed.");
    } // if shutdown failed

    waitOnHandler(timeOut);
    
    log.debug("end OK");
  } // shutdown

  /**
   * Polls every 100 ms until the handler set is empty; after timeOut each remaining handler is
   * interrupted once and the method returns without waiting further.
   */
  private void waitOnHandler(long timeOut)
  {
	boolean timeOuted = false;
	long startTime = System.currentTimeMillis();
	while (!timeOuted && runningHandler.size() > 0)
	{
	  if (System.currentTimeMillis()-startTime > timeOut)
	  {
		timeOuted = true;
		try
		{
		  synchronized (stopSync)
		  {
		    if (runningHandler.size() > 0)
		    {
              Logbook.getLogbook().warning("LogProtHandler shutdown timeout! Still running: "+runningHandler.size());
              log.warn("LogProtHandler shutdown timeout! Still running: "+runningHandler.size());
              Iterator<LogProtHandler> it = runningHandler.iterator();
              while (it.hasNext())
              {
                LogProtHandler lph = it.next();
                Logbook.getLogbook().warning("Killing LogProtHandler: "+lph);
                log.warn("Killing LogProtHandler: "+lph);
                StackTraceElement[] st = lph.getStackTrace();
                if (st != null)
                {
                  log.warn(Arrays.toString(st));
                } else {
                  log.warn("no stacktrace, thread is ready?");
                }
                try
                { 
                  // This is the handler's own interrupt, which reaches the pool thread running it
                  // and only if it is still running.
                  lph.interrupt();
                }
				catch (Exception soWhat)
				{ 
				  log.error("Cannot kill LogProtHandler: "+lph, soWhat); 
				}
	          }
	        }
		  }
		  // timeOuted is now true, so continue ends the loop right after the interrupts.
		  continue;
	    }
        catch(Exception e)
	    {
          log.warn("Cannot stop LogProtMsgDaemon: LogProtHandler termination failed.", e);
		  continue;
		}
      }

      try
      {
        log.debug("Waiting for LogProtHandler termination ...");
        Thread.sleep(100);
      }
      catch(Exception ignore)
      {
        log.error("LogProtHandler sleep error in shutdown:", ignore);
      }
    } // while    
  } // waitOnHandler
  
  /**
   * @return Status of this server - true: Server is alive, false: Server dead
   */
  public boolean isAlive()
  {
    // Alive means accepting is enabled and the listen socket still exists; both are cleared during
    // shutdown.
    boolean answer = running && listenSocket != null;
    if (log.isDebugEnabled()) log.debug("Query answer; "+answer);
    return answer;
  } // isAlive

  public String getStatus()
  {
    StringBuilder buf = new StringBuilder();
    buf.append(getName());
    buf.append(running?": running":": not running");
    // Shows the current number of handlers against the configured line limit.
    buf.append(", active lines: "); buf.append(runningHandler.size()); buf.append(" (max "+maxLines+')');
    buf.append("\n    Port: "); buf.append(listenSocket);
    buf.append("\n    "); buf.append(lpv);
    return buf.toString();
  }

  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    buf.append("LogProtMsgDaemon: "); buf.append(getName());
    buf.append(", "); buf.append(listenSocket);
    buf.append(running?", running, ":", not running, ");
    buf.append(lpv);
    buf.append(", active lines: "); buf.append(runningHandler.size());
    return buf.toString();
  } //toString
}
