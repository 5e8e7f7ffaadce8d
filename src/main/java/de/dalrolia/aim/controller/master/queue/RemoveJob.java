package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.IRemovable;

/**
 * timed job for delayed removal
 */
class RemoveJob extends IWait
{
    /**
     * constructor
     * 
     * @param job
     *            job that waits
     */
	public RemoveJob(IRemovable job)
	{
		super(job);
	}

    /**
     * get job
     * 
     * @return job
     */
	public IRemovable getRemovable()
	{
		return (IRemovable) getJob();
	}

	/**
	 * get time when to process the job again (end of sleep time)
	 * 
	 * @return end time
	 */
	@Override
    public long getWaitDate()
	{
		// Not stored: the date is read from the removable on every call.
		return ((IRemovable) getJob()).getRemoveDate();
	}
}
