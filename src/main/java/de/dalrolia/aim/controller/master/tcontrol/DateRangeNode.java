package de.dalrolia.aim.controller.master.tcontrol;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * DATE level of a normalised time window: a range of days [from 00:00, to 00:00)
 * with the weekdays (and their times) that apply in it.
 */
public class DateRangeNode
	extends AbstractRangeTree<Date, DateRangeNode, WeekdayRangeNode>
{
	private final static long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private final NormalizedTimewindow normalizedTimewindow;

	/**
	 * Constructor of the default range: INITIAL, from the epoch day on without end,
	 * valid on every weekday the whole day.
	 *
	 * @param normalizedTimewindow
	 *            the window, to be able to check the sibling ranges
	 */
	public DateRangeNode(NormalizedTimewindow normalizedTimewindow)
	{
		this(normalizedTimewindow, null, null, RangeState.INITIAL);
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.clear();
		setFrom(calendar.getTime());
		merge(new WeekdayRangeNode(this));
	}

	/**
	 * Constructor of a configured range without content of its own: merged into a
	 * window, its parts take over the content of the ranges they overlap.
	 *
	 * @param normalizedTimewindow
	 *            the window, to be able to check the sibling ranges
	 * @param from
	 *            first day (00:00)
	 * @param to
	 *            day after the last day (00:00), null for an open end
	 * @param state
	 *            the state of the range
	 */
	public DateRangeNode(NormalizedTimewindow normalizedTimewindow, Date from, Date to, RangeState state)
	{
		super();
		this.normalizedTimewindow = normalizedTimewindow;
		setFrom(from);
		setTo(to);
		setState(state);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		StringBuffer sb = new StringBuffer();
		sb.append(stateString(getState()));
		sb.append("[" + dateFormat.format(getFrom()) + ", " + (getTo() == null ? "" : dateFormat.format(getTo())) + ")\n");
		for (WeekdayRangeNode weekdayRangeNode : getTreeData())
		{
			sb.append("  ");
			sb.append(weekdayRangeNode.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * @return the sign of a state in the dumps: + enabled, - disabled, I initial
	 */
	static String stateString(RangeState state)
	{
		if (state.equals(RangeState.DISABLED))
		{
			return "-";
		}
		if (state.equals(RangeState.INITIAL))
		{
			return "I";
		}
		return "+";
	}

	/**
	 * {@inheritDoc} Deep copy: the weekdays are copied as well.
	 */
	@Override
	public DateRangeNode cloneNode()
	{
		DateRangeNode rangeNode = new DateRangeNode(normalizedTimewindow, getFrom(), getTo(), getState());
		for (WeekdayRangeNode weekdayRangeNode : getTreeData())
		{
			rangeNode.getTreeData().add(weekdayRangeNode.cloneNode(rangeNode));
		}
		return rangeNode;
	}

	/**
	 * {@inheritDoc} Merges the weekdays of the given range into this one.
	 */
	@Override
	public void mergeContent(DateRangeNode newDateRangeNode)
	{
		for (WeekdayRangeNode weekdayRangeNode : newDateRangeNode.getTreeData())
		{
			merge(weekdayRangeNode.cloneNode(this));
		}
	}

	/**
	 * Walks day by day from requestDate (or the start of the range) to the end of the
	 * range or maxDate and returns the first valid instant of the weekdays. A null
	 * requestDate gives the first valid instant of the range.
	 */
	@Override
	public Date nearestValid(IPeriode periode, Date requestDate, Date maxDate)
	{
		if (!isValidAmong(normalizedTimewindow.getTreeData()))
		{
			return null;
		}
		Date dayRequest = (requestDate == null || requestDate.before(getFrom())) ? getFrom() : requestDate;
		Date end = getTo();
		if (maxDate != null && (end == null || maxDate.before(end)))
		{
			end = maxDate;
		}
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(dayRequest);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// whole days already searched in vain, by weekday and grid phase: a repetition ends the search
		Set<String> searchedDays = new HashSet<String>();
		while (end == null || dayRequest.before(end))
		{
			Date dayStart = calendar.getTime();
			int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			Date dayEnd = calendar.getTime();
			Date dayMax = (end != null && end.before(dayEnd)) ? end : dayEnd;

			Date nearestValid = nearestValidOfChildren(periode, dayRequest, dayMax);
			if (nearestValid != null)
			{
				return nearestValid;
			}
			if (dayRequest.equals(dayStart) && dayEnd.getTime() - dayStart.getTime() == DAY_MILLIS
				&& !searchedDays.add(weekday + "/" + gridPhase(periode, dayStart)))
			{
				return null;
			}
			dayRequest = dayEnd;
		}
		return null;
	}

	/**
	 * @return wall-clock seconds from dayStart to the first grid point of a fix periode, 0 for other periodes
	 */
	private static long gridPhase(IPeriode periode, Date dayStart)
	{
		if (!(periode instanceof FixPeriode))
		{
			return 0;
		}
		Date gridPoint = periode.calcNearestPeriode(dayStart);
		TimeZone timeZone = TimeZone.getDefault();
		long gridWall = gridPoint.getTime() + timeZone.getOffset(gridPoint.getTime());
		long dayWall = dayStart.getTime() + timeZone.getOffset(dayStart.getTime());
		return (gridWall - dayWall) / 1000;
	}
}
