package de.dalrolia.aim.controller.master.tcontrol;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns a due time event into a job of the dispatcher.
 */
public class DispatchTimeEventProcessor implements ITimeEventProcessor {
	private final static Log LOG = LogFactory.getLog("de.dalrolia.aim.controller.master.tcontrol.Timer");

	private final IDispatcher dispatcher;

	/**
	 * @param dispatcher receives the jobs of the time events
	 */
	public DispatchTimeEventProcessor(IDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	/**
	 * Creates the job of the time event and hands it to the dispatcher.
	 */
	@Override
	public void process(Date now, TimeEventEntry timeEventEntry) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("dispatch time event at " + now + ": " + timeEventEntry);
		}
		timeEventEntry.createJob(dispatcher);
	}
}
