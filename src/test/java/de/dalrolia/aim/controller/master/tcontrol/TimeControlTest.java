package de.dalrolia.aim.controller.master.tcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.dalrolia.aim.controller.master.IExecutable;
import de.dalrolia.aim.controller.master.TestInstall;
import de.dalrolia.aim.controller.master.TestMaster;
import de.dalrolia.aim.controller.master.cfg.CfgTimeWindow;
import de.dalrolia.aim.controller.master.cfg.Ediboss;
import de.dalrolia.aim.controller.master.cfg.TextCfgJSelect;
import de.dalrolia.aim.controller.master.cfg.TextCfgRc;
import de.dalrolia.aim.controller.master.cfg.TextCfgTimeWindow;
import de.dalrolia.aim.controller.master.cfg.TextEdiboss;
import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.aim.controller.master.log.Logbook;
import de.dalrolia.aim.controller.master.log.LogbookError;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Time control: time windows from timewdow.cfg, fixed periodes across the 2025
 * daylight-saving switches of Europe/Berlin, and the scheduler of the j_select time entries
 * driven by its Timer, joined as CtrlDispAppl.startUp joins them (without the dispatcher).
 */
public class TimeControlTest {
	private static final String TIMEWDOW = String.join("\n",
		"WINDOWNAME=WORK",
		"DATE=01.03.2025-31.03.2025",
		"WEEKDAY=1 2 3 4 5",
		"TIME=08:00:00-17:00:00",
		"TIME=!12:00:00-13:00:00",
		"DATE=!14.03.2025",
		"WINDOWNAME=NIGHT",
		"DATE=01.01.2025-31.12.2025",
		"TIME=22:00:00-02:30:00",
		"");

	private static TimeZone oldZone;
	private static ILogbook oldLogbook;
	private static Ediboss ediboss;
	private static CfgTimeWindow cfgTimeWindow;
	private static final List<String> logbookErrors = new ArrayList<String>();

	@BeforeClass
	public static void setUp() throws Exception {
		oldZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		TestInstall.copy("tcontrol");
		try {
			oldLogbook = Logbook.getLogbook();
		}
		catch (LogbookError e) {
			oldLogbook = null;
		}
		TestMaster.book(logbookErrors);
		ediboss = new TextEdiboss();
		FileUtils.writeStringToFile(ediboss.getTimeWindowFile(), TIMEWDOW, StandardCharsets.ISO_8859_1);
		cfgTimeWindow = new TextCfgTimeWindow(ediboss.getTimeWindowFile());
	}

	@AfterClass
	public static void tearDown() {
		TimeZone.setDefault(oldZone);
		Logbook.setLogbook(oldLogbook);
	}

	/** dd.MM.yyyy HH:mm:ss Z, e.g. "30.03.2025 03:00:00 +0200" */
	private static Date at(String text) throws Exception {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z").parse(text);
	}

	private static void assertAt(String expected, Date actual) throws Exception {
		assertEquals(at(expected), actual);
	}

	/** Allowed instants and the next allowed instant of windows with DATE, WEEKDAY and TIME levels. */
	@Test
	public void windowAllowedAndNextAllowed() throws Exception {
		Map<String, NormalizedTimewindow> windows = NormTimeWindow.normalize(cfgTimeWindow);
		NormalizedTimewindow work = windows.get("WORK");
		// first valid instant: 01./02.03.2025 are Saturday/Sunday
		assertAt("03.03.2025 08:00:00 +0100", work.getNearest(null, null));
		assertAt("03.03.2025 08:00:00 +0100", work.getNearest(at("15.02.2025 10:00:00 +0100"), null));
		// allowed: the request itself
		assertAt("03.03.2025 10:00:00 +0100", work.getNearest(at("03.03.2025 10:00:00 +0100"), null));
		assertAt("03.03.2025 16:59:59 +0100", work.getNearest(at("03.03.2025 16:59:59 +0100"), null));
		// the disabled TIME range inside the enabled one, the end of the day, the weekend
		assertAt("03.03.2025 13:00:00 +0100", work.getNearest(at("03.03.2025 12:30:00 +0100"), null));
		assertAt("04.03.2025 08:00:00 +0100", work.getNearest(at("03.03.2025 17:00:00 +0100"), null));
		assertAt("10.03.2025 08:00:00 +0100", work.getNearest(at("07.03.2025 18:00:00 +0100"), null));
		// the disabled DATE (Friday 14.03.) inside the enabled range
		assertAt("17.03.2025 08:00:00 +0100", work.getNearest(at("13.03.2025 18:00:00 +0100"), null));
		assertAt("17.03.2025 08:00:00 +0100", work.getNearest(at("14.03.2025 10:00:00 +0100"), null));
		// after the date range nothing is allowed any more
		assertNull(work.getNearest(at("31.03.2025 17:00:00 +0200"), null));

		// a TIME range over midnight
		NormalizedTimewindow night = windows.get("NIGHT");
		assertAt("03.03.2025 23:30:00 +0100", night.getNearest(at("03.03.2025 23:30:00 +0100"), null));
		assertAt("04.03.2025 02:29:59 +0100", night.getNearest(at("04.03.2025 02:29:59 +0100"), null));
		assertAt("04.03.2025 22:00:00 +0100", night.getNearest(at("04.03.2025 02:30:00 +0100"), null));
	}

