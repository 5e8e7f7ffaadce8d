/*
 * Runs a background loop over wait items that are kept both in a map by id and in a sorted set,
 * and passes each item to the subclass's exec once its wait date has passed. newWaitJob and remove
 * change both collections under the map's lock. doRun takes the earliest item, re-sorts it if its
 * wait date has moved, and executes it when it is due; otherwise it sleeps on newJobSync until the
 * item is close or a new one arrives. start blocks until doRun has cleared the down flag, and
 * shutdown stops the loop, waits for it to end, then empties both collections.
 */
package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.lib.util.runner.ManagedRunnableImpl;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/** WaitQueue helps to queue work which can be started after `waitDate`.
 *
 */
public abstract class WaitQueue extends ManagedRunnableImpl implements DumpableQueue {
    /**
     * Lookup by id for remove and contains; jobs holds the same items in the order given by
     * IWait's comparison, so first() is the next one to check.
     */
    private Map<Long, IWait> jobHash = new Hashtable<Long, IWait>();
	@SuppressWarnings("unchecked")
    private SortedSet<IWait> jobs = Collections.synchronizedSortedSet(new TreeSet<IWait>());
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");
    /**
     * Set once by shutdown; newWaitJob and the run loop stop on it.
     */
    private boolean shutdown = false;
    /**
     * True while the run loop is not running; it starts true, so start and shutdown can wait for
     * the loop's state to change.
     */
    private boolean down = true;
    private Object downSync = new Object();
    private Object newJobSync = new Object();
    /**
     * True only while the loop is blocked in newJobSync.wait, so notify is sent only when someone
     * is waiting.
     */
    private boolean newJobWait = false;
    /**
     * Records an add that arrived while the loop was not waiting, so that the loop's next wait is
     * skipped.
     */
    private boolean newJobAdded = false;
    /**
     * Milliseconds until the first item is due, as last computed by the loop; getStatus shows it.
     */
    private long waitTime = 0;

    /** Execute job.
     *  @param job job to run
     *  @return true by success, otherwise false
     */
    protected abstract boolean exec(IWait job) throws Exception;

    /** Get the log to log all out.
	 */
	protected abstract Log getLog();

    /** Start the queue.
     */
    public void start() {
        super.start();
        // Polls every 100 ms until doRun has set down to false; an interrupt ends the polling
        // early and is ignored.
        try {
            // wait until runner is started
            while (down) {
                sleep(100);
            }
        } catch (InterruptedException e) {};
    }

    /** Return a brief status about queue
     */
    public String getStatus() {
        return getStatus(false);
    }

