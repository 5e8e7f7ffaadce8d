/*
 * Sends job function calls, control commands and pings to a remote slave over the LogProt message
 * protocol, and fetches files from it. runJob calls sendFc, which builds an "FCP" message from
 * getLogProtFC and getEdiObject, opens a new socket through slave.connect, sends the message on a
 * LogProtSendPort and records rc and rcType on the function call; runJob then stores the call and,
 * when the slave did not accept it, hands a Result to the dispatcher. checkFc, killFc and rmFiles
 * go through sendCmp with command codes 55, 54 and 56, which logs each command's start and end in
 * the Logbook and wraps the reply in a CmdAnswer. ping, sendCmp and sendFc each open their own
 * connection and stop the port in a finally block.
 */
package de.dalrolia.aim.controller.master.slave;

import de.dalrolia.aim.controller.lib.EdiComp;
import de.dalrolia.aim.controller.lib.JobStep;
import de.dalrolia.aim.controller.lib.Result;
import de.dalrolia.aim.controller.lib.Slave;
import de.dalrolia.aim.controller.master.CtrlFunctionCall;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.Globals;
import de.dalrolia.aim.controller.master.RunJobException;
import de.dalrolia.aim.controller.master.SlaveHandler;
import de.dalrolia.aim.controller.master.UnexpectedRuntimeException;
import de.dalrolia.aim.controller.master.WorkerThread;
import de.dalrolia.aim.controller.master.command.Cmd;
import de.dalrolia.aim.controller.master.command.CmdAnswer;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.lib.jeif.LittleJOE;
import de.dalrolia.lib.logprot.LogProtSendPort;
import de.dalrolia.lib.logprot.LogProtVersion;
import de.dalrolia.lib.message.Message;
import de.dalrolia.lib.message.MessageController;
import de.dalrolia.lib.message.MessageEncodingException;
import de.dalrolia.lib.message.Port;
import de.dalrolia.lib.util.ActisFile;
import de.dalrolia.lib.util.StringOp;
import de.dalrolia.lockDaemon.LockException;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Takes its target from the inherited slave and getEdiboss(), and its result handling from the
 * inherited dispatcher; passes itself as the MessageController of each LogProtSendPort it creates,
 * but the callbacks below ignore incoming traffic.
 */
public class LogprotSlaveHandler extends SlaveHandler implements MessageController
{
  private static Log log = LogFactory.getLog( "master.LogprotSlaveHandler" );


  @Override
  protected void runJob( CtrlFunctionCall fc, Connection con ) 
  throws RunJobException
  {
    Result      rs            = null;
    boolean 	realFcExecuted = false;
    long 		start = System.currentTimeMillis();
    
    try
    {
      // The send comes before any database work, so realFcExecuted is already known when an SQL or
      // lock failure is wrapped below.
      realFcExecuted = sendFc( fc );
	    
      if( !realFcExecuted )
	{
	  // When the send fails, fc already carries rc and rcType from sendFc: rcType 1 for a
	  // transport failure, 2 for a slave answer with non-zero rc. The Result copies those values,
	  // so the dispatcher sees the failure as the step's outcome.
	  fc.insert( con );
	  rs = new Result( fc.getJobId(), fc.getStepNo()
	                 , fc.getStepRetry(), fc.getStepLevel()
	                 , fc.getSeqNo(), fc.getSeqRetry(), fc.getLevel()
	                 , fc.getRcType(), fc.getRc()
	                 , null, null
	                 );
	  
	  // The explicit commit runs only when setResult returns false; when it returns true, this
	  // method does not commit.
	  if( !getDispatcher().setResult( rs, con ) )
	  {
	    con.commit();
	  }
	}
      else
	{
	  // Resets the timer so the time passed to addDbTime covers only the insert and commit, not
	  // the network exchange in sendFc.
	  start = System.currentTimeMillis();
          fc.insert( con );
          con.commit();
          WorkerThread.addDbTime(System.currentTimeMillis() - start);
        }
    }
    catch( SQLException ex )
    {
      // Each of the four failure types is wrapped in the same way, carrying realFcExecuted so the
      // caller can tell whether the slave had already accepted the call.
      throw new RunJobException( "Failed to run job "+fc.getJobId()+".", ex, realFcExecuted );
    }
    catch( InterruptedException ex )
    {
      throw new RunJobException( "Failed to run job "+fc.getJobId()+".", ex, realFcExecuted );
    }
    catch( LockException ex )
    {
      throw new RunJobException( "Failed to run job "+fc.getJobId()+".", ex, realFcExecuted );
    }
    catch( UnexpectedRuntimeException ex )
    {
      throw new RunJobException( "Failed to run job "+fc.getJobId()+".", ex, realFcExecuted );
    }
  }

