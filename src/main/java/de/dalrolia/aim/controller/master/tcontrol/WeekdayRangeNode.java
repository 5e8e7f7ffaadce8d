package de.dalrolia.aim.controller.master.tcontrol;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * WEEKDAY level of a normalised time window: a range of weekdays with the times
 * that apply on them. The weekdays are days of a reference week:
 * [Sunday + i days, Sunday + i + 1 days), i = 0 (Sunday) .. 6 (Saturday).
 */
public class WeekdayRangeNode
	extends AbstractRangeTree<Date, WeekdayRangeNode, TimeRangeNode>
{
	private final static long DAY_MILLIS = 24L * 60 * 60 * 1000;
	/** Sunday of the reference week, 1970-01-04 */
	private final static long REFERENCE_SUNDAY = 3 * DAY_MILLIS;

	private final DateRangeNode dateRangeNode;

	/**
	 * Constructor of the default range: INITIAL, the whole week, valid the whole day.
	 *
	 * @param dateRangeNode
	 *            the date range, to be able to check the sibling ranges
	 */
	public WeekdayRangeNode(DateRangeNode dateRangeNode)
	{
		this(dateRangeNode, referenceDay(0), referenceDay(7), RangeState.INITIAL);
		merge(new TimeRangeNode(this));
	}

	/**
	 * Constructor of a configured weekday without content of its own: merged into a
	 * date range, its parts take over the times of the ranges they overlap.
	 *
	 * @param dateRangeNode
	 *            the date range, to be able to check the sibling ranges
	 * @param day
	 *            the weekday, 0 = Sunday .. 6 = Saturday
	 * @param state
	 *            the state of the range
	 */
	public WeekdayRangeNode(DateRangeNode dateRangeNode, int day, RangeState state)
	{
		this(dateRangeNode, referenceDay(day), referenceDay(day + 1), state);
	}

	private WeekdayRangeNode(DateRangeNode dateRangeNode, Date from, Date to, RangeState state)
	{
		super();
		this.dateRangeNode = dateRangeNode;
		setFrom(from);
		setTo(to);
		setState(state);
	}

	/**
	 * @return the day of the reference week with the given index (0 = Sunday, 7 = the next Sunday)
	 */
	private static Date referenceDay(int day)
	{
		return new Date(REFERENCE_SUNDAY + day * DAY_MILLIS);
	}

	/**
	 * @return the weekday index (0 = Sunday) of a day of the reference week
	 */
	private static long dayIndex(Date day)
	{
		return (day.getTime() - REFERENCE_SUNDAY) / DAY_MILLIS;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(DateRangeNode.stateString(getState()));
		sb.append("[" + dayIndex(getFrom()) + ", " + dayIndex(getTo()) + "): ");
		for (TimeRangeNode timeRangeNode : getTreeData())
		{
			sb.append(timeRangeNode.toString());
		}
		return sb.toString();
	}

	/**
	 * {@inheritDoc} Deep copy under the same date range.
	 */
	@Override
	public WeekdayRangeNode cloneNode()
	{
		return cloneNode(dateRangeNode);
	}

	/**
	 * Deep copy under the given date range. The times are rebuilt, because a
	 * TimeRangeNode keeps the weekday it was created for.
	 *
	 * @param parent
	 *            date range of the copy
	 * @return the copy
	 */
	WeekdayRangeNode cloneNode(DateRangeNode parent)
	{
		WeekdayRangeNode rangeNode = new WeekdayRangeNode(parent, getFrom(), getTo(), getState());
		for (TimeRangeNode timeRangeNode : getTreeData())
		{
			rangeNode.getTreeData().add(rangeNode.copyTime(timeRangeNode));
		}
		return rangeNode;
	}

	/**
	 * @return a copy of the time range belonging to this weekday range
	 */
	private TimeRangeNode copyTime(TimeRangeNode timeRangeNode)
	{
		TimeRangeNode copy = new TimeRangeNode(this);
		copy.setFrom(timeRangeNode.getFrom());
		copy.setTo(timeRangeNode.getTo());
		copy.setState(timeRangeNode.getState());
		return copy;
	}

	/**
	 * {@inheritDoc} Merges the times of the given range into this one.
	 */
	@Override
	public void mergeContent(WeekdayRangeNode newDateRangeNode)
	{
		for (TimeRangeNode timeRangeNode : newDateRangeNode.getTreeData())
		{
			merge(copyTime(timeRangeNode));
		}
	}

	/**
	 * Returns the first valid instant of the times at or after requestDate on the day
	 * of requestDate (and before maxDate), or null if that weekday is not in this range.
	 */
	@Override
	public Date nearestValid(IPeriode periode, Date requestDate, Date maxDate)
	{
		if (!isValidAmong(dateRangeNode.getTreeData()))
		{
			return null;
		}
		if (requestDate == null)
		{
			return getFrom();
		}
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(requestDate);
		Date weekday = referenceDay(calendar.get(Calendar.DAY_OF_WEEK) - 1);
		if (weekday.before(getFrom()) || !weekday.before(getTo()))
		{
			return null;
		}
		// the times do not know the weekdays: stop at the end of the day
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		Date dayMax = calendar.getTime();
		if (maxDate != null && maxDate.before(dayMax))
		{
			dayMax = maxDate;
		}
		return nearestValidOfChildren(periode, requestDate, dayMax);
	}
}