    /** Return status about queue
     *  @param verbose do we need detailed status?
     */
    public String getStatus(boolean verbose) {
        StringBuffer buf = null;
        Iterator<IWait> it = null;
        IWait job = null;

        // down is tested before shutdown, so a stopped queue reports "down" even after shutdown
        // was called.
        if (down) {
            // down
            if (getLog().isDebugEnabled()) getLog().debug("status: down");
            return "down";
        } else if (shutdown) {
            // shutdown
            if (getLog().isDebugEnabled()) getLog().debug("status: shutting down");
            return "shutting down";
        } else {
            synchronized (jobHash) {
                try {
                    // first() throws on an empty set; job then stays null and both fields print
                    // "-".
                    job = jobs.first();
                } catch (NoSuchElementException e) {
                    if (getLog().isTraceEnabled()) getLog().trace("jobs queue is empty");
                }

                buf = new StringBuffer();
                buf.append(jobs.size());
                buf.append(", next run: ");
                if (job != null) {
                    buf.append(DATE_FORMAT.format(new Date(job.getFirstWaitDate())));
                } else {
                    buf.append("-");
                }
                buf.append(", sleeping: ");
                if (job != null) {
                    // Integer division, e.g. 12500 ms shows as 12 sec; the value may already be
                    // cut by a tenth in doRun.
                    buf.append((waitTime / 1000));
                    buf.append(" sec.");
                } else {
                    buf.append("-");
                }
                if (verbose && (job != null)) {
                    // The first item alone decides which table layout is used for all items.
                    if (job.hasNameAndStep()) {
                        buf.append("\n  Content:\n");
                        buf.append(String.format("    %10s | %33s | %19s\n", "Job ID", "Job/Step", "Wakup at"));
                        buf.append(String.format("    %10.10s-+-%33.33s-+-%19.19s\n", "---------------------------", "------------------------------------------------------------", "---------------------------"));
                        synchronized(jobHash) {
                        	it = jobs.iterator();
                        	while (it.hasNext()) {
                        		job = it.next();
                        		// The third argument is used twice, printing the wake-up time as
                        		// date then time of day.
                        		buf.append(String.format("    %10s | %33s | %3$tF %3$tT\n",job.getId(), job.getJobAndStep(),new Date(job.getFirstWaitDate())));
                        	}
                        }
                    } else {
                        buf.append("\n  Content:\n");
                        buf.append(String.format("    %10s | %19s\n", "Job ID", "Wakup at"));
                        buf.append(String.format("    %10.10s-+-%19.19s\n", "---------------------------", "---------------------------"));
                    	it = jobs.iterator();
                    	while (it.hasNext()) {
                    		job = it.next();
                    		buf.append(String.format("    %10s | %2$tF %2$tT\n",job.getId(), new Date(job.getFirstWaitDate())));
                    	}
                    }
                }
            }
        }
        if (getLog().isTraceEnabled()) getLog().trace("status: '" + buf + "'");
        return buf.toString();
    }

    /** shutdown the queue.
     */
    public void shutdown() {
        if (getLog().isDebugEnabled()) getLog().debug("start:");

        // Set before the interrupt and notify so the loop sees it as soon as it wakes.
        shutdown = true;

        if (!down) {
            interrupt();
        }

        synchronized(newJobSync) {
            if (newJobWait) {
                // If the loop is not waiting, it checks shutdown before its next wait, so no
                // notify is needed.
                newJobSync.notify();
            }
        }

        synchronized(downSync) {
            while (!down) {
                try {
                    // Rechecks down every second, so a notifyAll that came before this wait cannot
                    // block shutdown.
                    downSync.wait(1000);
                } catch (InterruptedException e) {};
            }
        }

        synchronized(jobHash) {
            // Cleared only after the loop has ended, so no exec is running on these items.
            jobs.clear();
            jobHash.clear();
        }

        if (getLog().isDebugEnabled()) getLog().debug("end:");
    }

    /** Add new job or replace existing job
     *  @param job job to add
     */
    public void newWaitJob(IWait job) {
        if (getLog().isTraceEnabled()) getLog().trace("start job: " + job);
        else if (getLog().isDebugEnabled()) getLog().debug("start id: " + job.getId());

        if (shutdown) {
            if (getLog().isDebugEnabled()) getLog().debug("return because of shutdown.");
            // Items added during or after shutdown are dropped without notice.
            return;
        }

        synchronized (jobHash) {
            // An item with an existing id replaces the map entry.
            jobHash.put(job.getId(), job);
            jobs.add(job);
            if (getLog().isTraceEnabled()) getLog().trace("add job: " + job);
            else if (getLog().isDebugEnabled()) getLog().debug("add job ID: " + job.getId() + ", " + new Date(job.getFirstWaitDate()));
        }

        synchronized (newJobSync) {
            // Set even if the loop is not waiting, so it rescans at once and sees a new item that
            // may be due before the current one.
            newJobAdded = true;
            if (newJobWait) {
                newJobSync.notify();
            }
        }

        if (getLog().isDebugEnabled()) getLog().debug("end:");
    }

    /** Remove a job from queue.
     *  @param id id of job to remove
     *  @return the removed job, or null if not found
     */
    public IWait remove(long id) {
        if (getLog().isDebugEnabled()) getLog().debug("start job ID: " + id);

        synchronized (jobHash) {
            IWait job = jobHash.remove(id);
            if (job != null) {
                // The map entry is already gone here; a failed set removal is logged, and the item
                // is still returned.
                if (!jobs.remove(job)) {
                    getLog().error("Cannot remove job " + id + " from jobs");
                } else {
                    if (getLog().isDebugEnabled()) getLog().debug("job " + id + " removed");
                }
                return job;
            }
        }
		return null;
    }