	/** Next times of fixed periodes, alone and inside windows, across the 2025 switches. */
	@Test
	public void fixPeriodeInWindowAndAcrossDst() throws Exception {
		// daily at 02:30, grid base in winter: keeps 02:30 in summer, the skipped 02:30 fires at
		// the spring switch, the repeated 02:30 in autumn does not fire twice
		FixPeriode daily = new FixPeriode(at("01.01.2025 02:30:00 +0100"), 24 * 3600);
		assertAt("30.03.2025 03:00:00 +0200", daily.calcNearestPeriode(at("29.03.2025 02:30:01 +0100")));
		assertAt("31.03.2025 02:30:00 +0200", daily.calcNearestPeriode(at("30.03.2025 03:00:01 +0200")));
		assertAt("15.07.2025 02:30:00 +0200", daily.calcNearestPeriode(at("15.07.2025 00:00:00 +0200")));
		assertAt("26.10.2025 02:30:00 +0200", daily.calcNearestPeriode(at("26.10.2025 02:30:00 +0200")));
		assertAt("27.10.2025 02:30:00 +0100", daily.calcNearestPeriode(at("26.10.2025 02:30:01 +0200")));
		// every 5 minutes: no gap at the spring switch, goes on through the repeated hour
		FixPeriode fiveMin = new FixPeriode(at("01.01.2025 00:00:00 +0100"), 300);
		assertAt("30.03.2025 03:00:00 +0200", fiveMin.calcNearestPeriode(at("30.03.2025 01:55:01 +0100")));
		assertAt("26.10.2025 02:00:00 +0100", fiveMin.calcNearestPeriode(at("26.10.2025 02:55:01 +0200")));
		assertAt("26.10.2025 02:05:00 +0100", fiveMin.calcNearestPeriode(at("26.10.2025 02:00:01 +0100")));

		// inside windows, the grid based on the first valid instant as CfgJSelectScheduler builds it
		Map<String, NormalizedTimewindow> windows = NormTimeWindow.normalize(cfgTimeWindow);
		NormalizedTimewindow work = windows.get("WORK");
		FixPeriode twoHours = new FixPeriode(work.getNearest(null, null), 2 * 3600);
		assertAt("03.03.2025 10:00:00 +0100", work.getNearest(at("03.03.2025 08:00:01 +0100"), twoHours));
		assertAt("03.03.2025 14:00:00 +0100", work.getNearest(at("03.03.2025 11:00:00 +0100"), twoHours));
		assertAt("04.03.2025 08:00:00 +0100", work.getNearest(at("03.03.2025 16:00:01 +0100"), twoHours));
		// hourly over the weekend of the spring switch: Monday 08:00 summer time
		FixPeriode hourly = new FixPeriode(work.getNearest(null, null), 3600);
		assertAt("31.03.2025 08:00:00 +0200", work.getNearest(at("28.03.2025 16:00:01 +0100"), hourly));
		// hourly at night: the skipped 02:00 fires at the switch
		NormalizedTimewindow night = windows.get("NIGHT");
		FixPeriode nightly = new FixPeriode(night.getNearest(null, null), 3600);
		assertAt("30.03.2025 03:00:00 +0200", night.getNearest(at("30.03.2025 01:00:01 +0100"), nightly));
		assertAt("30.03.2025 22:00:00 +0200", night.getNearest(at("30.03.2025 03:00:01 +0200"), nightly));
		// and in the repeated hour of the autumn switch 02:00 comes twice, a whole periode apart
		assertAt("26.10.2025 02:00:00 +0200", night.getNearest(at("26.10.2025 01:00:01 +0200"), nightly));
		assertAt("26.10.2025 02:00:00 +0100", night.getNearest(at("26.10.2025 02:00:01 +0200"), nightly));
		assertAt("26.10.2025 22:00:00 +0100", night.getNearest(at("26.10.2025 02:00:01 +0100"), nightly));
		// the window of entries without TIME_WINDOW: every 5 minutes through both passes of that hour
		NormalizedTimewindow always = new NormalizedTimewindow("");
		FixPeriode fiveMinAlways = new FixPeriode(always.getNearest(null, null), 300);
		assertAt("26.10.2025 02:05:00 +0200", always.getNearest(at("26.10.2025 02:00:01 +0200"), fiveMinAlways));
		assertAt("26.10.2025 02:00:00 +0100", always.getNearest(at("26.10.2025 02:55:01 +0200"), fiveMinAlways));
	}

