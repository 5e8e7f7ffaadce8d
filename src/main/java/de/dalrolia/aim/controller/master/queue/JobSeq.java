package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.IJob;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/**
 * is job sequence that holds both waiting jobs and running job
 */
class JobSeq
{
    private Log log;
    private JobQueue queue;

    /**
     * store current waiting jobs
     * the job that is to be started next is the first in the seq
     */
    private SortedSet<SortedJobId> jobs = new TreeSet<SortedJobId>();

    /** seq (queue) name */
    private String name;

    /** store current running jobs (for faster access) */
    private Set<IJob> running = new HashSet<IJob>();

    /** lock to modify the running stuff */
    private Object runningSync = new Object();

    /** queue started? */
    private boolean run = false;
    
    /**
     * constructor
     * @param log logger
     * @param queue reference for parent queue
     * @param name job seq name
     * @param started queue started?
     */
    public JobSeq(Log log, JobQueue queue, String name, boolean started)
    {
        this.log = log;
        this.run = started;
        this.queue = queue;
        this.name = name;
    }
    
    /**
     * check queue started
     * @return true if started
     */
    public boolean isRunning()
    {
        return run;
    }
    
    /**
     * start job seq
     */
    public void start()
    {
        synchronized (runningSync)
        {
            run = true;
            startNext();
        }
    }

    /**
     * stop seq
     */
    public void shutdown()
    {
        synchronized (runningSync)
        {
            run = false;
            
            running.clear();
            jobs.clear();
        }
    }
    
    /**
     * add job
     * start job if queue is started, it's to be started, no job is running
     * possible running job is lower priority (higher job id)
     * @param job
     * @param doRun job is to start
     * @param isRun is running job
     */
    public void add(IJob job, boolean doRun, boolean isRun)
    {
        // All changes to jobs and running happen under runningSync. startNext takes no lock of its
        // own, so it may only be called with runningSync held, as start, add and remove do.
        synchronized (runningSync)
        {
            if (run && doRun && !isRun)
            {
                // A job already marked running is handed straight to the parent queue and not
                // queued a second time.
                if (running.contains(job))
                    queue.runJob(job);
                else
                {
                    // The inactive flag is !doRun, so this entry is active: startNext will execute
                    // it when it reaches the head.
                    jobs.add(new SortedJobId(job, !doRun));
                    startNext();
                }
            }
            else
            {
                // When the seq is stopped, the job is not to be run, or it already runs, it is
                // only recorded. An already running job also goes into running, so later jobs of
                // the seq wait for it.
                jobs.add(new SortedJobId(job, !doRun));
                if (isRun)
                    running.add(job);
            }
        }
    }
    
    /**
     * job executed or otherwise finished (removed)
     * start next job if it is in waiting list and not in running list
     * @param job
     * @return removed? e.g. false if job not in sequence
     */
    public boolean remove(IJob job)
    {
        boolean ret;
        synchronized (runningSync)
        {
            ret = jobs.remove(new SortedJobId(job, false));
            running.remove(job);
            
            // Removing a job may free the seq, so the next waiting job is tried at once.
            startNext();
        }        
        return ret;
    }
    
    /**
     * execute seq job, that is currently not running
     * do remove/start job atomic to have no intermediate state (same job twice start)
     */
    private void startNext()
    {
        // Nothing starts while the seq is stopped. start() calls this again after setting run.
        if (!run || jobs.size() == 0)
        	return;
        
        SortedJobId sj = jobs.first();
        
        // If the head already runs, the seq is busy with it, and starting it again would run it
        // twice.
        if (running.contains(sj.getJob()))
        	return;

        // is a running job already from higher priority
        if (running.size() > 0)
        {
            // Only the first element of the HashSet is checked, and its order is unspecified. A
            // lower id means higher priority: a running job with a lower id than the head keeps
            // the seq blocked.
            Iterator<IJob> e = running.iterator();
            if (e.hasNext())
            {
                IJob runningJob = e.next();
                if (runningJob.getId() < sj.getJob().getId())
                	return; // job already running

                // there is another running that has lower prio
                running.remove(runningJob);
                // The lower-priority job was only dropped from running, not stopped. Each
                // recursion removes one entry, so it ends after at most running.size() calls.
                startNext();
                return;
            }
        }
        
        // start job from wait list
        running.add(sj.getJob());
        // An inactive head is still put into running but not executed, so the seq stays blocked
        // until it is removed.
        if (!sj.isInactive())
        	queue.runJob(sj.getJob());
        else
            log.warn("next job " + sj.getJob().getId() + " is inactive");
    }
    
    /**
     * get current running job
     * @return running job, null if not
     */
    public IJob getRunning()
    {
    	try
    	{
    		// The head of the waiting set is the job started or to be started next. An empty set
    		// throws NoSuchElementException, which is turned into null.
    		return jobs.first().getJob();
    	}
    	catch (NoSuchElementException e)
    	{
    		return null;
    	}
    }
    
    /**
     * get name of job seq queue
     * @return name
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * get size of the job list
     * @return current job sum
     */
    public int size()
    {
        return jobs.size();
    }

	/**
	 * get status-text (of all jobs within)
	 * @param indent indent of the lines
	 * @param verbose verbose-ness of the text
	 * @return text
	 */
	public String getStatus(String indent, boolean verbose)
	{
        StringBuffer buf = new StringBuffer();
        Iterator<SortedJobId> sJobs = null;
        Iterator<IJob> rJobs = null;
        IJob job = null;

        if (jobs.size() > 0 && verbose)
        {
            buf.append("\n");
            buf.append(indent);
            buf.append("waiting jobs: ");
            buf.append(jobs.size());
            buf.append("\n");
            buf.append(String.format("%s%10s | %32s\n", indent, "Job Id", "Job name"));
            // Precision .10 cuts the 16 dashes to 10 to match the id column. The 32 column is
            // padded with spaces, not cut.
            buf.append(String.format("%s%10.10s-+-%32.32s\n", indent, "----------------", "----------------"));

            sJobs = jobs.iterator();
            while (sJobs.hasNext())
            {
                job = sJobs.next().getJob();
                buf.append(String.format("%s%10s | %32s\n", indent, Long.valueOf(job.getId()), job.getName()));
            }
        }

        if (running.size() > 0 && verbose)
        {
            buf.append("\n");
            buf.append(indent);
            buf.append("running jobs: ");
            buf.append(running.size());
            buf.append("\n");
            buf.append(String.format("%s%10s | %32s | %32s\n", indent, "Job Id", "Job name", "Job Step"));
            buf.append(String.format("%s%10.10s-+-%32.32s-+-%32.32s\n", indent, "----------------", "----------------", "----------------"));

            rJobs = running.iterator();
            while (rJobs.hasNext())
            {
                job = rJobs.next();
                buf.append(String.format("%s%10s | %32s | %32s\n", indent, Long.valueOf(job.getId()), job.getName(), job.getCurrentStepName()));
            }
        }
        
        return buf.toString();
	}
}
