package de.dalrolia.aim.controller.master.tcontrol;

import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.util.Date;

/**
 * The periode of the daylight-saving switches (offset changes) of the default time zone.
 */
public class DstPeriode implements IPeriode {

	public DstPeriode() {
	}

	/**
	 * @return the next switch at or after when (millisecond precision), null if there is none
	 */
	@Override
	public Date calcNearestPeriode(Date when) {
		ZoneOffsetTransition transition = ZoneId.systemDefault().getRules().nextTransition(Instant.ofEpochMilli(when.getTime() - 1));
		if (transition == null) {
			return null;
		}
		return Date.from(transition.getInstant());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "DST_SWITCH";
	}
}