  @Override
  public boolean ping()
  {
    // Returns true only when the slave answers the "Ping" message with answer 0. Any Throwable,
    // including the IOException for a null reply or a ClassCastException or NullPointerException
    // from reading "answer", is logged and gives false.
    LogProtVersion lpVersion = new LogProtVersion( Globals.getLogProtVersion() );

    try
    {
      Socket line = slave.connect( getEdiboss() );
      try
      {
        LogProtSendPort lpsp = 
          new LogProtSendPort( 
            "TestLPSP", this, lpVersion, 
            line.getInputStream(),
            line.getOutputStream(),
            line 
          );
        lpsp.startPort();
        
        try
        {
          Message pingAnswer = lpsp.send( new Message( "Ping" ) );
          if( pingAnswer == null )
            throw new IOException("answer is null");
          return ((Integer)pingAnswer.get( "answer" )).intValue() == 0;
        }
        catch( MessageEncodingException e )
        {
          logError( "ping failed: " + e );
          return false;
        }
        finally
        {
          // The inner finally stops the port before the outer finally closes the socket, so both
          // happen on every return path, including the early returns.
          lpsp.stopPort();
        }
      }
      finally
      {
        line.close();
      }
    }
    catch( Throwable e )
    {
      logError( "ping failed: " + e );
    }
    return false;
  }

  @Override
  public FcStat checkFc( CtrlFunctionCall fc )
  {
    // Sends command 55 with the instance name as its only argument. Only the first answer entry is
    // read; an empty answer, an unparsable entry or any failure falls through to WAIT4RESULT.
    String[] args = new String[] { fc.getInstanceName() };
        
    try
    {
      CmdAnswer cAnswer = 
          sendCmp( 55, Cmd.getName( 55 )
                 , 0, Globals.getTxtEdiman(), Globals.getMasterUser()
                 , args );
      String[] anyData = cAnswer.getAnyData();
      if( anyData != null && anyData.length > 0 )
      {
        // map the slave's step status to the function call state
        switch( Integer.parseInt( anyData[0] ) )
        {
          case 2:
        	return FcStat.WAIT4RESULT;
          case 128:
        	return FcStat.EMERGENCY;
          case 256:
            return FcStat.ZOMBIE;     
          // Statuses other than 2, 128 and 256 are treated as still running.
          default:
            break;
        }
      }
    }
    catch( Exception e )
    {
      log.error( "CHECK_FCALL failed: ", e );
    }
    
    return FcStat.WAIT4RESULT;
  }

  @Override
  public FcStat killFc( CtrlFunctionCall fc )
  {
    // The ":0" suffix goes to the slave with the name; sendCmp strips everything from the colon
    // when it writes the logbook text, so "fc1:0" is logged as "fc1:" followed by the status text.
    String[] args = new String[] { fc.getInstanceName() + ":0" };
        
    try
    {
      CmdAnswer cAnswer = 
          sendCmp( 54, Cmd.getName( 54 )
                 , 0, Globals.getTxtEdiman(), Globals.getMasterUser()
                 , args );
      String[] anyData = cAnswer.getAnyData();
      if( anyData != null && anyData.length > 0 )
      {
        switch( Integer.parseInt( anyData[0] ) )
        {
          // Only status 2048 counts as a completed kill; any other status leaves the call waiting
          // for its result.
          case 2048:
        	return FcStat.KILLED;
          default:
          	return FcStat.WAIT4RESULT;
        }
      }
    }
    catch( Exception e )
    {
      log.error( "KILL_PROCESS failed: ", e );
    }
    
    return FcStat.WAIT4RESULT;
  }

