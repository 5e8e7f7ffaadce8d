/*
 * Routes each job to either per-name step sequences or a sleep queue, so that only one job step of
 * the same sequence runs at a time. newSeqJob must come first for a job: it registers every
 * sequenced step of the job, creating a StepSeq for each new sequence name and recording in
 * stepSeqs which StepSeq holds each step. Later, runJob looks at the job's current step and hands
 * it to its StepSeq with runJs, or passes it straight to sleepQueue when the step is not
 * sequenced. jobStepDone uses stepSeqs to find the StepSeq again and calls removeJobStep. start
 * and shutdown pass the started state on to every known StepSeq.
 */
package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.aim.controller.master.IExecutable;
import de.dalrolia.aim.controller.master.IJob;
import de.dalrolia.aim.controller.master.IJobStep;
import de.dalrolia.aim.controller.master.cfg.CfgException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * job step sequentialisation queue
 * only one job step (of same seq) is to be processed
 */
public class JobStepSeqQueue implements JobQueue
{
    private Log log = LogFactory.getLog("master.queue.JobStepSeq");

    /** job seq queue with the items sleeping (time and prio) */
    private JobQueue sleepQueue;

    /** job step sequences */
    private Hashtable<String, StepSeq> seqs = new Hashtable<String, StepSeq>();

    /** job steps that are in seq */
    private Hashtable<IJobStep, StepSeq> stepSeqs = new Hashtable<IJobStep, StepSeq>();

    /** queue started ? */
    private boolean started = false;
    
    /** dispatcher for errors */
    private CtrlDispAppl dispatcher;

    /** constructor */
    public JobStepSeqQueue(JobQueue queue, CtrlDispAppl dispatcher)
    {
        if (getLog().isDebugEnabled())
            getLog().debug("create: " + queue);
        // Target for everything this queue does not hold back: non-job executables, steps that are
        // not sequenced, and the queue each new StepSeq is given.
        sleepQueue = queue;
        this.dispatcher = dispatcher;
    }

    /**
     * start queue
     */
    public void start()
    {
        synchronized (seqs)
        {
            // The flag is set under the same lock that newSeqJob holds when it creates a StepSeq,
            // so a sequence created at the same moment is either started in the loop below or
            // created already started.
            started = true;

            StepSeq seq = null;
            Enumeration<StepSeq> e = seqs.elements();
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

            Enumeration<StepSeq> e = seqs.elements();
            while (e.hasMoreElements())
                e.nextElement().shutdown();
            // Once the map is cleared, the next newSeqJob for a name creates a fresh StepSeq
            // instead of reusing a shut-down one.
            seqs.clear();
        }
    }

    /**
     * get status-text of queue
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
     * get status-text
     * 
     * @param verbose verbose text?
     * @return text
     * @see de.dalrolia.aim.controller.master.queue.JobQueue#getStatus(boolean)
     */
    @Override
    public String getStatus(boolean verbose)
    {
        StepSeq seq = null;
        // Both counts are read before the lock is taken, so they may not match the entries listed
        // below.
        String ret = "Sequences: " + seqs.size() + ", SeqJobSteps: " + stepSeqs.size();

        synchronized (seqs)
        {
            Enumeration<StepSeq> e = seqs.elements();
            while (e.hasMoreElements())
            {
                seq = e.nextElement();
                // Each sequence adds its own text with a four-space indent, and no separator is
                // added here.
                ret += seq.getStatus("    ", verbose);
            }
        }

        return ret;
    }

    /**
     * run an already present job what's status (start) is unknown
     * 
     * @param executable the job
     */
    @Override
    public void runJob(IExecutable executable)
    {
        IJob job;
        // Only IJob instances have steps to sequence, so any other executable goes straight on
        // unchanged.
        if (!(executable instanceof IJob))
        {
            sleepQueue.runJob(executable);
            return;
        }
        else
            job = (IJob) executable;

        if (getLog().isTraceEnabled())
            getLog().trace("job: " + job);
        else if (getLog().isDebugEnabled())
            getLog().debug("ID: " + job.getId());

        // The cast requires that the job's current step is an IJobStep.
        IJobStep js = (IJobStep) job.getCurrentStep();
        if (js.isSeq())
        {
            StepSeq seq = seqs.get(js.getSeqName());
            // A missing sequence means newSeqJob never registered this step's sequence name, or
            // shutdown has cleared it since, so the job is stopped with a configuration error
            // rather than queued.
            if (seq == null)
                dispatcher.stopJob(job, new CfgException("seq " + js.getSeqName() + " not found"));
            else
            {
                seq.runJs(js);

                if (getLog().isDebugEnabled())
                    getLog().debug("end: true");
            }
        }
        else
        {
            if (getLog().isDebugEnabled())
                getLog().debug("job step " + job.getId() + '.' + job.getActiveStep() + " IS NOT sequentialized");

            sleepQueue.runJob(job);
        }
    }

    /**
     * job step finished, remove it from this job step queue
     * 
     * @param js jobstep job
     */
    public void jobStepDone(IJobStep js)
    {
        if (getLog().isTraceEnabled())
            getLog().trace("start: " + js);
        else if (getLog().isDebugEnabled())
            getLog()
                    .debug("start: ID:" + js.getJobId());

        // Only sequenced steps were put into stepSeqs by newSeqJob, so other steps have nothing to
        // remove.
        if (js.isSeq())
        {
            StepSeq seq = stepSeqs.get(js);
            if (seq != null)
            {
                // This is null only if another thread removed the same step between the get and
                // this remove; the StepSeq found above is still told about it.
                if (stepSeqs.remove(js) == null)
                    log.error("step " + js.getJobId() + '.' + js.getStepNo() + " not removed in js seq queue");
                
                seq.removeJobStep(js);
            }
            else
                log.error("step seq queue for step " + js.getJobId() + '.' + js.getStepNo() + " not found");
        }
    }

    /**
     * to be sequentialized job steps (of this job) are to be queued
     * 
     * @param job the job
     */
    public void newSeqJob(IJob job)
    {
        if (getLog().isTraceEnabled())
            getLog().trace("job: " + job);
        else if (getLog().isDebugEnabled())
            getLog().debug("ID: " + job.getId());

        // The raw list is read through an IJobStep iterator, so every element must be an IJobStep.
        List steps = job.getSeqSteps();
        Iterator<IJobStep> i = steps.iterator();
        while (i.hasNext())
        {
            IJobStep js = i.next();
            StepSeq sts;
            String seqName = js.getSeqName();

            // The get-or-create and the registration happen under one lock, so two jobs with the
            // same sequence name cannot create two StepSeq objects and leave one unregistered.
            synchronized (seqs)
            {
                sts = seqs.get(seqName);
                if (sts == null)
                {
                    if (getLog().isDebugEnabled())
                        getLog().debug("new jobstepseq: " + seqName);

                    sts = new StepSeq(seqName, sleepQueue, log, started);
                    seqs.put(seqName, sts);
                }

                stepSeqs.put(js, sts);
            }

            // The step is added outside the map lock, after its mapping is already visible to
            // jobStepDone.
            sts.addJobStep(js);
        }

        if (getLog().isDebugEnabled())
            getLog().debug("end:");
    }

    /** get log object */
    public Log getLog()
    {
        return log;
    }
}
