package de.dalrolia.aim.controller.master.tcontrol;

import de.dalrolia.aim.controller.master.cfg.CfgTimeDate;
import de.dalrolia.aim.controller.master.cfg.CfgTimeOneDate;
import de.dalrolia.aim.controller.master.cfg.CfgTimeTime;
import de.dalrolia.aim.controller.master.cfg.CfgTimeWindow;
import de.dalrolia.aim.controller.master.cfg.CfgTimeWindowEntry;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;

/**
 * Builds normalised time windows (range trees DATE - WEEKDAY - TIME) from the
 * configured ones.
 * <p>
 * Each window starts with the default range (valid always). The DATE lines are
 * merged in one after the other: first the date range itself, then into each part of
 * the window inside it the seven weekdays (enabled or disabled as WEEKDAY says), then
 * into each weekday the TIME ranges. Where ranges overlap, disabled wins over enabled;
 * a default range is valid only while no configured sibling is enabled.
 */
public final class NormTimeWindow
{
	private NormTimeWindow()
	{
	}

	/**
	 * @param timeWindow
	 *            the configured time windows
	 * @return the normalised windows by (upper-case) window name
	 */
	public static Map<String, NormalizedTimewindow> normalize(CfgTimeWindow timeWindow)
	{
		Map<String, NormalizedTimewindow> normalizedTimewindows = new Hashtable<String, NormalizedTimewindow>();
		Enumeration<String> keys = timeWindow.keys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			normalizedTimewindows.put(key, normalizeTimewindowEntry(timeWindow.get(key)));
		}
		return normalizedTimewindows;
	}

	/**
	 * @param timeWindowEntry
	 *            one configured time window
	 * @return the normalised window
	 */
	public static NormalizedTimewindow normalizeTimewindowEntry(CfgTimeWindowEntry timeWindowEntry)
	{
		NormalizedTimewindow normalizedTimewindow = new NormalizedTimewindow(timeWindowEntry.getName());
		for (CfgTimeDate cfgTimeDate : timeWindowEntry.getDate())
		{
			CfgTimeOneDate cfgTimeOneDate = cfgTimeDate.getDate();
			Date from = cfgTimeOneDate.getFrom();
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTime(cfgTimeOneDate.getTo() == null ? from : cfgTimeOneDate.getTo());
			calendar.add(Calendar.DAY_OF_MONTH, 1); // the last day is included
			Date to = calendar.getTime();

			normalizedTimewindow.merge(new DateRangeNode(normalizedTimewindow, from, to, state(cfgTimeOneDate.isAllowed())));
			for (DateRangeNode dateRangeNode : normalizedTimewindow.getTreeData())
			{
				if (!dateRangeNode.getFrom().before(from) && dateRangeNode.getTo() != null && !dateRangeNode.getTo().after(to))
				{
					mergeWeekdays(dateRangeNode, cfgTimeDate);
				}
			}
		}
		return normalizedTimewindow;
	}

	/**
	 * Merges the weekdays and times of a DATE line into a part of the window.
	 */
	private static void mergeWeekdays(DateRangeNode dateRangeNode, CfgTimeDate cfgTimeDate)
	{
		boolean[] days = cfgTimeDate.getWeekday().getDays();
		for (int day = 0; day < days.length; day++)
		{
			dateRangeNode.merge(new WeekdayRangeNode(dateRangeNode, day, state(days[day])));
		}
		for (WeekdayRangeNode weekdayRangeNode : dateRangeNode.getTreeData())
		{
			for (CfgTimeTime cfgTimeTime : cfgTimeDate.getTime())
			{
				mergeTime(weekdayRangeNode, cfgTimeTime);
			}
		}
	}

	/**
	 * Merges a TIME range into a weekday. A range without end lasts until 24:00, a range
	 * over midnight (from after to) is taken as from-24:00 plus 00:00-to.
	 */
	private static void mergeTime(WeekdayRangeNode weekdayRangeNode, CfgTimeTime cfgTimeTime)
	{
		RangeState state = state(cfgTimeTime.isAllowed());
		Date to;
		try
		{
			to = cfgTimeTime.getTo();
		}
		catch (NullPointerException e)
		{
			to = null; // no end given (CfgTimeTime.getTo fails then): until 24:00
		}
		TimeRangeNode timeRangeNode = new TimeRangeNode(cfgTimeTime.getFrom(), to, state);
		int fromCompareToTo = timeRangeNode.getFrom().compareTo(timeRangeNode.getTo());
		if (fromCompareToTo < 0)
		{
			weekdayRangeNode.merge(timeRangeNode);
		}
		else if (fromCompareToTo > 0)
		{
			weekdayRangeNode.merge(new TimeRangeNode(timeRangeNode.getFrom(), null, state));
			weekdayRangeNode.merge(new TimeRangeNode(null, timeRangeNode.getTo(), state));
		}
	}

	private static RangeState state(boolean isAllowed)
	{
		return isAllowed ? RangeState.ENABLED : RangeState.DISABLED;
	}
}
