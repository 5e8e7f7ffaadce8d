/*
 * Builds a time-event schedule from a jselect configuration. The constructor first adds a hidden
 * Reconfig builtin timed at the next daylight-saving switch. It then adds one TimeEventEntry for
 * each configured entry that has a next time within its time window, counted from the given start
 * date. Entries with a zero period get no period, and the others get a FixPeriode anchored at the
 * window's nearest time. Every entry receives this scheduler as its processor, and process
 * forwards to a replaceable delegate, which starts as a DispatchTimeEventProcessor over the
 * dispatcher.
 */
package de.dalrolia.aim.controller.master.tcontrol;

import de.dalrolia.aim.controller.master.builtin.Reconfig;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.cfg.CfgJSelect;
import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;
import de.dalrolia.aim.controller.master.cfg.CfgJob;
import de.dalrolia.aim.controller.master.cfg.CfgTimeWindowEntry;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CfgJSelectScheduler extends Scheduler<TimeEventEntry> implements ITimeEventProcessor
{
	private final static DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
	private final static Log LOG	= LogFactory.getLog("de.dalrolia.aim.controller.master.tcontrol.Timer");

	private ITimeEventProcessor timeEventProcessor;
	/**
	 * Static, so the value carries over from one scheduler construction to the next. It holds the
	 * CRC32 of the last dumped time-window text and is only read or written while debug logging is
	 * on.
	 */
	private static Long twcrc32 = null;

	public CfgJSelectScheduler(CfgJSelect jselect, IDispatcher dispatcher, Date when) throws IOException, CfgException {
	    timeEventProcessor = new DispatchTimeEventProcessor(dispatcher);			// target for processor jobs
    	List<CfgJSelectEntry> cfgJSelectEntryList = jselect.getTimeEntries();		//iterate over jselect entries
    	Iterator<CfgJSelectEntry> cfgJSelectEntryIterator = cfgJSelectEntryList.iterator();
    	// Ids follow creation order: the DST entry takes 0 if it is added. The loop below
    	// increments id for every configured entry, including those skipped for having no next
    	// time, so the ids can have gaps.
    	int id = 0;
    	CfgJob cfgJob = jselect.getCfgJob();
    	Map<String, NormalizedTimewindow> normalizedTimewindowHash = jselect.getNormalizedTimewindow();

    	if (LOG.isDebugEnabled()) {
    		// dump the time windows and tell whether they changed since the last read (by checksum)
    		StringBuffer sb = new StringBuffer();
    		Set<Map.Entry<String, NormalizedTimewindow>> keys = normalizedTimewindowHash.entrySet();
    		for (Map.Entry<String, NormalizedTimewindow> twEntry : keys) {
    			String key = twEntry.getKey();
    			NormalizedTimewindow nw = twEntry.getValue();
    			sb.append("  Timewindow: " + key + "\n");
    			sb.append(nw.toString() + "\n");
    		}
    		String twout = sb.toString();
    		// The checksum covers only the dumped text, so any change in a window's toString
    		// output is reported as changed. getBytes uses the platform default charset.
    		CRC32 crc32 = new CRC32();
    		crc32.reset();
    		crc32.update(twout.getBytes());
    		long twcrc32new = crc32.getValue();
    		if (twcrc32 == null) {
    			sb.insert(0, "Timewindows: (initial read)\n");
    		}
    		else if (twcrc32.longValue() == twcrc32new) {
    			sb.insert(0, "Timewindows: (unchanged since last reconfig)\n");
    		}
    		else {
    			sb.insert(0, "Timewindows: (CHANGED SINCE LAST RECONFIG!!!)\n");
    		}
    		LOG.debug(sb.toString());
    		twcrc32 = twcrc32new;
    	}

		// create a new entry which contains a reconfig command to be executed at each DST switch
		CfgJSelectEntry entry = new CfgJSelectEntry(null, dispatcher.getEdiboss(), -1, null, null);
		entry.setBuiltin  (new Reconfig());
		entry.setPrio     (600);
		entry.setTimeEvent(true);
		entry.setAttr    ("periode=DST_SWITCH");
	    if (LOG.isDebugEnabled()) {
	    	LOG.debug("addHiddenBuiltin: " + entry);
	    }
	    IPeriode dstPeriode = new DstPeriode();
		Date nextDstSwitch = dstPeriode.calcNearestPeriode(when);
		// When no DST switch is found, only a warning is logged, and the first configured entry
		// then gets id 0.
		if (nextDstSwitch == null) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("No next DST switch found for " + DATE_FORMAT.format(when));
			}
		}
		else {
			add(new TimeEventEntry(nextDstSwitch, dstPeriode, entry, new NormalizedTimewindow(""), id, entry.getAttr(), cfgJob, this));
			id++;
		}
		// END create a new entry which contains a reconfig command

    	for (; cfgJSelectEntryIterator.hasNext(); id++) {
    		CfgJSelectEntry cfgJSelectEntry = cfgJSelectEntryIterator.next();
    		CfgTimeWindowEntry cfgTimeWindowEntry = cfgJSelectEntry.getTimeWindow();
    		NormalizedTimewindow normalizedTimewindow = null;
    		if (cfgTimeWindowEntry != null) {
    			// Time window names are looked up upper-cased, so the map keys must be upper case.
    			// An unknown name aborts the whole construction with CfgException.
    			String tn = cfgTimeWindowEntry.getName().toUpperCase();
    			normalizedTimewindow = normalizedTimewindowHash.get(tn);
    			if (normalizedTimewindow == null) {
    				throw new CfgException("Unknown timewindow used in jselect entry '" + cfgJSelectEntry.getName() + "': " + tn);
    			}
    		}
    		// Entries without a time window get a NormalizedTimewindow built from an empty string.
    		if (normalizedTimewindow == null) { // if no timewindow is used, take a default time window
    			cfgJSelectEntry.getName();
    			normalizedTimewindow = new NormalizedTimewindow("");
    		}

			int periode = cfgJSelectEntry.getTPeriode();
			// With a zero period, getNearest is called with a null period and gives the single
			// fire time. If it returns null, the entry is not scheduled.
			if (periode == 0) { // no periode -> one-shot execution
				IPeriode eventPeriode = null;
				Date next = null;
				next = normalizedTimewindow.getNearest(when, eventPeriode); // nearest time within the time window
				if (next != null) {
					add(new TimeEventEntry(next, eventPeriode, cfgJSelectEntry, normalizedTimewindow, id, cfgJSelectEntry.getAttr(), cfgJob, this));
				}
			}
			else {
				// create a fixed time periode for the entry
				FixPeriode fixPeriode = null;
				try {
					// getNearest(null, null) supplies the anchor of the fixed period. Any failure
					// here is rethrown as CfgException naming both the window and the entry.
					fixPeriode = new FixPeriode(normalizedTimewindow.getNearest(null, null), periode);
				}
				catch (Exception e) {
					throw new CfgException("Error on processing time window " + normalizedTimewindow.toString() + "  for j_select entry: " + cfgJSelectEntry.toString() + " with " + e);
				}
				Date next = null;
				next = normalizedTimewindow.getNearest(when, fixPeriode);
				if (next != null) {
					IPeriode eventPeriode = null;
					try {
						// The event gets its own FixPeriode, built with the same anchor and period
						// as the one used to compute next.
						eventPeriode = new FixPeriode(normalizedTimewindow.getNearest(null, null), cfgJSelectEntry.getTPeriode());
					}
					catch (Exception e) {
						throw new CfgException(e);
					}
					add(new TimeEventEntry(next, eventPeriode, cfgJSelectEntry, normalizedTimewindow, id, cfgJSelectEntry.getAttr(), cfgJob, this));
				}
			}
    	}

		if (LOG.isDebugEnabled()) {
			LOG.debug(getStatus(true));
		}

	}
	
	@Override
	public void process(Date now, TimeEventEntry timeEventEntry) {
		timeEventProcessor.process(now, timeEventEntry);
	}
	
	public void setTimeEventProcessor(ITimeEventProcessor paramTimeEventProcessor) {
		timeEventProcessor = paramTimeEventProcessor;
	}

	public ITimeEventProcessor getTimeEventProcessor() {
		return timeEventProcessor;
	}

	/**
	 * Reports the earliest event time and the number of queued entries, formatted through the
	 * shared static DATE_FORMAT. The verbose form also lists each entry's toString in tree-set
	 * order.
	 */
	public final String getStatus(boolean isVerbose) {
		Date earliest = getEarliest();
		int nodeCount = treeSet.size();

		StringBuffer sb = new StringBuffer();
		sb.append("Timeevents:\n");

		sb.append("  next execution             : ");
		sb.append(DATE_FORMAT.format(earliest));
		sb.append("\n");

		sb.append("  appending time events count: ");
		sb.append(nodeCount);
		sb.append("\n");

		if (isVerbose) {
			Iterator<ITimeable<TimeEventEntry>> treeSetIterator = treeSet.iterator();
			sb.append("  time events:\n");
			while (treeSetIterator.hasNext()) {
				ITimeable<TimeEventEntry> node = treeSetIterator.next();
				sb.append("    ");
				sb.append(node.toString());
				sb.append("\n");
			}
		}

		return sb.toString();
	}
}
