/*
 * A date range node whose text shows from and to as hours, minutes and seconds joined by " - ".
 * Its nearestValid returns null for every input, so it never offers a valid date.
 */
package de.dalrolia.aim.controller.master.tcontrol;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeRange
	extends AbstractRangeNode<Date, de.dalrolia.aim.controller.master.tcontrol.TimeRangeNode>
{
	private final static DateFormat TIME_FORMAT = new SimpleDateFormat("HH.mm.ss");

	public TimeRange()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Both bounds must be set, because getFrom and getTo are formatted directly.
		return TIME_FORMAT.format(getFrom()) + " - " + TIME_FORMAT.format(getTo());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TimeRangeNode cloneNode()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mergeContent(TimeRangeNode newDateRangeNode)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date nearestValid(IPeriode periode, Date requestDate, Date maxDate)
	{
		return null;
	}
}
