package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.IJob;
import de.dalrolia.aim.controller.master.IJobStep;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/** StepSeq handles the order in which the job steps of one sequence can be started.
 *
 */
class StepSeq {
    private Log log;
    private String name;
    private JobQueue queue;
    /**
     * Steps that were declared runnable by runJs() and now only wait for their turn. A step leaves
     * this set when it becomes the running one.
     */
    private Set<IJobStep> waiting = Collections.synchronizedSet(new HashSet<IJobStep>());
    @SuppressWarnings("unchecked")
    private SortedSet<SortedJobStepId> steps = Collections.synchronizedSortedSet(new TreeSet());
    /**
     * Guards running, steps and waiting together. Every caller of nextRun() holds it.
     */
    private Object runSync = new Object();
    /**
     * At most one step of the sequence runs at a time. Null means the head of steps may be
     * started.
     */
    private IJobStep running = null;
    private boolean run;

	/** Initialize a step queue.
	 *  @param name	name of the step sequence
	 *  @param queue	jobqueue
	 *  @param log		a logger
	 *  @param started	true if started, else false
	 */
    public StepSeq(String name, JobQueue queue, Log log, boolean started) {
        run = started;
        this.name = name;
        this.queue = queue;
        this.log = log;
    }

    /** Start the jobstep queue.
	 *
	 */
	public void start() {
        run = true;
        synchronized (runSync) {
            nextRun();
        }
    }

    /** Shutdown the jobstep queue.
     *
     */
    public void shutdown() {
        synchronized (runSync) {
            run = false;
            // After shutdown the sequence is empty, so a later start() has nothing to run until
            // steps are added again.
            waiting.clear();
            steps.clear();
        }
    }

    /** Get status.
     *  @param indent	return prefix (nested call)
     *  @param verbose	if true also a status of all job steps in the queue are returned
     *  @return human readable status.
     */
    public String getStatus(String indent, boolean verbose) {
        StringBuffer buf = new StringBuffer();
        IJobStep step = null;
        Iterator sSteps = null;

        buf.append("\n");
        buf.append(indent);
        buf.append(getName());
        buf.append(": ");
        buf.append(steps.size());
        buf.append(", ");
        buf.append(waiting.size());
        buf.append(" waiting on ");
        if (steps.size() >= 1){
            buf.append(steps.first().getStep().getJobId());
        }
        // This shows the start/shutdown flag, not whether a step is executing.
        if (run) {
            buf.append(", running");
        } else {
            buf.append(", NOT RUNNING");
        }
        buf.append(", running job: ");
        if (running != null) {
            buf.append(running.getJobId());
            buf.append(".");
            buf.append(running.getStepNo());
        }
        buf.append("\n");
        // build output for waiting
        if ((waiting.size() > 0) && verbose) {
            Iterator wSteps;
            SortedSet sortedWaiting = new TreeSet();
            // Iterating a synchronized wrapper requires locking the set itself. Copying into
            // SortedJobStepId keys lists waiting steps in the same order as the sequence.
            synchronized (waiting) {
                wSteps = waiting.iterator();
                while(wSteps.hasNext()) {
                    sortedWaiting.add(new SortedJobStepId((IJobStep)wSteps.next()));
                }
            }
            sSteps = sortedWaiting.iterator();

            buf.append(indent);
            buf.append("Waiting steps:");
            buf.append("\n");
            buf.append(indent);
            buf.append(String.format("%10s | %32s | %32s | %4s\n","Job Id", "Job name", "Step name", "Prio"));
            // append sorted waiting steps
            while(sSteps.hasNext()) {
                step = ((SortedJobStepId)sSteps.next()).getStep();
                buf.append(indent);

                buf.append(String.format("%10s | %32s | %32s | %4d\n",step.getJobId(), step.getJobName(), step.getName(), step.getJob().getPrio()));
            }
        }

        // build output for all sorted steps
        if ((steps.size() > 0) && verbose) {
            buf.append(indent);
            buf.append("Sorted steps:");
            buf.append(indent);
            buf.append("\n");
            buf.append(String.format("%10s | %32s | %32s | %4s\n","Job Id", "Job name", "Step name", "Prio"));
            // Same lock rule as for waiting: the wrapper's monitor is the set itself.
            synchronized (steps) {
                sSteps = steps.iterator();
                while(sSteps.hasNext()) {
                    step = ((SortedJobStepId)sSteps.next()).getStep();
                    buf.append(indent);
                    buf.append(String.format("%10s | %32s | %32s | %4d\n",step.getJobId(), step.getJobName(), step.getName(), step.getJob().getPrio()));
                }
            }
        }

        return buf.toString();
    }

    /** Get name of queue.
     *  @return name
     */
    public String getName() {
        return name;
    }

    /** Add a job step to the queue.
     *  @param step	job step to add
     */
    public void addJobStep(IJobStep step) {
        synchronized (runSync) {
            // A duplicate is only logged. Its job status is still checked below and may still mark
            // it running.
            if (!steps.add(new SortedJobStepId(step))) {
                log.error("step " + step.getJobId() + "." + step.getStepNo() + " already in steplist " + name);
            }
            // a job with status 5 is taken as the running one
            if (step.getJob().getStatus() == 5) {
                running = step;
            }
        }
    }

    /** Remove a job step from the queue.
     *  @param step job step to remove.
     */
	public void removeJobStep(IJobStep step) {
        synchronized (runSync) {
            SortedJobStepId first = steps.first();
            // Removing the running step frees the sequence, so the next head is tried at once. Any
            // other step is only dropped from both sets and nothing is started.
            if (running == step) {
                running = null;
                if (first.getStep() != step) {
                    log.warn("step " + step.getJobId() + "." + step.getStepNo() + " remove: is running, but not the first in list!");
                }
                if (!steps.remove(new SortedJobStepId(step))) {
                    log.error("step " + step.getJobId() + "." + step.getStepNo() + " can not remove from steplist");
                }
                nextRun();
            } else {
                if (!steps.remove(new SortedJobStepId(step))) {
                    log.error("step " + step.getJobId() + "." + step.getStepNo() + " can not remove from steplist");
                }
                // if step is in the waiting list, it should be also removed
                waiting.remove(step);
            }
        }
	}

    /** Set job step to be runnable when all its predecessors are completed, or executes it directly.
     *  @param step	job step to run
     */
    public void runJs(IJobStep step) {
        synchronized (runSync) {
            // A step already marked running, for example by addJobStep(), is run directly without
            // waiting for its turn, and only while the sequence is started.
            if (running == step) {
                if (run) {
                    queue.runJob((IJob) step.getJob());
                }
            } else {
                if (!waiting.add(step)) {
                    log.error("step " + step.getJobId() + "." + step.getStepNo() + "is already in waiting list");
                }
                nextRun();
            }
        }
    }

    /** Get step to be executed next.
     *
     */
    private void nextRun() {
        // Starts the head only if it is already in waiting. Otherwise nothing runs until runJs()
        // delivers that step. The caller must hold runSync.
        if (run && (running == null) && (steps.size() > 0)) {
            SortedJobStepId first = steps.first();
            if (waiting.contains(first.getStep())) {
                if (!waiting.remove(first.getStep())) {
                    log.error("step " + first.getStep().getJobId() + "." + first.getStep().getStepNo() + " can not remove from waitlist");
                }
                running = first.getStep();
                queue.runJob((IJob) running.getJob());
            } else {
                running = null;
            }
        }
    }
}
