/*
 * Keeps one function call group to at most max running jobs. Jobs wait in an ordered set, and
 * whenever a slot is free doRun moves the first one into the running set and hands it to the run
 * queue. Both sets are guarded by the runningJobs lock. The group starts down, so nothing is
 * forwarded until start. add and remove each call doRun once, and shutdown empties both sets and
 * stops forwarding.
 */
package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.aim.controller.master.IJob;
import de.dalrolia.aim.controller.master.IJobStep;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Administration of function calls queued by a specific function call group
 */
public class FcSingleGroup {
	private Log log = LogFactory.getLog("master.queue.FcGroup");
	
	/**
	 * Ordered by the jobs' natural ordering, so pollFirst in doRun takes the first job in that
	 * order; a job comparing equal to one already present is not added twice.
	 */
	private TreeSet<IJob> waitingJobs;
	private Set<IJob> runningJobs;
	private JobQueue runQueue;

	private String name;
	/**
	 * Upper limit of running jobs; add can lower it but nothing raises it.
	 */
	private int max;
	
	/**
	 * True from construction until start and again after shutdown; while it is true, doRun
	 * forwards nothing.
	 */
	private boolean down;
	
	public FcSingleGroup(String groupName, int max, JobQueue runQueue) {
		super();
		down = true;
		waitingJobs = new TreeSet<IJob>();
		runningJobs = new HashSet<IJob>();
		this.runQueue = runQueue;
		this.max = max;	
		this.name = groupName;
	}
	
	public String getStatus() {
		return getStatus("\n");
	}
	
	public String getStatus(String indent) {
		StringBuffer buf = new StringBuffer();
		buf.append("\n");
		buf.append(indent);
		
		synchronized(runningJobs) {
			buf.append("Running steps:");
			
			buf.append(String.format("\n%s%10.10s | %32.32s | %32.32s", indent, "Job Id", "Job name", "Step name"));
			buf.append(String.format("\n%s%10.10s-+-%32.32s-+-%32.32s", indent, "------------------------", "------------------------", "------------------------"));
			
			Iterator<IJob> it = runningJobs.iterator();
			while(it.hasNext()) {
				IJob job = it.next();
				buf.append(String.format("\n%s%10s | %32s | %32s", indent, job.getId(), job.getName(), job.getCurrentStepName()));
				
			}
			
			buf.append("\n");
			buf.append(indent);
			buf.append("Waiting steps:");
			
			buf.append(String.format("\n%s%10.10s | %32.32s | %32.32s | %4.4s", indent, "Job Id", "Job name", "Step name", "Prio"));
			buf.append(String.format("\n%s%10.10s-+-%32.32s-+-%32.32s-+-%4.4s", indent, "------------------------", "------------------------", "------------------------", "------------------------"));

			Iterator<IJob> it1 = waitingJobs.iterator();
			while(it1.hasNext()) {
				IJob job = it1.next();
				buf.append(String.format("\n%s%10s | %32s | %32s | %4d", indent, job.getId(), job.getName(), job.getCurrentStepName(), job.getPrio()));
			}

			buf.append("\n");
		}

		return buf.toString();
	}
	
	public void start() {
		down=false;
		while(doRun());
	}
	
	public void shutdown() {
		down=true;
		
		synchronized(runningJobs) {
			waitingJobs.clear();
			runningJobs.clear();
		}
	}
	
	public String getName() {
		return name;
	}

	public int getMax() {
		return max;
	}

	public int sizeRun() {
		synchronized(runningJobs) {
			return runningJobs.size();
		}
	}

	public int sizeWait() {
		synchronized(runningJobs) {
			return waitingJobs.size();
		}
	}

	public void addActive(IJobStep step){
		synchronized(runningJobs) {
			runningJobs.add((IJob)step.getJob());
			CtrlDispAppl.getLogGrouping().debug("Added jobId="+step.getJobId()+" stepName="+step.getName()+" to runningJobs.");
		}
	}
	
	public void add(IJobStep step){
		synchronized(runningJobs) {
			int max = step.getMaxGroupCalls();
			
			// For example, a group created with max 4 drops to 2 when a step with limit 2 arrives,
			// and it stays at 2 afterwards.
			if(max < this.max) {
				this.max = max;
			}
			
			CtrlDispAppl.getLogGrouping().debug("Listing content of runningJobs.");
			Iterator<IJob> it = runningJobs.iterator();
			while(it.hasNext()){
				IJob job = it.next();
				CtrlDispAppl.getLogGrouping().debug("runningJobs contains jobId="+job.getId()+" jobName="+job.getName()+" stepName="+job.getCurrentStepName());
			}
			
			// If job is not yet in the runnable group add to waitingJobs
			if(!runningJobs.contains((IJob)step.getJob())) {
				waitingJobs.add((IJob)step.getJob());
				CtrlDispAppl.getLogGrouping().debug("Added jobId="+step.getJobId() + " stepName="+step.getName()+" to waitingJobs.");
			}
		}
		
		// Called after the lock is released; it forwards the first waiting job, which need not be
		// this one, if a slot is free.
		doRun();
	}
	
	public boolean remove(IJob job) {
		boolean ret;
		
		synchronized(runningJobs) {
			if(runningJobs.contains(job)){
				ret=runningJobs.remove(job);
				// A job can be in both sets, because addActive does not take it out of
				// waitingJobs, so both sets are cleared.
				waitingJobs.remove(job);	// Already added - needs to be removed as well
				CtrlDispAppl.getLogGrouping().debug("Removed from runningJobs and waitingJobs, job="+job.getId()+" stepName="+job.getCurrentStepName());
			}else{
				CtrlDispAppl.getLogGrouping().debug("Removed from waitingJobs (does not exist in runningJobs), job="+job.getId()+" stepName="+job.getCurrentStepName());
				ret = waitingJobs.remove(job);
			}
		}
		
		// Removing a running job frees a slot, so doRun forwards the next waiting job.
		doRun();
		return ret;
	}
	
	public boolean removeWaiting(IJob job) {
		boolean ret;
		synchronized(runningJobs) {
			CtrlDispAppl.getLogGrouping().debug("Removing jobID="+job.getId()+" stepName="+job.getCurrentStepName()+" from waitingJobs");
			// Unlike remove, this does not call doRun, because taking a job out of the waiting set
			// frees no running slot.
			ret = waitingJobs.remove(job);
		}
		return ret;
	}
	
	public void addWaiting(IJob job) {
		synchronized(runningJobs) {
			if(!runningJobs.contains(job)) {
				waitingJobs.add(job);
				CtrlDispAppl.getLogGrouping().debug("Added to waitingJobs jobId="+job.getId()+" stepName="+job.getCurrentStepName());
			}
		}
	}
	
	public boolean doRun() {
		synchronized(runningJobs) {
			if(down) return false;
			
			// One job is forwarded per call, and runQueue.runJob is called while the lock is still
			// held.
			if(runningJobs.size() < max) {			
				IJob job = waitingJobs.pollFirst();
				if(job!=null){
					runningJobs.add(job);
					runQueue.runJob(job);		
					CtrlDispAppl.getLogGrouping().debug("Added job="+job.getId()+" to runningJobs and runQueue. stepName="+job.getCurrentStepName());
					return true;
				}
			}
		}
		return false;
	}
}