  @Override
  public int[] rmFiles( String[] fileNames )
  {
    int[] rcs = fileNames == null ? null : new int[fileNames.length];

    if( log.isDebugEnabled() )
    {
      log.debug( 
        "rmFiles start: "
        + ( fileNames == null ? 0 : fileNames.length )
        + " files to delete."
      );

      for( int i = 0; fileNames != null && i < fileNames.length; i++ )
        log.debug( "   file["+i+"] = '"+fileNames[i]+"'" );
    }

    // A null list returns null and an empty list returns an empty array, both before any
    // connection is made.
    if( fileNames == null )
      return null;
    if( fileNames.length == 0 )
      return new int[0];

    try
    {
      CmdAnswer cAnswer = 
          sendCmp( 56, Cmd.getName( 56 )
                 , 0, Globals.getTxtEdiman(), Globals.getMasterUser()
                 , fileNames );
      String[] anyData = cAnswer.getAnyData();
      if( anyData != null && anyData.length > 0 )
      {
        // The array is sized by the slave's answer, one decimal return code per entry; a
        // non-numeric entry throws NumberFormatException, which the catch below turns into an
        // empty array.
        rcs = new int[anyData.length];
        for( int i = 0; i < rcs.length; i++ )
        	rcs[i] = Integer.valueOf( anyData[i] );
      }
      else
      {
          log.error( "Number of return codes does not match number of files!" );
          if( anyData == null )
        	  log.error( "Number of RCs: null!" );
          else
        	  log.error( "Number of RCs: " + anyData.length );
          // An empty array, distinct from the null returned for null input, tells the caller the
          // slave gave no usable return codes.
          rcs = new int[0];
      }
    }
    catch( Exception e )
    {
      log.error( "RM_FILE failed: ", e );
      rcs = new int[0];
    }
    return rcs;
  }

