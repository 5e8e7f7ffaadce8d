/*
 * A time-of-day range, half-open [from, to), stored on the cleared calendar's base day so that
 * only hour, minute and second count. The setters normalise their input, and a null or 00:00:00
 * end means the end of the day. nearestValid projects the range onto the request's day through
 * getFrom(Date) and getTo(Date) and steps forward to the next range start, aligned to the period
 * for a FixPeriode. It stops when a candidate falls inside the range, when maxDate is reached, or
 * when a time-of-day repeats. An INITIAL node answers only while its WeekdayRangeNode holds no
 * ENABLED or NEUTRAL node.
 */
package de.dalrolia.aim.controller.master.tcontrol;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class TimeRangeNode
	extends AbstractRangeNode<Date, TimeRangeNode>
{
	/**
	 * The number of seconds in a day, 86400. It folds the cycle-check values into one day.
	 */
	private final static int RANGE_DAY = 60 * 60 * 24;
	private final static DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Set by the one-argument constructor and shared by cloneNode. nearestValid reads it only
	 * while this node's state is INITIAL.
	 */
	private WeekdayRangeNode weekdayRangeNode = null;

	/**
	 * Constructor
	 */
	public TimeRangeNode(Date from, Date to, RangeState state)
	{
		super();
		setFrom(from);
		setTo(to);
		setState(state);
	}

	/**
	 * Constructor
	 *
	 * @param weekdayRangeNode
	 *            to be able to calculate which elements are enabled for a day
	 */
	public TimeRangeNode(WeekdayRangeNode weekdayRangeNode)
	{
		// The null bounds pass through the setters, giving a whole day: from 00:00:00 to 00:00:00
		// on the next base day.
		this(null, null, RangeState.INITIAL);
		this.weekdayRangeNode = weekdayRangeNode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		String stateString;
		if (getState().equals(RangeState.ENABLED))
		{
			stateString = "+";
		}
		else if (getState().equals(RangeState.DISABLED))
		{
			stateString = "-";
		}
		else if (getState().equals(RangeState.INITIAL))
		{
			stateString = "I";
		}
		else
		{
			stateString = "?";
		}
		stateString += "[" + TIME_FORMAT.format(getFrom()) + ", " + TIME_FORMAT.format(getTo()) + "), ";
		return stateString;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TimeRangeNode cloneNode()
	{
		// The stored bounds are already normalised, so passing them through setFrom and setTo
		// again leaves them unchanged.
		TimeRangeNode rangeNode = new TimeRangeNode(getFrom(), getTo(), getState());
		rangeNode.weekdayRangeNode = weekdayRangeNode;
		return rangeNode;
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
	public void setFrom(Date from)
	{
		// Keeps only hour, minute and second on the cleared base day. For example, 5 March at
		// 08:15:30.400 becomes the base day at 08:15:30.000, and null becomes the base day at
		// 00:00:00.
		Calendar calendar = GregorianCalendar.getInstance();
		if (from == null)
		{
			calendar.clear();
			super.setFrom(calendar.getTime());
		}
		else
		{
			calendar.setTime(from);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);
			int sec = calendar.get(Calendar.SECOND);
			calendar.clear();
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, min);
			calendar.set(Calendar.SECOND, sec);
			super.setFrom(calendar.getTime());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTo(Date to)
	{
		// Works like setFrom, except that a null or 00:00:00 end becomes 00:00:00 of the following
		// base day. The range then runs to midnight instead of being empty; 18:30:00 stays
		// 18:30:00.
		Calendar calendar = GregorianCalendar.getInstance();
		if (to == null)
		{
			calendar.clear();
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			super.setTo(calendar.getTime());
		}
		else
		{
			calendar.setTime(to);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);
			int sec = calendar.get(Calendar.SECOND);
			calendar.clear();
			if (hour == 0 && min == 0 && sec == 0)
			{
				// means from 0 to 1 day; only for time (TimeRangeNode)
				calendar.add(Calendar.DATE, 1);
			}
			else
			{
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, min);
				calendar.set(Calendar.SECOND, sec);
			}
			super.setTo(calendar.getTime());
		}
	}

	/**
	 * Returns the to time, or null if it is before requestDate.
	 */
	public Date maxValid(Date requestDate)
	{
		Date to = getTo();
		if (to.compareTo(requestDate) < 0)
		{
			return null;
		}
		return to;
	}

	/**
	 * TODO: as class to get the calc in an iterator (to split calculation here
	 * and in iterator) {@inheritDoc}
	 */
	@Override
	public Date nearestValid(IPeriode periode, Date requestDate, Date maxDate)
	{
		Calendar calendar = GregorianCalendar.getInstance();
		// if still initial, only valid if no element of weekdayRangeNode is
		// enabled or neutral
		if (getState().equals(RangeState.INITIAL))
		{
			Set<TimeRangeNode> treeData = weekdayRangeNode.getTreeData();
			Iterator<TimeRangeNode> treeDataIterator = treeData.iterator();
			while (treeDataIterator.hasNext())
			{
				TimeRangeNode dateRangeNode = treeDataIterator.next();
				if (dateRangeNode.getState().equals(RangeState.ENABLED) || dateRangeNode.getState().equals(RangeState.NEUTRAL))
				{
					return null;
				}
			}
		}
		if (getState().equals(RangeState.DISABLED))
		{
			return null;
		}
		// Without a request the stored from on the base day is returned, not projected onto any
		// day.
		if (requestDate == null)
		{
			return super.getFrom();
		}
		Date verifyDate;
		// Only a FixPeriode aligns the first candidate. Like the window's alignment, it keeps the
		// request's milliseconds.
		if (periode != null && periode instanceof FixPeriode)
		{
			// keep the milliseconds of the request date
			calendar.setTime(requestDate);
			int reqMilli = calendar.get(Calendar.MILLISECOND);

			FixPeriode fixPeriode = (FixPeriode) periode;
			verifyDate = fixPeriode.calcNearestPeriode(requestDate);
			verifyDate = new Date(verifyDate.getTime() / 1000 * 1000 + reqMilli);
		}
		else
		{
			verifyDate = requestDate;
		}
		int modValue = 0;
		TreeSet<Integer> modValueTreeSet = new TreeSet<Integer>();
		// Each pass tests the candidate against the range projected onto the candidate's own day,
		// half-open. The loop runs only while the candidate is before maxDate.
		while (verifyDate == null || verifyDate.compareTo(maxDate) == -1)
		{
			Date verifyFromTime = getFrom(verifyDate);
			Date verifyToTime = getTo(verifyDate);
			int requestDateCompareToFromDate = verifyDate.compareTo(verifyFromTime);
			int requestDateCompareToToDate = verifyDate.compareTo(verifyToTime);
			if (requestDateCompareToFromDate > -1 && requestDateCompareToToDate < 0)
			{
				return verifyDate;
			}
			// The next candidate is the start from getFrom(verifyDate), plus one day if that start
			// is already behind the candidate. For example, with 08:00–12:00 and a candidate at
			// 12:00:00 on day D, getFrom gives D 08:00, which is earlier, so the next candidate is
			// D+1 08:00.
			if (periode != null && periode instanceof FixPeriode)
			{
				FixPeriode fixPeriode = (FixPeriode) periode;
				Date newVerifyDate = getFrom(verifyDate);
				calendar.setTime(newVerifyDate);
				if (newVerifyDate.compareTo(verifyDate) < 0)
				{
					calendar.add(Calendar.DAY_OF_MONTH, 1);
				}
				// Every candidate after the first lies on whole seconds.
				calendar.set(Calendar.MILLISECOND, 0);
				verifyDate = fixPeriode.calcNearestPeriode(calendar.getTime());
				// The period length is accumulated modulo a day. With getPeriode() of 3600 the
				// values run 3600, 7200, … 0, and the 25th step repeats 3600, which ends the
				// search with null.
				modValue = (modValue + fixPeriode.getPeriode()) % RANGE_DAY;
			}
			else
			{
				Date newVerifyDate = getFrom(verifyDate);
				calendar.setTime(newVerifyDate);
				if (newVerifyDate.compareTo(verifyDate) < 0)
				{
					calendar.add(Calendar.DAY_OF_MONTH, 1);
				}
				// drop the milliseconds of the generated verifyDate
				calendar.set(Calendar.MILLISECOND, 0);
				verifyDate = calendar.getTime();

				// Calculate: hour * HOUR (60 * 60) + min * MINUTE (60) + sec
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int min = calendar.get(Calendar.MINUTE);
				int sec = calendar.get(Calendar.SECOND);
				// The value is the candidate's seconds since midnight, for example 08:00:00 gives
				// 28800. A repeated value means this time of day was already tried.
				modValue = ((hour * 60 + min) * 60 + sec) % RANGE_DAY;
			}
			if (modValueTreeSet.contains(modValue))
			{
				return null;
			}
			else
			{
				modValueTreeSet.add(modValue);
			}
		}
		return null;
	}

	/**
	 * Method to get the to time for the day described by time.
	 *
	 * @param time
	 * @return the to time on that day
	 */
	private Date getTo(Date time)
	{
		// Places the stored end's hour, minute and second on the day of time, keeping time's
		// milliseconds. It moves one day on if the result is earlier than time or the end is
		// 00:00:00. For example, an end of 12:00 gives D 12:00 for D 09:00 and D+1 12:00 for D
		// 14:30.
		if (time == null)
		{
			return super.getTo();
		}
		Calendar calendar = GregorianCalendar.getInstance();
		Date rawTo = super.getTo();
		calendar.setTime(rawTo);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int sec = calendar.get(Calendar.SECOND);
		calendar.setTime(time);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, sec);
		Date newTo = calendar.getTime();
		if (newTo.compareTo(time) < 0 || (hour == 0 && min == 0 && sec == 0))
		{
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			newTo = calendar.getTime();
		}
		return newTo;
	}

	/**
	 * Method to get the from time for the day described by time.
	 *
	 * @param time
	 * @return the from time on that day
	 */
	private Date getFrom(Date time)
	{
		// Steps one second back from getTo(time) so that a 00:00:00 end falls on the previous day,
		// then sets the stored from there. The start thus belongs to the same occurrence as that
		// end. For example, with 08:00–24:00 and time D 10:00, the end is D+1 00:00, one second
		// back is D 23:59:59, and the result is D 08:00.
		if (time == null)
		{
			return super.getFrom();
		}
		Calendar calendar = GregorianCalendar.getInstance();
		Date rawFrom = super.getFrom();
		calendar.setTime(rawFrom);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int sec = calendar.get(Calendar.SECOND);
		calendar.setTime(getTo(time));
		calendar.add(Calendar.SECOND, -1);
		Date mergeTo = calendar.getTime();
		calendar.setTime(mergeTo);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, sec);
		return calendar.getTime();
	}
}
