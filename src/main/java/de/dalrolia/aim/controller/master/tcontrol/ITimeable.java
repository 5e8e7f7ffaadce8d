package de.dalrolia.aim.controller.master.tcontrol;

import java.util.Date;

/**
 * Something that is due at a point in time and can be run then. Instances are
 * ordered by their due time.
 */
public interface ITimeable<Data> extends Comparable<Data> {

	/**
	 * Run what is due at now, then compute the own next due time.
	 * @param now the current time
	 */
	void exec(Date now);

	/**
	 * @param now the reference time
	 * @return the next run time relative to now, null if there is none
	 */
	Date getNext(Date now);

	/**
	 * @return the currently planned next due time, null if nothing is planned
	 */
	Date getEarliest();
}
