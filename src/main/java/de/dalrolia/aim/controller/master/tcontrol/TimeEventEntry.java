package de.dalrolia.aim.controller.master.tcontrol;

import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;
import de.dalrolia.aim.controller.master.cfg.CfgJob;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Timer for timeevents
 *
 */
public class TimeEventEntry
	implements Comparable<TimeEventEntry>, ITimeable<TimeEventEntry>
{
	private final static Log LOG = LogFactory.getLog("de.dalrolia.aim.controller.master.tcontrol.TimeEventEntry");
	private final static DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);

	private final CfgJSelectEntry cfgJSelectEntry;
	private final int evtCfgId;
	private Date nextEarliest;
	private ITimeEventProcessor timeEventProcessor;
	private final CfgJob cfgJob;
	private NormalizedTimewindow normalizedTimewindow;
	private IPeriode periode;
	private String cfgIdString;

	/**
	 * Constructor
	 *
	 * @param next
	 *            first delivery date.
	 * @param paramPeriode
	 *            individual periode for current delivery.
	 * @param paramCfgJSelectEntry
	 *            used to create the job.
	 * @param paramNormalizedTimewindow
	 *            defines the delivery time window.
	 * @param paramEvtCfgId
	 *            id of the event.
	 * @param paramCfgIdString
	 *            textual id used in toString.
	 * @param paramCfgJob
	 *            the job configuration.
	 * @param paramTimeEventProcessor
	 *            will be called every time the event is executed.
	 */
	public TimeEventEntry(
							Date next,
							IPeriode paramPeriode,
							CfgJSelectEntry paramCfgJSelectEntry,
							NormalizedTimewindow paramNormalizedTimewindow,
							int paramEvtCfgId,
							String paramCfgIdString,
							CfgJob paramCfgJob,
							ITimeEventProcessor paramTimeEventProcessor)
	{
		this.periode = paramPeriode;
		this.normalizedTimewindow = paramNormalizedTimewindow;
		nextEarliest = next;
		this.cfgJSelectEntry = paramCfgJSelectEntry;
		this.evtCfgId = paramEvtCfgId;
		cfgIdString = paramCfgIdString;
		cfgJob = paramCfgJob;
		this.timeEventProcessor = paramTimeEventProcessor;
	}

	/**
	 * @return the cfgJob
	 */
	public CfgJob getCfgJob()
	{
		return cfgJob;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof TimeEventEntry)
		{
			return compareTo((TimeEventEntry) obj) == 0;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return evtCfgId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(TimeEventEntry timeEventEntry)
	{
		int result;
		// keine neue Berechnung ausloesen, auch nicht indirekt
		synchronized (this)
		{
			if (nextEarliest == null && timeEventEntry.nextEarliest == null)
			{
				return 0;
			}
			else if (nextEarliest == null)
			{
				return 1;
			}
			else if (timeEventEntry.nextEarliest == null)
			{
				return -1;
			}
			result = nextEarliest.compareTo(timeEventEntry.nextEarliest);
		}
		if (result == 0)
		{
			result = timeEventEntry.evtCfgId - this.evtCfgId;
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void exec(Date now)
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("timeevent process: " + evtCfgId + " - " + now);
		}
		timeEventProcessor.process(now, this);
		if (periode != null)
		{
			Date cnNextDate = new Date(now.getTime() + 1000);
			synchronized (this)
			{
				nextEarliest = getNext(cnNextDate);
				if (LOG.isDebugEnabled())
				{
					LOG.debug("timeevent next earliest run: " + evtCfgId + " - " + nextEarliest);
				}
			}
		}
		else
		{
			synchronized (this)
			{
				nextEarliest = null;
			}
		}
	}

	/**
	 * @return the event config id
	 */
	public int getId()
	{
		return evtCfgId;
	}

	/**
	 * @param now
	 *            if null, the next earliest date is returned
	 */
	@Override
	public Date getNext(Date now)
	{
		Date cnNextDate;
		synchronized (this)
		{
			if (now == null)
			{
				cnNextDate = nextEarliest;
			}
			else if (nextEarliest == null)
			{
				cnNextDate = now;
			}
			else if (now.before(nextEarliest))
			{
				cnNextDate = nextEarliest;
			}
			else
			{
				cnNextDate = now;
			}
		}
		Date next = normalizedTimewindow.getNearest(cnNextDate, periode);
		return next;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getEarliest()
	{
		Date nextEarliest;
		synchronized (this)
		{
			nextEarliest = this.nextEarliest;
		}
		return nextEarliest;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return DATE_FORMAT.format(getEarliest()) + ": " + evtCfgId + " / " + cfgIdString;
	}

	/**
	 * Method to build the job and call disptacher
	 */
	public void createJob(IDispatcher dispatcher)
	{
		cfgJSelectEntry.createJob(dispatcher, cfgJob);
	}
}
