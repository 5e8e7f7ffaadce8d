package de.dalrolia.aim.controller.master.tcontrol;

import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Class is a self organized -weil jedes Element sich selbst sortiert (Schwarm). Jedes Elemente muss
 * wissen welches sein danach kommendes Element ist oder wie das naechste Element zu berechnen ist.
 * 
 * !!! Achtung Aktualisierungen werden so gehandelt als ob das Element entfernt und neu eintragen wird.
 */
public class Scheduler<Data>
	implements ITimeable<Data>
{
	private final static Log LOG = LogFactory.getLog("de.dalrolia.aim.controller.master.tcontrol.Timer");

	/**
	 * Sorted by the elements' own compareTo. An element whose earliest date changes must be
	 * removed before and added again afterwards, or the set order no longer holds.
	 */
	protected final TreeSet<ITimeable<Data>> treeSet = new TreeSet<ITimeable<Data>>();
	
	/**
	 * executes every item that is later than current date.
	 * @param now
	 */
	@Override
	public void exec(Date now)
	{
		ITimeable<Data> data;

		if (LOG.isDebugEnabled())
		{
			LOG.debug("Scheduler.exec: " + now + " start event creation.");
		}
		
		// The lock covers only picking and removing the first due element; exec runs outside it,
		// so add and getNext are not blocked during a long run.
		while (treeSet.size() > 0)
		{
			// Zugriff parallel möglich, da ein run dauern kann.
			synchronized (treeSet)
			{
				data = treeSet.first();
				// A head element without an earliest date ends the pass.
				if (data.getEarliest() == null)
				{
					break;
				}
				else if (data.getEarliest().after(now))
				{
					break;
				}
				long lateMillis = now.getTime() - data.getEarliest().getTime();
				if (lateMillis > 1000 && LOG.isWarnEnabled())
				{
					// Warnung falls ungefähr eine Sekunde später als geplant.
					LOG.warn("Scheduler.exec is late: " + lateMillis + " ms, Event: " + data);
				}
				// Removed before exec, because exec changes the date the set is sorted by.
				treeSet.remove(data);
				if (LOG.isDebugEnabled())
				{
					LOG.debug("Scheduler.exec removed: " + treeSet.size() + "\n   " + data);
				}
			}
			data.exec(now);
			// calc next time
			Date dataEarliest = data.getEarliest();
			// Added again only if exec left a next date; otherwise the element leaves the
			// scheduler for good.
			if (dataEarliest != null)
			{
				synchronized (treeSet)
				{
					treeSet.add(data);
					if (LOG.isDebugEnabled())
					{
						LOG.debug("Scheduler.exec re-added:  " + treeSet.size() + "\n   " + data);
					}
				}
			}
		}
		LOG.debug("Scheduler.exec: end");
	}

	/**
	 * Methode um ITimeable zu fuegen
	 * 
	 * @param timeable
	 */
	public void add(ITimeable<Data> timeable)
	{
		synchronized (treeSet)
		{
			treeSet.add(timeable);
			if (LOG.isDebugEnabled())
			{
				LOG.debug("Scheduler.add added number " + treeSet.size() + ": " + timeable);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(Data o)
	{
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getNext(Date now)
	{
		Date earliest = getEarliest();
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Scheduler.getNext earliest : " + earliest);
		}
		Date baseNext;
		if (now == null)
		{
			baseNext = earliest;
		}
		else
		{
			if (earliest != null && now.before(earliest))
			{
				baseNext = earliest;
			}
			else
			{
				baseNext = now;
			}
		}		
		Date next = null;
		// Because the set is ordered, the walk stops at the first element not yet due; if none was
		// due, that element's earliest date is the result.
		synchronized (treeSet)
		{
			Iterator<ITimeable<Data>> dataIterator = treeSet.iterator();
			while (dataIterator.hasNext())
			{
				ITimeable<Data> data = dataIterator.next();
				Date dataEarliest = data.getEarliest();
				if (dataEarliest == null)
				{
					break;
				}
				if (!dataEarliest.after(baseNext))
				{
					Date nextRunDate = data.getNext(baseNext);

					if (next == null || nextRunDate.before(next)) 
					{
						next = nextRunDate;
					}	
				}
				else
				{
					if (next == null)
					{
						next = dataEarliest;
					}
					break;
				}
			}
			return next;
		}
		
	}

	/**
	 * Returns the earliest date of the first element, or null if there is none.
	 */
	@Override
	public Date getEarliest()
	{
		synchronized (treeSet)
		{
			if (treeSet.size() == 0)
			{
				return null;
			}
			return treeSet.first().getEarliest();
		}
	}
}
