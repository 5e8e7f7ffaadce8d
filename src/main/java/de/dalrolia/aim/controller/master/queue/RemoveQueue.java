/*
 * Schedules done or removed jobs and events for delayed deletion. newRemoveJob wraps each
 * removable in a RemoveJob, which waits until the removable's remove date, and hands it to the
 * inherited wait queue, unless dispatcher settings turn deletion off for jobs or for events. When
 * a wait date passes, exec hands the entry to the dispatcher's remove thread pool as a
 * RemoveThread.
 */
package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.aim.controller.master.CtrlEvent;
import de.dalrolia.aim.controller.master.IJob;
import de.dalrolia.aim.controller.master.IRemovable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveQueue extends WaitQueue
{
	private CtrlDispAppl dispatcher;
	private static Log log = LogFactory.getLog("master.queue.Remove");

	public RemoveQueue(CtrlDispAppl dispatcher)
	{
	    this(dispatcher, "RemoveQueue");
	}

	   /**
     * constructor
     * 
     * @param dispatcher
     * @param name
     */
    public RemoveQueue(CtrlDispAppl dispatcher, String name)
    {
        if (getLog().isDebugEnabled())
            log.debug("created");
        setName(name);

        this.dispatcher = dispatcher;
    }

	/**
	 * new job arrived, f.e. done or removed
	 * 
	 * @param removeable the done/removed job
	 */
	public void newRemoveJob(IRemovable removeable)
	{
		if (removeable instanceof IJob)
		{
		    // When delDbJob returns false, jobs never enter the wait queue, and events get the
		    // same check through delDbEvent. Removables of any other type are always queued.
		    if (!dispatcher.getEdiboss().delDbJob())
		    {
		        if (log.isDebugEnabled())
		            log.debug("DEL_DB_JOB=y, job " + removeable.getId() + " ignored");
		        return;
		    }
		}
		else if (removeable instanceof CtrlEvent)
		{
            if (!dispatcher.getEdiboss().delDbEvent())
            {
                if (log.isDebugEnabled())
                    log.debug("DEL_DB_EVENT=y, event " + removeable.getId() + " ignored");
                return;
            }
		}
		
		super.newWaitJob(new RemoveJob(removeable));
	}

    /** execute timed out job */
    @Override
    protected boolean exec(IWait job)
    {
		if (getLog().isTraceEnabled())
		{
	    	if (job instanceof RemoveJob)
	    	{
	    		IRemovable job2 = ((RemoveJob)job).getRemovable();
	        	getLog().trace("start remove job: " + job2);
	    	}
	    	else
	    		getLog().trace("start remove job: " + job);
		}
		else if (getLog().isDebugEnabled())
			getLog().debug("start remove job ID: "+ job.getId());
		
		// The cast works for entries added through newRemoveJob. Removal runs on the pool, so exec
		// returns true without waiting for the result.
		dispatcher.getRemoveThreadPool().execute(new RemoveThread(0, (RemoveJob)job, dispatcher));
		
        if (getLog().isDebugEnabled())
            getLog().debug("end: true");
        
        return true;
    }

	/** get log object */
	@Override
	public Log getLog()
	{
		return log;
	}
}