  public CmdAnswer sendCmp(
    int cmdCode, String cmdName, int cmdNo,
    String initiator, String user, String[] args )
  throws IOException, MessageEncodingException, InterruptedException
  {
    Socket   line      = null;
    Message cmp       = null;
    Message cmpAnswer = null;
    LogProtVersion lpVersion = new LogProtVersion(  Globals.getLogProtVersion() );
    LogProtSendPort lpsp = null;

    if( log.isDebugEnabled() )
    {
      log.debug( "sendCmp start: "+cmdCode+"/"+cmdName );
      log.debug( "        cmdNo: "+cmdNo+", initiator/user: "+initiator+"/"+user );
      log.trace( "        args : "+StringOp.arrayToString(args) );
    }

    // The command is logged before connecting, so it appears in the logbook even when the
    // connection or send fails.
    Logbook.getLogbook().command( initiator, cmdNo, user
                                , slave.getHostname(), cmdName, args
                                );

    try
      {
        line  = slave.connect( getEdiboss() );
        
        if( log.isDebugEnabled() )
          log.debug( "sendCmp connect: "+line.getRemoteSocketAddress()+", local port: "+line.getLocalPort() );
        // The socket is handed to the port, so the finally below calls only stopPort once the port
        // exists and closes the socket directly only when the port was never built.
        lpsp = new LogProtSendPort( "TestLPSP", this, lpVersion, line.getInputStream(), line.getOutputStream(), line );
        lpsp.startPort();
        
        cmp = new Message( "SendCommand" );
        cmp.set( "cmdType", cmdCode );
        cmp.set( "currUbtnr", cmdNo );
        cmp.set( "cmdName", cmdName );
		cmp.set( "initiator", initiator );
		cmp.set( "ediUser", user );
		// The "args" field is left out entirely for null or empty arguments.
		if( args != null && args.length != 0 )
		  cmp.set( "args", args );
		if( log.isDebugEnabled() )
		  log.debug( "CMP: " + cmp );

        cmpAnswer = lpsp.send( cmp );
        
        if( log.isDebugEnabled() )
          log.debug( "cmpAnswer: " + cmpAnswer  );
      }
      catch( InterruptedException ie )
      {
        log.error( "sendCmp terminates: "+cmdCode+"/"+cmdName, ie );
        throw ie;
      }
      catch( MessageEncodingException mee )
      {
          log.error( "sendCmp terminates: "+cmdCode+"/"+cmdName, mee );
          throw mee;
      }
      catch( IOException ioe )
      {
        log.error( "sendCmp terminates: "+cmdCode+"/"+cmdName, ioe );
        throw ioe;
      }
      finally
      {
        if( lpsp != null )
        {
          lpsp.stopPort();
        }
        else if( line != null )
        {
          try{ line.close();  } 
          catch( Exception ignore ) { log.error( "sendCmp close line failed: "+ignore, ignore ); }
          line = null;
        }
      }

    // A null reply is turned into an IOException only after the port has been stopped, so no
    // connection is left open.
    if( cmpAnswer == null )
    {
      log.error( "sendCmp end false (cmpAnswer is null)" );
      throw new IOException("sendCmp end false (cmpAnswer is null)");
    }
	// The unboxing casts assume the reply carries "answer"; a missing field gives a
	// NullPointerException that is not caught here.
	int answerCode = ( Integer ) cmpAnswer.get( "answer" );
	String[] anyData = ( String[] ) cmpAnswer.get( "anyData" );
    String[] logData = new String[0];
    
    Logbook.getLogbook().answInfo( "CMP", true, slave
            , answerCode, 0L, "Command: "+cmdName+"|Sender: "+Globals.getTxtSlave()
              );
    
    // For commands 54 and 55 each numeric status is rewritten as "name:statusText" for the
    // logbook; for example, args {"fc1:0"} and anyData {"2048"} give "fc1:" plus
    // JobStep.stat2Str(2048). The loop stops at the shorter of anyData and args, so entries past
    // args.length stay null.
    switch( cmdCode )
    {
      case 54:
      case 55:

        if( cmdCode == 55 )
          log.debug( "sendCmp: create CHECK_FCALL logData" );
        else if( cmdCode == 54 )
          log.debug( "sendCmp: create KILL_PROCESS logData" );
        
        if( anyData != null && answerCode == 0 )
        {
          logData = new String[anyData.length];
          for( int i = 0; i < anyData.length && i < args.length; i++ )
          {
            if( anyData[i] != null )
            {
                try
                {
                  String fcNameWoPid;
                  int idx;
                  if( ( idx = args[i].indexOf(':') ) == -1 )
                  {
                    fcNameWoPid = args[i];
                  }
                  else
                  {
                    fcNameWoPid = args[i].substring( 0, idx );
                  }
                  logData[i] = fcNameWoPid + ":" + JobStep.stat2Str(Integer.parseInt(anyData[i]));
                  if( log.isDebugEnabled() )
                    log.debug( "sendCmp: data/logData = "+anyData[i]+"/"+JobStep.stat2Str(Integer.parseInt(anyData[i])) );
                }
                catch( NumberFormatException nfe ) { logData[i] = anyData[i]; }
            }
            else
            {
              logData[i] = "";
            }
          }
        }
        break;
      default:
        // Other commands log the raw answer data, but only when the answer code is 0; otherwise
        // logData stays empty.
        if( anyData != null && answerCode == 0 )
          logData = anyData;
        break;
    }

    // The end entry uses the command number returned by the slave in "currUbtnr", not the cmdNo
    // passed in.
    Logbook.getLogbook().commandEnd( 
      initiator, (( Integer ) cmpAnswer.get( "currUbtnr" )).intValue(), 
      user, slave.getHostname(), cmdName, logData );
    
    return new CmdAnswer( 
      answerCode, 
      (( Integer ) cmpAnswer.get( "currUbtnr" )).intValue(), 
      (( Integer ) cmpAnswer.get( "noOfEntries" )).intValue(), 
      (( Integer ) cmpAnswer.get( "typeOfAnyData" )).intValue(),
      anyData, logData );
  }
  
