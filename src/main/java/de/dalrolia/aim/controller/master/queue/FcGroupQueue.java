/*
 * Sends work either straight to a run queue or into named groups, one FcSingleGroup per group
 * name, each built with its step's maximum group calls. runJob reads the group name from a job's
 * active or current step. Ungrouped work goes to the run queue. A grouped step is linked to its
 * group, which is created on first use and started at once if start() has already run. The groups
 * table and the started flag are guarded by synchronizing on the table. removeJs drops a group
 * once it has no running and no waiting entries, and shutdown stops and clears every group.
 */
package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.IExecutable;
import de.dalrolia.aim.controller.master.IJob;
import de.dalrolia.aim.controller.master.IJobStep;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FcGroupQueue implements JobQueue {
	
	private Log log = LogFactory.getLog("master.queue.FcGroup");
	private CtrlDispAppl dispatcher;	
	private JobQueue runQueue;
	private boolean started = false;
	
	/**
	 * Maps a group name to its group; every access except the size read in getStatus happens while
	 * holding this table's own monitor.
	 */
	private Hashtable<String,FcSingleGroup> groups;
	
	public FcGroupQueue(JobQueue runQueue, CtrlDispAppl dispatcher) {
		super();
		
		groups = new Hashtable<String,FcSingleGroup>();
				
		if (getLog().isTraceEnabled())
			getLog().trace("created: " + runQueue);
		else if (getLog().isDebugEnabled())
			getLog().debug("created:");
		
		this.runQueue = runQueue;
		this.dispatcher=dispatcher;
	}
	

	/**
	 * Passes run=false, so grouped steps go to the group's addActive and ungrouped jobs are not
	 * queued anywhere.
	 */
	public void addActive(IJob job){
		runJob(job,false);
	}
	
	public void start() {
		if (getLog().isDebugEnabled())
			getLog().debug("start: ");
		
		synchronized(groups) {
			// Setting the flag under the same lock runJob uses means a group created concurrently
			// is started either here or by runJob, never by neither.
			started = true;
			
			Enumeration<FcSingleGroup> t = groups.elements();
			while(t.hasMoreElements()) {
				FcSingleGroup gt = t.nextElement();
				
				try {
					gt.start();
				}
				catch(Exception e) {
					log.error("can not start GroupThread " + gt.getName(), e);
				}
			}
		}
	}
	
	public void shutdown() {
		synchronized(groups) {
			started = false;
			
			Enumeration<FcSingleGroup> t = groups.elements();
			while(t.hasMoreElements()) {
				FcSingleGroup gt = t.nextElement();
				
				try {
					gt.shutdown();
				}
				catch(Exception e) {
					log.error("can not stop GroupThread " + gt.getName(), e);
				}
			}
			
			// Clearing after stopping lets later runJob calls create fresh groups, which stay
			// unstarted until start runs again.
			groups.clear();
		}
	}

	public String getStatus() {
		return getStatus(false);
	}
	
	public String getStatus(boolean verbose) {
		StringBuffer buf = new StringBuffer();
		buf.append("Groups: ");
		// The count is read before taking the lock, so it can disagree with the entries listed if
		// groups changes in between.
		buf.append(groups.size());
		
		synchronized(groups) {
			Enumeration<FcSingleGroup> e = groups.elements();
			while(e.hasMoreElements()) {
				buf.append("\n    ");
				FcSingleGroup gt = e.nextElement();
				// The started value printed is the queue-wide flag, not a per-group state.
				buf.append(String.format("Name: %s, started: %s, run: %d, max: %d, wait: %d", gt.getName(), started, gt.sizeRun(), gt.getMax(), gt.sizeWait()));
				
				// Step details are printed only for groups with running steps.
				if (gt.sizeRun()>0) {
					if (verbose)
						buf.append(gt.getStatus("    "));
				}
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * Removes an IJob from the waitingQueue
	 * @param job to be removed
	 */
	public boolean removeWaitingJob(IJob job){
		// Returns false when the step is missing, getGroupName throws, the name is empty or no
		// group exists; otherwise returns the group's removeWaiting result.
		IJobStep js = (IJobStep)job.getCurrentStep();
		if(js==null){
			CtrlDispAppl.getLogGrouping().error("js is null for "+job.getId());
			return false;
		}
		String groupName;
		try {
			groupName= js.getGroupName();
			CtrlDispAppl.getLogGrouping().debug("RemoveWaitingJob jobId="+job.getId() + " jsName="+js.getName()+" groupName="+groupName);
		} catch (Exception e) {
			CtrlDispAppl.getLogGrouping().error("Getting group name failed."+e);
			return false;
		}
		// If there is no groupName specified do not remove from any group
		if(groupName==null || groupName.length()==0){
			return false;
		}else{
			synchronized(groups) {
				CtrlDispAppl.getLogGrouping().debug("Will remove job="+job.getId() + " from waitingJobs");
				FcSingleGroup g = groups.get(groupName);
				if (g!=null) {
					return g.removeWaiting(job);
				} else 
					return false;
			}
			
		}
	}
	
	/**
	 * Adds a waiting job to its group's waiting jobs, not to the running ones.
	 * @param job - the job to add
	 */
	public void addWaitingJob(IJob job){
		IJobStep js = (IJobStep)job.getCurrentStep();
		if(js==null){
			CtrlDispAppl.getLogGrouping().error("js is null for job="+job.getId());
			return;
		}
		CtrlDispAppl.getLogGrouping().debug("Start addWaitingJob for job="+job.getId() + " jsName="+js.getName());
		String groupName;
		try{
			groupName= js.getGroupName();
		} catch (Exception e) { //if getGroupName fails we will break the method
			CtrlDispAppl.getLogGrouping().error("Error getting groupName."+e);
			return;
		}
		if(groupName==null || groupName.length()==0){
			CtrlDispAppl.getLogGrouping().warn("groupName does not exist for jobId="+job.getId()+" jsName="+js.getName());
		}else{
			synchronized(groups) {
				// No group is created here, so a job whose group is not yet registered is not
				// added anywhere.
				FcSingleGroup g = groups.get(groupName);
				if(g!=null) g.addWaiting(job);
			}
		}
	}
	
	public void runJob(IExecutable executable) {
		runJob(executable,true);
	}
	
	public void runJob(IExecutable executable,boolean run) {
		// With run=false an ungrouped executable is neither queued nor grouped.
		if(!executable.isGrouped()){
			if(run)
				runQueue.runJob(executable);
			return;
		}
		
		IJob job = (IJob)executable;
		if (getLog().isTraceEnabled())
			getLog().trace("job: " + job);
		else if (getLog().isDebugEnabled())
			getLog().debug("ID: " + job.getId());
		
		IJobStep js = null;
		String groupName = null;
		int activeStepNo=0;
		try {
			// For a CtrlJob, an active step number of 1 or more selects that step (activeStepNo 3
			// reads getStep(3)); 0 or less falls back to the current step. Any exception,
			// including a null step, stops the job through the dispatcher.
			if(job instanceof CtrlJob){
					activeStepNo=((CtrlJob)job).getActiveStepNo();
					if(activeStepNo >=1){ 
						groupName = ((IJobStep)job.getStep(activeStepNo)).getGroupName();
					}
					else{
						groupName = ((IJobStep)job.getCurrentStep()).getGroupName();
					}
			}
			else
				groupName = ((IJobStep)job.getCurrentStep()).getGroupName();
		}catch (Exception e) {
			dispatcher.stopJob(job, e);
			return;
		}
		
		// If there is no groupName specified do not add to any group
		if(groupName==null || groupName.length()==0)
		{
			if(run)
				runQueue.runJob(job);
		}
		else
		{
			int max;
			// Repeats the same step choice so js is the step whose group name was read.
			if(activeStepNo >=1)			
				js = (IJobStep)job.getStep(activeStepNo);
			else		
				js = (IJobStep)job.getCurrentStep();
			
			// max only matters when the group is new; an existing group keeps the limit it was
			// created with.
			max = js.getMaxGroupCalls();
				
			FcSingleGroup q;		
			synchronized(groups) {
				q = groups.get(groupName);
				if(q==null) {
					q = new FcSingleGroup(groupName, max, runQueue);
					
					if(started) {
						try {
							q.start();
						}
						catch(Exception e) {
							log.error("cannot start GroupThread " + groupName, e);
						}
					}
					
					// The group is registered even if its start attempt failed.
					groups.put(groupName, q);
					CtrlDispAppl.getLogGrouping().debug("Added groupName=" + groupName + " to groupList because of jobId="+job.getId() + " jsName="+js.getName());
				}
			
				// Linking the step to its group lets removeJs find the group without a lookup by
				// name.
				js.setFcGroup(q);
			
				if(run)
					q.add(js);
				else
					q.addActive(js);
			}
		}
	}
	
	public void removeJs(IJobStep js) {
		if (getLog().isTraceEnabled())
			getLog().trace("step: " + js);
		else if (getLog().isDebugEnabled())
			getLog().debug("ID: " + js.getJobId() + "." + js.getStepNo());
		
		FcSingleGroup gt = js.getFcGroup();
		if(gt!=null) {
			// Unlinking first makes a repeated removeJs for the same step do nothing.
			js.setFcGroup(null);
			if(!gt.remove((IJob)js.getJob()))
				log.warn("can not remove job " + js.getJobId() + "." + js.getName() + " from group " + gt.getName());
			
			synchronized(groups) {
				// The emptiness check and removal share the lock runJob uses to add steps, so no
				// step can be added between the check and the removal.
				if(gt.sizeRun()==0 && gt.sizeWait()==0) {
					groups.remove(gt.getName());
					CtrlDispAppl.getLogGrouping().debug("Remove group="+gt.getName()+" from groupsList for jobId="+js.getJobId());
				}
			}
		}
	}

	public Log getLog() {
		return log;
	}
}
