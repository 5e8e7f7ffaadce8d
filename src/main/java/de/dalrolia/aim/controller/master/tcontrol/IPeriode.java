package de.dalrolia.aim.controller.master.tcontrol;

import java.util.Date;

/**
 * A periode: the points in time at which a time event may fire.
 */
public interface IPeriode {

	/**
	 * @param requestDate the requested instant
	 * @return the first point of this periode at or after requestDate, or null if there is none
	 */
	Date calcNearestPeriode(Date requestDate);
}