  /**
   * Logs when more than 10000 ms passed since start and returns the current time, so callers can
   * chain phases. For example, start 0 and now 12500 logs "12s" by integer division.
   */
  private long alert(long start, String label)
  {
    long now = System.currentTimeMillis(); 
    if (now - start > 10000)
    {
      log.error("ALERT: " + label + " " + ((now - start)/1000) + "s");
    }
    return now;
  }

  /**
   * Returns true only when the slave answers with rc 0. On every path, executeJS and
   * sentinelFcStartMsg run before returning, so the logbook and the dispatcher record the start
   * whether or not the send worked.
   */
  private boolean sendFc( CtrlFunctionCall fc )
  {
    Socket line      = null;
    Message fcp       = null;
    Message fcAnswer  = null;
    LogProtSendPort lpsp = null;
    LogProtVersion lpVersion = new LogProtVersion(Globals.getLogProtVersion());
    int rc = -1;
    long start = System.currentTimeMillis(), startTcp = -1;
    
    try
    {
      // The message is built before connecting; an SQLException here lands in the generic catch
      // and becomes rc -2.
      fcp = getLogProtFC( fc );
      startTcp = System.currentTimeMillis();
      try
      {
    	line  = slave.connect( getEdiboss() );
      }
      catch( IOException e )
      {
    	logError( "connect: " + e );
    	throw e;
      }
      start = alert(start, " time to connect to slave " + slave.getName() + " is: ");
        
      if( log.isDebugEnabled() )
        log.debug( "sendFc connect: "+line.getRemoteSocketAddress()+", local port: "+line.getLocalPort() );
      lpsp = new LogProtSendPort( "TestLPSP", this, lpVersion, line.getInputStream(), line.getOutputStream(), line );
      lpsp.startPort();
      start = alert(start, "init logprot");
        
      if( log.isDebugEnabled() )
      {
          log.debug( "build FCP message from "+fc );
          log.debug( "FCP: "+fcp );
      }

      start = System.currentTimeMillis();
      fcAnswer = lpsp.send( fcp );
      // Measured from startTcp, so TCP time includes connecting, port startup and the full send
      // and answer.
      WorkerThread.addTcpTime( System.currentTimeMillis() - startTcp );
        
      if( log.isDebugEnabled() )
        log.debug( "fcAnswer: "+fcAnswer );
    }
    catch( Exception e )
    {
      log.error( "sendFc terminates: Job ID: " + fc.getJobId()
               + ", Slave: " + slave
               , e );
      // Mapping of failures to rc: a MessageEncodingException whose text contains "Timeout" gives
      // -10, and any other gives -2; SocketTimeoutException gives -10; ConnectException gives -1;
      // anything else gives -2. All of them set rcType 1.
      if( e instanceof MessageEncodingException )
      {
        if( e.toString().contains( "Timeout" ) )
          rc = -10;
        else
          rc = -2;
      
        fc.setRcType( 1 );
      }
      else if( e instanceof SocketTimeoutException )
      {
        rc = -10;
        fc.setRcType( 1 );
      }
      else if( e instanceof ConnectException )
      {
        rc = -1;
        fc.setRcType( 1 );
      }
      else
      {
        rc = -2;
        fc.setRcType( 1 );
      }
      
      fc.setRc( rc );
      // With no answer from the slave, the command as built is recorded as the real call.
      fc.setReal( fc.getCmd() );
      
      Logbook.getLogbook().executeJS( fc, slave );
      dispatcher.sentinelFcStartMsg( fc );
        
      Logbook.getLogbook().sendLog( "FCP", slave, rc, fc.getJobId()
                                  , fc.getInstanceName()+"|"+e.toString()+"|"
                                  );
      return false;
    }
    finally
    {
      if( lpsp != null )
      {
        lpsp.stopPort();
      }
      else if( line != null )
      {
        try{ line.close();  } 
        catch( Exception ignore )
        { 
          if( log.isDebugEnabled() )
            log.debug( "sendFc close line failed: "+ignore );
        }
      	line = null;
      }
    }

    // A send that returns no reply is treated like a transport failure: rc -2 and rcType 1.
    if( fcAnswer == null )
    {
      log.error("sendFc end false (fcAnswer is null)");
      fc.setRc( -2 );
      fc.setRcType( 1 );
      fc.setReal( fc.getCmd() );
      Logbook.getLogbook().executeJS( fc, slave );
      dispatcher.sentinelFcStartMsg( fc );
      return false;
    }
	// The slave may report the command it actually ran; a missing or empty list falls back to the
	// command as built.
	String[] realFc = ( String[] )fcAnswer.get( "realFunctionCall" );
	rc = ( Integer ) fcAnswer.get( "answer" );
	if( realFc != null && realFc.length > 0 )
	  fc.setReal( realFc );
	else
	  fc.setReal( fc.getCmd() );
    fc.setRc( rc );
    // rcType 2 marks an rc that came from the slave rather than from a local failure.
    fc.setRcType( 2 );
    
    Logbook.getLogbook().executeJS( fc, slave );
    dispatcher.sentinelFcStartMsg( fc );

    // A non-zero rc is logged as an answer error and also makes the method return false, so runJob
    // builds a Result for it.
    if( rc != 0 )
    {
      Logbook.getLogbook().answError( "FCP", true, slave
              , rc, fc.getJobId(), fc.getInstanceName()+"|"
              );
    }

    if( log.isDebugEnabled() )
      log.debug( "sendFc end answer: "+rc+", fc.real: "+fc.getReal() );
    return rc == 0;
  }
  
