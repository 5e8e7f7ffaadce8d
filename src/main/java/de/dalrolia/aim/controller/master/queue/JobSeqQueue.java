package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.IExecutable;
import de.dalrolia.aim.controller.master.IJob;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * job sequentialisation queue
 * only one job (of same seq) is to be processed
 */
public class JobSeqQueue implements JobQueue
{
    private Log log = LogFactory.getLog("master.queue.JobSeq");

    /** job seq queue with the items sleeping (time and prio) */
    private JobQueue jssq;

    /** job sequences */
    private Hashtable<String, JobSeq> seqs = new Hashtable<String, JobSeq>();

    /** jobs that are in seq */
    private Hashtable<IJob, JobSeq> jobSeqs = new Hashtable<IJob, JobSeq>();

    /** queue started ? */
    private boolean started = false;

    /** constructor */
    public JobSeqQueue(JobQueue queue)
    {
        if (getLog().isDebugEnabled())
            getLog().debug("created: " + queue);
        jssq = queue;
    }

    /**
     * get status text
     * 
     * @return text
     * @see de.dalrolia.aim.controller.master.queue.JobQueue#getStatus()
     */
    @Override
    public String getStatus()
    {
        return getStatus(false);
    }

    /**
     * get status text
     * 
     * @param verbose verbose text?
     * @return text
     * @see de.dalrolia.aim.controller.master.queue.JobQueue#getStatus(boolean)
     */
    @Override
    public String getStatus(boolean verbose)
    {
        JobSeq seq = null;
        String ret = "Sequences: " + seqs.size() + ", Jobs: " + jobSeqs.size();

        synchronized (seqs)
        {
            Enumeration<JobSeq> e = seqs.elements();
            while (e.hasMoreElements())
            {
                seq = e.nextElement();
                ret += "\n   " + seq.getName() + ": " + seq.size() + " waiting jobs, running job ID: " + (seq.getRunning() == null ? "NO job running" : (seq.getRunning().getId() + ", Status: " + seq.getRunning().getStatusText()));
                if (verbose)
                {
                    ret += seq.getStatus("    ", verbose);
                }
            }
        }

        return ret;
    }

    /**
     * start queue
     */
    public void start()
    {
        synchronized (seqs)
        {
            // started is set under the seqs lock. A seq that runJob creates after this gets
            // started=true and starts its jobs at once.
            started = true;

            JobSeq seq = null;
            Enumeration<JobSeq> e = seqs.elements();
            while (e.hasMoreElements())
            {
                seq = e.nextElement();
                seq.start();
            }
        }
    }

    /**
     * stop queue
     */
    public void shutdown()
    {
        synchronized (seqs)
        {
            started = false;

            Enumeration<JobSeq> e = seqs.elements();
            while (e.hasMoreElements())
                e.nextElement().shutdown();
            // After clear, later jobs create fresh sequences in the stopped or started state
            // current at that time.
            seqs.clear();
        }
    }

    /**
     * new job to be run ...
     * 
     * @param job
     */
    public void newJob(IJob job)
    {
        // status 5: job is already running
        runJob(job, false, job.getStatus() == 5);
    }

    /**
     * run an already present job
     * 
     * @param job
     * @see de.dalrolia.aim.controller.master.queue.JobQueue#runJob(de.dalrolia.aim.controller.master.IExecutable)
     */
    @Override
    public void runJob(IExecutable job)
    {
        // Executables that are not jobs bypass sequencing and go directly to the next queue.
        if (job instanceof IJob)
            runJob((IJob) job, true, false);
        else
            jssq.runJob(job);

    }

    /**
     * run an already present job what's status (done/start) is unknown
     * 
     * @param job the job
     * @param doRun is the job to be started (wait) ?
     * @param isRun is the job already running ?
     */
    private void runJob(IJob job, boolean doRun, boolean isRun)
    {
        if (getLog().isTraceEnabled())
            getLog().trace("job: " + job);
        else if (getLog().isDebugEnabled())
            getLog().debug("ID: " + job.getId());

        // Non-sequenced jobs are passed on only when doRun is set. With doRun false, as from
        // newJob, nothing is done for them here.
        if (!job.isSeq())
        {
            if (getLog().isDebugEnabled())
                log.debug("job " + job.getId() + " IS NOT sequentialized");

            if (doRun)
                jssq.runJob(job);
            return;
        }

        if (getLog().isDebugEnabled())
            log.debug("job " + job.getId() + " IS sequentialized");

        JobSeq seq = null;
        String seqName = job.getSeqName();

        // Lookup-or-create and the jobSeqs entry happen under one lock, so jobs with the same seq
        // name always share a single JobSeq.
        synchronized (seqs)
        {
            seq = seqs.get(seqName);
            if (seq == null)
            {
                seq = new JobSeq(log, jssq, seqName, started);
                seqs.put(seqName, seq);
            }

            jobSeqs.put(job, seq);
        }
        // add runs outside the seqs lock. JobSeq guards its own state with runningSync and may
        // call jssq.runJob from inside.
        seq.add(job, doRun, isRun);

        if (getLog().isDebugEnabled())
            log.debug("end true: " + job.getId());
    }

    /**
     * job finished (done/removed) remove from jobseq queued start next job
     */
    public void jobDone(IJob job)
    {
        // A job never registered here logs both the jobSeqs error and the missing-sequence error.
        JobSeq seq = jobSeqs.get(job);
        if (jobSeqs.remove(job) == null)
            log.error("job " + job.getId() + " not removed from job seqs");

        if (seq == null)
        {
            getLog().error("jobSequence " + job.getSeqName() + " (job " + job.getId() + ") not found");
            return;
        }

        if (!seq.remove(job))
        {
            getLog().error("Job " + job.getId() + " not found in jobsequence " + job.getSeqName());
        }
    }

    /** get log object */
    public Log getLog()
    {
        return log;
    }
}