	/**
	 * The scheduler of the j_select time entries, driven by a Timer on a simulated clock from
	 * Friday 28.03.2025 17:30 to Monday 31.03.2025 10:30 (over the spring switch), hands the due
	 * entries to the processor in time order, re-adds the periodic ones and drops the one-shot.
	 */
	@Test
	public void timerHandsDueEntriesInTimeOrder() throws Exception {
		Date start = at("28.03.2025 17:30:00 +0100");
		CfgJSelectScheduler scheduler = scheduler(start,
			"EV_ATTRI=SENDER=CLOCK RECEIVER=HOURLY", "EVN_TYPE=TIME", "TPERIODE=01:00:00", "JOBN_PAR=JOB1", "TIME_WINDOW=WORK",
			"EV_ATTRI=SENDER=CLOCK RECEIVER=ONCE", "EVN_TYPE=TIME", "JOBN_PAR=JOB1", "TIME_WINDOW=WORK");
		final List<Date> times = new ArrayList<Date>();
		final List<List<Date>> byId = new ArrayList<List<Date>>();
		for (int i = 0; i < 4; i++) {
			byId.add(new ArrayList<Date>());
		}
		scheduler.setTimeEventProcessor(new ITimeEventProcessor() {
			@Override
			public void process(Date now, TimeEventEntry timeEventEntry) {
				times.add(now);
				byId.get(timeEventEntry.getId()).add(now);
			}
		});
		SimClock clock = new SimClock(start, at("31.03.2025 10:30:00 +0200"));
		Timer<TimeEventEntry> timer = new Timer<TimeEventEntry>(scheduler, clock);
		timer.start();
		try {
			assertTrue("timer did not reach the end of the simulated time", clock.idle.await(20, TimeUnit.SECONDS));
		}
		finally {
			timer.stop();
		}
		for (int i = 1; i < times.size(); i++) {
			assertTrue("out of order at " + i, !times.get(i).before(times.get(i - 1)));
		}
		// ids: 0 the hidden reconfig at each DST switch, 1 the hidden WRITE_JOESTAT (every 5 min,
		// no window), then the j_select time entries in file order
		assertEquals(Arrays.asList(at("30.03.2025 03:00:00 +0200")), byId.get(0));
		List<Date> joestat = byId.get(1);
		assertEquals(start, joestat.get(0));
		assertEquals(at("31.03.2025 10:30:00 +0200"), joestat.get(joestat.size() - 1));
		for (int i = 1; i < joestat.size(); i++) {
			assertEquals(300000L, joestat.get(i).getTime() - joestat.get(i - 1).getTime());
		}
		assertEquals(Arrays.asList(at("31.03.2025 08:00:00 +0200"), at("31.03.2025 09:00:00 +0200"), at("31.03.2025 10:00:00 +0200")), byId.get(2));
		assertEquals(Arrays.asList(at("31.03.2025 08:00:00 +0200")), byId.get(3));
		// planned next: the reconfig at the autumn switch, the periodic ones; the one-shot is gone
		List<String> planned = new ArrayList<String>();
		for (ITimeable<TimeEventEntry> timeable : scheduler.treeSet) {
			TimeEventEntry entry = (TimeEventEntry) timeable;
			planned.add(entry.getId() + "@" + entry.getEarliest().getTime());
		}
		assertEquals(Arrays.asList(
			"1@" + at("31.03.2025 10:35:00 +0200").getTime(),
			"2@" + at("31.03.2025 11:00:00 +0200").getTime(),
			"0@" + at("26.10.2025 02:00:00 +0100").getTime()), planned);
	}