  public Message getLogProtFC( CtrlFunctionCall cfc )
  throws SQLException
  {
        
      Message fc 					  = new Message("FCP");
      Message ediObj 				  = null;
      
      // These three fields are always sent as 0.
      fc.set( "maxSlaveLoad",		  0 );
      fc.set( "nicePrio", 			  0 );
      fc.set( "createsResult",		  0 );
        
      // The initiator is job.step.retry.seq.seqRetry.level, cut to 16 characters.
      // "123456.3.0.2.1.0" fits exactly, while "1234567.3.0.2.1.0" becomes "1234567.3.0.2.1.",
      // losing the level.
      String initiatorBuf = 
    	cfc.getJobId() + "." + cfc.getStepNo() + "." + cfc.getRetryNo() 
    	+ "." + cfc.getSeqNo() + "." + cfc.getSeqRetry() + "." 
    	+ cfc.getLevel();
      if( initiatorBuf.length() > 16 )
        initiatorBuf = initiatorBuf.substring( 0, 16 );
      
      fc.set( "initiator",			  initiatorBuf );
        
      fc.set( "jobId", 				  (int)cfc.getJobId() );
      fc.set( "jsSequenceNo", 		  cfc.getStepNo() );
      fc.set( "jsCurrRetry", 		  cfc.getRetryNo() );
      fc.set( "jsExceptLevel",		  cfc.getStepLevel() );
      fc.set( "fcSequenceNo", 		  cfc.getSeqNo() );
      fc.set( "fcCurrRetry", 		  cfc.getSeqRetry() );
      fc.set( "fctnCallLevel",		  cfc.getLevel() );
  
	  // An empty array is sent when there is no command, so the "functionCall" field is always
	  // present.
	  if( cfc.getCmd() == null || cfc.getCmd().size() == 0 )
		fc.set( "functionCall", new String[]{} );
	  else
        fc.set( "functionCall", cfc.getCmdArr() );
	  
      // A null object is announced as zero objects, and the "ediObjects" field is left out.
      if( ( ediObj = getEdiObject( cfc ) ) == null )
        fc.set( "noOfObjects", 0 );
      else
      {
        fc.set( "noOfObjects", 1 );
        fc.set( "ediObjects", ediObj );
      }
        
      return fc;
  }
  
