package de.dalrolia.aim.controller.master.tcontrol;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NormalizedTimewindow
	extends AbstractRangeTree<Date, NormalizedTimewindow, DateRangeNode>
{
	private final static Log LOG = LogFactory.getLog("de.dalrolia.aim.controller.master.tcontrol");

	private final String name;

	/**
	 * Constructor.
	 */
	public NormalizedTimewindow(String name)
	{
		super();
		if (LOG.isDebugEnabled())
		{
			LOG.debug("create NormalizedTimewindow: " + name);
		}
		this.name = name;
		merge(new DateRangeNode(this));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		Iterator<DateRangeNode> iterator = getTreeData().iterator();
		while (iterator.hasNext())
		{
			DateRangeNode dateRangeNode = iterator.next();
			sb.append(dateRangeNode.toString());
		}
		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NormalizedTimewindow cloneNode()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mergeContent(NormalizedTimewindow newDateRangeNode)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date nearestValid(IPeriode periode, Date requestDate, Date maxDate)
	{
		Calendar calendar = GregorianCalendar.getInstance();

		// region not defined
		if (getTreeData().size() == 0)
		{
			if (requestDate == null)
			{
				// if no date is given, return 0 date.
				synchronized (calendar)
				{
					calendar.clear();
					return calendar.getTime();
				}
			}
			else
			{
				return requestDate;
			}
		}
		
		Date nearestValid = null;

		// find matching PERIODE
		Date verifyDate;
		if (periode != null)
		{
			
			int reqMilli;
			synchronized (calendar)
			{
				calendar.setTime(requestDate);
				reqMilli = calendar.get(Calendar.MILLISECOND);
			}
			verifyDate = periode.calcNearestPeriode(requestDate);
			verifyDate = new Date(verifyDate.getTime() / 1000 * 1000 + reqMilli);
		}
		else
		{
			verifyDate = requestDate;
		}
		Date maxNearestValid;
		if (maxDate != null && (getTo() == null || maxDate.before(getTo())))
		{
			synchronized (calendar)
			{
				// truncate the time of maxDate
				calendar.setTime(maxDate);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				maxNearestValid = calendar.getTime();
			}
		}
		else
		{
			maxNearestValid = getTo();
		}

		nearestValid = nearestValidLocal(periode, verifyDate, maxNearestValid);
		if (nearestValid != null)
		{
			return nearestValid;
		}
		Iterator<DateRangeNode> dateDataIterator = getTreeData().iterator();
		while (dateDataIterator.hasNext())
		{
			DateRangeNode dateData = dateDataIterator.next();
			Date subNearestValid = dateData.nearestValid(periode, verifyDate, maxNearestValid);
			if (nearestValid != null)
			{
				if (subNearestValid != null && nearestValid.compareTo(subNearestValid) == 1)
				{
					nearestValid = subNearestValid;
				}
			}
			else
			{
				nearestValid = subNearestValid;
			}
		}
		return nearestValid;
	}

	/**
	 * Returns requestDate if it lies in the own range of this window, from its
	 * start to maxDate (its end or an earlier limit, null for an open end), and
	 * the state is enabled or initial, otherwise null.
	 */
	private Date nearestValidLocal(IPeriode periode, Date requestDate, Date maxDate)
	{
		if (!getState().equals(RangeState.ENABLED) && !getState().equals(RangeState.INITIAL))
		{
			return null;
		}
		int requestDateCompareToFromDate = requestDate.compareTo(getFrom());
		int requestDateCompareToToDate = maxDate == null ? -1 : requestDate.compareTo(maxDate);
		if (requestDateCompareToFromDate > -1 && requestDateCompareToToDate < 0)
		{
			return requestDate;
		}
		return null;
	}

	/**
	 * Method to get a current date. if requestDate is matching in the timeevent,
	 * this date will be returned.
	 *
	 * @param requestDate
	 *            is a candiate for validation.
	 * @param periode
	 *            is to add to requestDate to get a next event date in the range.
	 */
	public Date getNearest(Date requestDate, IPeriode periode)
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("NormalizedTimewindow.getNearest: " + "{" + "name=" + name + ", " + "requestDate=" + requestDate + ", " + "periode=" + periode + "}");
		}
		Date firstValid = nearestValid(null, null, null);
		Date nearest = null;
		if (firstValid == null)
		{
			nearest = null;
		}
		else if (requestDate == null)
		{
			nearest = (firstValid);
		}
		else
		{
			Date d = new Date(requestDate.getTime() / 1000 * 1000);
			if (d.compareTo(firstValid) < 0)
			{
				nearest = (firstValid);
			}
			else if (d.compareTo(firstValid) == 0)
			{
				nearest = (requestDate);
			}
			Date verifyDate;
			if (periode != null)
			{
				verifyDate = periode.calcNearestPeriode(requestDate);
			}
			else
			{
				verifyDate = requestDate;
			}
			nearest = nearestValid(periode, verifyDate, null);
		}
		if (LOG.isDebugEnabled())
		{
			LOG.debug("NormalizedTimewindow.getNearest result: " + "{" + "name=" + name + ", " + "requestDate=" + requestDate + ", " + "periode=" + periode + "} - " + (nearest == null ? " nearest is null" : nearest.toString()));
		}
		return nearest;
	}
}
