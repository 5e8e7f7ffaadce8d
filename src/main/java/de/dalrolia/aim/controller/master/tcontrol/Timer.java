package de.dalrolia.aim.controller.master.tcontrol;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Drives a timeable (the scheduler of the time events) in a thread of its own:
 * runs what is due, then waits until the next entry is due.
 */
public class Timer<Data>
{
	private final static Log LOG = LogFactory.getLog("de.dalrolia.aim.controller.master.tcontrol.Timer");
	/** longest single wait in ms, so that clock changes and lost wake-ups are noticed */
	private final static long MAX_WAIT = 60 * 1000L;

	private final ITimeable<Data> timeable;
	private final IClock clock;
	private volatile Thread thread = null;

	/**
	 * Constructor on the real-world clock.
	 *
	 * @param timeable
	 *            what to drive
	 */
	public Timer(ITimeable<Data> timeable)
	{
		this(timeable, new Clock());
	}

	/**
	 * Constructor.
	 *
	 * @param timeable
	 *            what to drive
	 * @param clock
	 *            the clock to run on
	 */
	public Timer(ITimeable<Data> timeable, IClock clock)
	{
		this.timeable = timeable;
		this.clock = clock;
	}

	/**
	 * Starts the timer thread (if not yet running).
	 */
	public synchronized void start()
	{
		if (thread != null)
		{
			return;
		}
		thread = new Thread("Timer")
		{
			@Override
			public void run()
			{
				runTimer(this);
			}
		};
		thread.setDaemon(true);
		thread.start();
		LOG.info("Timer started");
	}

	/**
	 * Stops the timer thread; it ends after the time events it is running now. Does not wait for it.
	 */
	public void stop()
	{
		synchronized (this)
		{
			if (thread == null)
			{
				return;
			}
			thread = null;
		}
		clock.interrupt();
		LOG.info("Timer stopped");
	}

	private void runTimer(Thread self)
	{
		while (thread == self)
		{
			try
			{
				timeable.exec(clock.getNow());
			}
			catch (Throwable e)
			{
				LOG.error("Timer: processing the time events failed", e);
			}
			Date next = null;
			try
			{
				next = timeable.getEarliest();
			}
			catch (Throwable e)
			{
				LOG.error("Timer: getting the next time event failed", e);
			}
			long wait = (next == null) ? MAX_WAIT : Math.min(next.getTime() - clock.getNow().getTime(), MAX_WAIT);
			if (wait <= 0)
			{
				continue;
			}
			if (LOG.isDebugEnabled())
			{
				LOG.debug("Timer: next time event " + next + ", waiting " + wait + " ms");
			}
			try
			{
				synchronized (clock)
				{
					if (thread == self) // a stop after this check wakes the wait
					{
						clock.timerWait(wait);
					}
				}
			}
			catch (InterruptedException e)
			{
				// check whether stopped and go on
			}
		}
		LOG.info("Timer thread ended");
	}
}