  protected Message getEdiObject( CtrlFunctionCall cfc )
  throws SQLException
  {
    // Always returns a message; the slave and component fields are filled only when the job exists
    // and has components.
    Message ediObj			 = new Message("EdiObject");
    ArrayList<Message> compList	 = new ArrayList<Message>();
    Message compMessage		 = null;
    CtrlJob	job				 = (CtrlJob)cfc.getJob();
    Slave compSlave			 = job == null ? null : job.getCompSlave();
    Iterator<EdiComp> compIt = null;
    EdiComp comp 			 = null;

    if( job != null && job.getCompSize() != 0 )
    {
      // Without a component slave, the host, port and name fall back to the fixed defaults below.
      if( compSlave == null )
      {
        ediObj.set( "slaveHost",		"localhost" );
        ediObj.set( "slavePort", 		9125 );
        ediObj.set( "slaveName", 		"edislave" );
      }
      else
      {
        ediObj.set( "slaveHost",		compSlave.getHostname() );
        ediObj.set( "slavePort", 		compSlave.getPort() );
        ediObj.set( "slaveName", 		compSlave.getName() );
      }
      compIt = job.getComps().iterator();
      while( compIt.hasNext() )
      {
        comp = compIt.next();
        compMessage = new Message( "Component" );
        compMessage.set( "name", 		comp.getName() );
        compMessage.set( "path", 		comp.getFileName() );
        compMessage.set( "size", 		(int)comp.getSize() );
        // The stored timestamps are in seconds; multiplying by the long 1000L gives milliseconds
        // for Date without int overflow. For example, 1000 becomes Date(1000000).
        compMessage.set( "creationDate",		new Date(comp.getCreationDate() * 1000L) );
        compMessage.set( "modificationDate", 	new Date(comp.getModificationDate() * 1000L) );
        compMessage.set( "compNumber", comp.getNum() );
        compList.add( compMessage );
      }
      ediObj.set( "components", 		compList.toArray( new Message[compList.size()] ) );
    }
    return ediObj;
  }

  @Override
  public File getRemoteFile( String filename )
    throws Exception
  {
    File file = null;
    LittleJOE ljoe = null;
    String tmpFileName = null;
    LogProtVersion lpVersion = new LogProtVersion( Globals.getLogProtVersion() );
    
    if( log.isDebugEnabled() )
      log.debug( "Start: " + filename );
    
    try
    {
      ljoe = new LittleJOE( slave.getHostname(), slave.getPort(), lpVersion.EDImanVersion );

      // Sleeping 1 ms moves currentTimeMillis forward, so each loop pass tries a new name until it
      // finds one with no existing file. The lock keeps threads sharing this handler from running
      // the loop at the same time.
      synchronized( this )
      {
        do
        {
          Thread.sleep( 1 );
          tmpFileName =
            new ActisFile("tmp/shtmp." + slave.getHostname() + "." + System.currentTimeMillis() ).toString();
        }
        while( (file = new File(tmpFileName)).exists() );
      }
      
      if( log.isDebugEnabled() )
        log.debug( "getting data from " + slave + ", remote file: " + filename + ", local file: " + file );
      ljoe.get( file.toString(), filename, false );
      if( log.isDebugEnabled() )
        log.debug( "File " + file + " received." );
    }
    catch( Exception e )
    {
      // The failure goes to both the Logbook and the commons log and is rethrown; file is still
      // null in the message when the failure happens before a name was chosen.
      Logbook.getLogbook().error( "Receiving file " + filename + " from " + slave + 
                " to local file " + file + " failed" );
      log.error( "Receiving file " + filename + " from " + slave + 
                " to local file " + file + " failed" );
      throw e;
    }
    if( log.isDebugEnabled() )
      log.debug( "end: file: " + file );
    return file;
  }

  /**
   * These MessageController callbacks exist only so the handler can be passed to LogProtSendPort:
   * inject answers nothing, registration is ignored and getPort finds no port.
   */
  public Message inject(Message m, Port p)
  {
    return null;
  }

  public void registerPort(Port p)
  {
  }

  public void deregisterPort(Port p)
  {
  }

  public Port getPort(String p)
  {
    return null;
  }

  @Override
  public String toString()
  {
    // Uses the inherited slave, so it throws NullPointerException if slave is null.
    return "LogprotSlaveHandler: " + 
            slave.getHostname() + "/" + slave.getPort();
  }
}
