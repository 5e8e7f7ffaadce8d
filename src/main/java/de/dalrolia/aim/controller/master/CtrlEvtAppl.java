/*
 * Takes text commands delivered as a parameter map and turns them into actions on a CtrlDispAppl
 * or into new jobs, answering with a status string that starts with a numeric code. The
 * constructor builds the dispatcher from the pool, takes the data source and globals from it, and
 * parses an inline jBPM configuration unless globals report classic mode. In execCommand, some
 * commands answer directly, while others build a job through the job selector. Any job built is
 * handed to the dispatcher after the command branch, and its id becomes the reply.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Slave;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.common.api.IDBIPool;
import de.dalrolia.lib.jeif.Jeif;
import de.dalrolia.lib.jeif.JeifParam;

import java.sql.Connection;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;

public class CtrlEvtAppl{
	private Log           log        = LogFactory.getLog("master.CtrlEvtAppl");

	private DataSource dataSource=null;

	private CtrlDispAppl  dispatcher;
	private Globals       globals;
	/**
	 * Stays null in classic mode, and is then passed as null to createJob.
	 */
	private JbpmConfiguration jbpmConf=null;

	
	public CtrlEvtAppl(IDBIPool dbiPool, IStarter starter) throws Throwable{
		dispatcher = new CtrlDispAppl(dbiPool, starter);
		dataSource = dbiPool.getDataSource();
		globals    = dispatcher.getGlobals();
		if(!globals.isClassic()){
			// The inline configuration defines the tx and persistence services and points
			// Hibernate at the resource hibernate.cfg.xml.
			jbpmConf   = JbpmConfiguration.parseXmlString(
				"<jbpm-configuration>"+
				   "<jbpm-context>"+
			          "<service name='tx' factory='org.jbpm.tx.TxServiceFactory' />"+
			          "<service name='persistence' "+ 
			             "factory='org.jbpm.persistence.db.DbPersistenceServiceFactory'/>"+
				   "</jbpm-context>"+
				"<string name='resource.hibernate.cfg.xml' value='hibernate.cfg.xml' />"+
				"</jbpm-configuration>"            
												);
			if(jbpmConf == null){
				throw new CfgException("no graphSession");
			}				
		}
	}

	
	/**
	 * Returns null in classic mode, because no jBPM configuration was parsed there.
	 */
	private JbpmContext getContext(){
		if(!globals.isClassic()){
			return jbpmConf.createJbpmContext();
		}else{
			return null;
		}
	}


	/**
	 * Reply codes: 0 is success, -1 is a failure or unknown command, 1 is a failed reconfig, 42 is
	 * a Jeif failure, and -2 is a failure to submit a built job. The key "command" is required,
	 * and keys such as attr, file and size are optional.
	 */
	public String execCommand(Map param){
		String ret     = "";
		IExecutable job = null;
		// This cast sits before the try block, so a non-String value throws ClassCastException to
		// the caller instead of producing a reply code.
		String command=(String)param.get("command");
		if(command==null){
			log.error("ASCII: no command");
			return "-1: no command";
		}
		try {
			if(command.equals("stopport")){
				log.info("stopport command received");
				if(dispatcher.shutdownPort("shutdown by ASCII interface")){
					log.info("listen port stopped.");
					ret = "0: Master listen port stopped";
				} else {
					log.error("Listen port DID NOT stop!");
					ret = "-1: Master listen port DID NOT stop!";
				}
			}else	if(command.equals("jeif")){
				Jeif jeif=null;
			  // Jeif errors are caught here, so they get code 42 and never reach the outer catch.
			  try	{
					jeif = new Jeif();
					JeifParam jparam=new JeifParam();
					jparam.add("sender","partnerA");
					jparam.add("receiver","partnerB");
					jparam.add("obj_class","data");
					jparam.add("file","/tmp/shit");
					jeif.create("SEND_EVENT",jparam);
					ret = "0: Event created using Jeif";
			  }catch(Exception e){
			  	log.error("Jeif send error!",e);
					ret = "42: Cannot create Event created using Jeif:"+e;
			  }
			}else	if(command.equals("startport")){
				log.info("startport command received");
				if(dispatcher.startPort()){
					log.info("listen port started.");
					ret = "0: Master listen port started";
				} else {
					log.error("Listen port DID NOT start.");
					ret = "-1: Master listen port DID NOT start!";
				}
			}else	if(command.equals("test")){
				String attrStr;
				if((attrStr=(String)param.get("attr"))==null){
					attrStr="SENDER=snd RECEIVER=rcv OBJ_CLASS=test";
				}
				CtrlEvent event=new CtrlEvent(dispatcher.getNextEventId(),attrStr);
				// The job is assigned before the event insert, so it is still submitted at the end
				// even if the insert below throws.
				job=globals.getJSelect().createJob(event,jbpmConf);
				// Event tatsaechlich Einfuegen
				Connection con=dataSource.getConnection();
				try{
					// Auto-commit is switched off so the insert is committed explicitly, and the
					// finally block closes the connection in every case.
					con.setAutoCommit(false);
					event.insert(con);
					con.commit();
				}finally{
					con.close();
				}
			}else	if(command.equals("longtest")){
				String attrStr;
				if((attrStr=(String)param.get("attr"))==null){
					attrStr="SENDER=bla RECEIVER=fasel OBJ_CLASS=test";
				}
				String fileName;
				if((fileName=(String)param.get("file"))==null){
					fileName="/home/user1/ediman/blubber";
				}
				CtrlEvent event=new CtrlEvent(dispatcher.getNextEventId(),attrStr);
				job=globals.getJSelect().createJob(event,jbpmConf);
				// Only a CtrlJob gets the component slave and file and the event insert. Any other
				// job type is still submitted at the end.
				if(job instanceof CtrlJob){
					Connection con=dataSource.getConnection();
					try{
						con.setAutoCommit(false);
						((CtrlJob)job).setCompSlave(new Slave("edislave","localhost",9125,128));
						((CtrlJob)job).newComp("COMP",fileName);
						// Event tatsaechlich Einfuegen
	   			  event.insert(con);
				  	con.commit();
					}finally{
						con.close();
					}
				}
			}else	if(command.equals("reconfig")){
				if(dispatcher.reconfig()){
					ret = "0:Reconfiguration of Java Master done.";
				}else{
					ret = "1:Reconfiguration of Java Master FAILED!";
				} 
			}else	if(command.equals("rcf")){
				// Builds a reconfiguration job without inserting the event row.
				CtrlEvent event=new CtrlEvent(dispatcher.getNextEventId(),"ACTION=RECONFIG_EDIMAN");
				job=globals.getJSelect().createJob(event,jbpmConf);
			}else	if(command.equals("status") || command.equals("jstat")){
				ret = "0: \n"+dispatcher.getStatus();
			}else	if(command.equals("vstatus") || command.equals("vjstat")){
				ret = "0: \n"+dispatcher.getStatus(true);
			}else	if(command.equals("threads")){
				String size = (String)param.get("size");
				if(size == null)
					size = "20";
				// A non-numeric size makes parseInt throw NumberFormatException, which the outer
				// catch turns into "-1: " plus the message.
				ret = "0: \n"+ThreadTop.get(Integer.parseInt(size));
			}else if(command.equals("dumpjsl")){
				ret = "0: \n"+globals.getJSelect().toString();
			}else if(command.equals("locks")){
				ret = "0: \n"+dispatcher.getLocks();
			}else{
				log.error("ASCII: unknown command: "+command);
				ret = "-1: unknown command "+command;
			}
		} catch(Exception e){
			e.printStackTrace();
			log.error("Command "+command+" failed.",e);
			ret = "-1: "+e.getMessage();
		}
		// Submitting the job overrides any earlier reply. For example, a job with id 17 yields "0:
		// 17", and a submit failure yields "-2: " plus the message.
		if(job!=null){
			try{
				dispatcher.newJob(job);
				ret = "0: "+job.getId();
			} catch (Exception e){
				log.error(command,e);
				ret     = "-2: "+e.getMessage();
			}
		}
		return ret;
	}


	/**
	 * Nulling the dispatcher makes a second call do nothing.
	 */
	public void shutdown(){
		// shutdown dispatcher
		if(dispatcher!=null){
			dispatcher.shutdown(false);
			dispatcher=null;
		}
	}
}