	/** An entry without a next date sorts last and does not hold up the due ones. */
	@Test
	public void entryWithoutDateDoesNotStopTheScheduler() {
		final List<Integer> ran = new ArrayList<Integer>();
		ITimeEventProcessor processor = new ITimeEventProcessor() {
			@Override
			public void process(Date now, TimeEventEntry timeEventEntry) {
				ran.add(timeEventEntry.getId());
			}
		};
		Scheduler<TimeEventEntry> scheduler = new Scheduler<TimeEventEntry>();
		scheduler.add(new TimeEventEntry(null, null, null, null, 1, "no date", null, processor));
		scheduler.add(new TimeEventEntry(new Date(0), null, null, null, 2, "due", null, processor));
		scheduler.exec(new Date(1000));
		assertEquals(Arrays.asList(2), ran);
	}

	/** A TIME_WINDOW name missing in timewdow.cfg: logged, the entry runs without window. */
	@Test
	public void unknownWindowNameMeansNoWindow() throws Exception {
		logbookErrors.clear();
		Date when = at("29.03.2025 10:20:00 +0100");
		CfgJSelectScheduler scheduler = scheduler(when,
			"EV_ATTRI=SENDER=CLOCK RECEIVER=LOST", "EVN_TYPE=TIME", "TPERIODE=01:00:00", "JOBN_PAR=JOB1", "TIME_WINDOW=NOPE");
		assertTrue(logbookErrors.toString(), logbookErrors.contains("timewindow NOPE not found"));
		TimeEventEntry lost = null;
		for (ITimeable<TimeEventEntry> timeable : scheduler.treeSet) {
			if (((TimeEventEntry) timeable).getId() == 2) {
				lost = (TimeEventEntry) timeable;
			}
		}
		// on a Saturday, at the next full hour
		assertAt("29.03.2025 11:00:00 +0100", lost.getEarliest());
	}

	/** The scheduler of a j_select.cfg with the given lines, as CtrlDispAppl.startUp builds it. */
	private static CfgJSelectScheduler scheduler(Date when, String... jselectLines) throws Exception {
		FileUtils.writeStringToFile(ediboss.getJslFile(), String.join("\n", jselectLines) + "\n", StandardCharsets.ISO_8859_1);
		TextCfgJSelect jselect = new TextCfgJSelect(ediboss.getJslFile(), ediboss.getJobFile(), cfgTimeWindow,
			new TextCfgRc(ediboss.getRccFile()), true, ediboss, null, null, null);
		return new CfgJSelectScheduler(jselect, new IDispatcher() {
			@Override
			public long getNextEventId() {
				throw new UnsupportedOperationException();
			}

			@Override
			public Connection getConnection() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean newJob(IExecutable job) {
				throw new UnsupportedOperationException();
			}

			@Override
			public Ediboss getEdiboss() {
				return ediboss;
			}

			@Override
			public void accountingStartMsg(IExecutable job, Connection con) {
				throw new UnsupportedOperationException();
			}
		}, when);
	}

	/**
	 * Simulated clock: a wait moves the time on at once. A wait beyond the end parks the timer
	 * (idle is counted down) until it is stopped.
	 */
	private static class SimClock implements IClock {
		final CountDownLatch idle = new CountDownLatch(1);
		private final long end;
		private long now;
		private boolean stopped = false;

		SimClock(Date start, Date end) {
			this.now = start.getTime();
			this.end = end.getTime();
		}

		@Override
		public synchronized Date getNow() {
			return new Date(now);
		}

		@Override
		public synchronized void timerWait(long diff) throws InterruptedException {
			if (now + diff <= end) {
				now += diff;
				return;
			}
			idle.countDown();
			while (!stopped) {
				wait();
			}
		}

		@Override
		public synchronized void interrupt() {
			stopped = true;
			notifyAll();
		}
	}
}