    /** check if job already in queue.
     *  @param id job id
     *  @returns true, if job in queue, else false
     */
    public boolean contains(long id) {
        boolean back;
        synchronized(jobHash) {
            back = jobHash.containsKey(id);
        }
        return back;
    }

    /** running loop.
     */
    public void doRun() {
        // Cleared first so that start() can return.
        down = false;
        if (getLog().isDebugEnabled()) getLog().debug("start: ");
        while(!shutdown) {
            if (getLog().isDebugEnabled()) getLog().debug("doRun loop enter: ");
            IWait rj;
            do {
                rj = null;
                try {
                    synchronized(jobHash) {
                        // Throws NoSuchElementException on an empty set; the catch then sets
                        // waitTime to Integer.MAX_VALUE so the loop sleeps until an add or
                        // shutdown.
                        rj = jobs.first();
                        // An item in the set without a map entry is dropped; if even that fails, a
                        // 10 s pause keeps the loop from spinning on the same first item.
                        if (!contains(rj.getId())) {
                            getLog().warn("job " + rj.getId() + " not found in jobHash, ignored");
                            if (!jobs.remove(rj)) {
                                getLog().error("can not remove job " + rj.getId() + " from treeset");
                                try { Thread.sleep(10000); } catch (InterruptedException e) {};
                            }
                            rj = null;
                        } else if (((rj.getWaitDate() - System.currentTimeMillis()) > 0) && (rj.getFirstWaitDate() != rj.getWaitDate())) {
                            getLog().warn("wait date of job " + rj.getId() + " changed: " + rj.getFirstWaitDate() + " -> " + rj.getWaitDate());
                            // re-sort the job
                            jobs.remove(rj);
                            // reset job
                            rj.reset();
                            // add new 
                            jobs.add(rj);
                            rj = null;
                        } else {
                            // E.g. a wait date 5000 ms ahead gives waitTime 5000; rj is cleared
                            // and the inner loop ends.
                            waitTime = rj.getWaitDate() - System.currentTimeMillis();
                            if (waitTime > 0) {
                                rj = null;
                            }
                        }
                    }
                } catch (NoSuchElementException e) {
                    waitTime = Integer.MAX_VALUE;
                }
                if (rj != null) {
                    try {
                        // The item is removed only after exec returns normally; on an exception it
                        // stays queued and is retried after a 1 s wait.
                        exec(rj);
                        remove(rj.getId());
                    } catch (Exception e) {
                        getLog().info("exec", e);
                        waitTime = 1000;
                    }
                }
            } while ((waitTime <= 0) && (!shutdown));

            synchronized (newJobSync) {
                // Long waits are cut by a tenth, e.g. 60000 becomes 54000, so the loop wakes
                // early, recomputes, and closes in on the due time.
                if ((waitTime > 10000) && (jobs.size() > 0)) {
                    waitTime = waitTime - (waitTime / 10);
                }
                try {
                    // No wait when an item was added since the last round; a waitTime of zero or
                    // less only gets here on shutdown.
                    if (!shutdown && !newJobAdded && ((jobs.size() == 0) || (waitTime > 0))) {
                        newJobWait = true;
                        newJobSync.wait(waitTime);
                    }
                } catch (InterruptedException e) {};
                // Both flags are cleared under the lock, so a later add either notifies or sets
                // newJobAdded for the next round.
                newJobWait = false;
                newJobAdded = false;
            }
        }
        if (getLog().isDebugEnabled()) getLog().debug("doRun loop end: ");
        // down is set before notifyAll, so a waiting shutdown sees it on waking.
        down = true;
        synchronized(downSync) {
            downSync.notifyAll();
        }
        if (getLog().isDebugEnabled()) getLog().debug("end: ");
    }

}
