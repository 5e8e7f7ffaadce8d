/*
 * Worker that deletes one removable through the dispatcher and retries on failure. doRun calls
 * dispatcher.remove up to ten times and returns on the first success. It sleeps ten minutes after
 * each failed attempt except the last, and after the tenth failure it logs the error and gives up.
 */
package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.CtrlDispAppl;
import de.dalrolia.aim.controller.master.WorkerThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class RemoveThread extends WorkerThread
{
	private static Log log = LogFactory.getLog("master.queue.Remove");

	private RemoveJob job;
	private CtrlDispAppl dispatcher;
	
	public RemoveThread(int retry, RemoveJob job, CtrlDispAppl dispatcher)
	{
		super("Remove " + job.getId(), 3);
		
		this.job = job;
		this.dispatcher = dispatcher;
	}

	@Override
	public void doRun()
	{
		try
		{
		    // up to 10 tries, 10 minutes apart
		    int i = 1;
		    for (; i <= 10; i++)
		    {
		        try
		        {
		            dispatcher.remove(job.getRemovable(), true);
		            
                    return;
		        }
                catch (Exception e)
                {
                    // No sleep follows the tenth attempt, so the loop ends and the thread finishes
                    // right after logging.
                    if (i != 10)
                    {
                        log.error("Error (count=" + i + "/10) at remove of job " + job.getId() + " , will retry in 10 minutes. Cause: ", e);

                        // This blocks the pool thread for 600000 ms. An interrupt during the sleep
                        // ends all remaining attempts through the outer catch.
                        Thread.sleep(600000L);
                    }
                    else
                    {
                        log.error("Error (count=" + i + "/10) at remove of job " + job.getId() + " . It is the last try, will not be tried again. Cause: ", e);
                    }
                }
		    }
		}
        catch (InterruptedException ie)
        {
            log.debug(" remove thread for job " + job.getId() + " interrupted: ", ie);
        }
	}
}
