package de.dalrolia.aim.controller.master.tcontrol;

import java.util.Date;

/**
 * What to do when a time event is due.
 */
public interface ITimeEventProcessor {

	/**
	 * @param now the time the event is processed at
	 * @param timeEventEntry the due time event
	 */
	void process(Date now, TimeEventEntry timeEventEntry);
}
