package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.IJob;

/**
 * timed job for max exec time supervision
 */
class MaxExecTimeJob extends IWait
{
    /** Max exec time */
	private int maxExecTime;

    /** calculated end time */
	private long maxExecEndTime;

	/**
	 * constructor
	 * 
	 * @param job
	 *            job that waits
	 * @param maxExecTime maximum time in secs since start, that the job may run
	 */
	public MaxExecTimeJob(IJob job, int maxExecTime)
	{
		super(job);

		this.maxExecTime = maxExecTime;
		// The end time is fixed at construction: seconds * 1000 + now. For example, 90 s gives now
		// + 90 000 ms. 1000L makes the product long, so large second values do not overflow int.
		maxExecEndTime = 1000L * maxExecTime + System.currentTimeMillis();
		reset();
	}

    /**
     * get max exec time
     * 
     * @return max exec time in secs
     */
	public int getMaxExecTime()
	{
		return maxExecTime;
	}

	/**
	 * get time when to process the job again (end of sleep time)
	 * 
	 * @return end time in ms
	 */
	@Override
	public long getWaitDate()
	{
		// This returns the stored end time and is not recomputed on each call.
		return maxExecEndTime;
	}

	/**
	 * get job
	 * 
	 * @return job
	 */
	@Override
	public IJob getJob()
	{
		return (IJob) super.getJob();
	}
}
