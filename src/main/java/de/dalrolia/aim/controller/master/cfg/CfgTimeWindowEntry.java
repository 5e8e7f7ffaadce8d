/*
 * Describes one named time window as an ordered list of CfgTimeDate items. It is read from or
 * written to a ClusterStream as name, item count and items, or built from text by the name
 * constructor plus addDate calls.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.ClusterStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Entry of timewindow 
 *  
 */
public class CfgTimeWindowEntry {

	/**
	 * Midnight at the start of 1 January 1980 in the default time zone, since clear() zeroes every
	 * field before the date is set.
	 */
	private static final Date DEFAULT_FIRST_ENABLED;
	static {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.clear();
		calendar.set(Calendar.YEAR, 1980);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		DEFAULT_FIRST_ENABLED = calendar.getTime();
	}

	private String name;
	private List<CfgTimeDate> date = new ArrayList<CfgTimeDate>();
	
	/**
	 * Returns the live list, so a caller's additions or removals change this entry.
	 */
	public List<CfgTimeDate> getDate() {
		return date;
	}

	public CfgTimeWindowEntry(ClusterStream ois) throws IOException {
		super();

		name = ois.readUTF();

		// The stream path rejects an empty name with an unchecked IllegalArgumentException and
		// skips the 32-character limit that the text constructor enforces.
		if (name == null || name.length() <= 0)
			throw new IllegalArgumentException("no timewindow name");

		int count = ois.readInt();
		for (int x = 0; x < count; x++) {
			date.add(new CfgTimeDate(ois));
		}
	}

	public void write(ClusterStream oos) throws IOException {
		oos.writeUTF(name);

		oos.writeInt(date.size());

		for (Iterator<CfgTimeDate> it = date.iterator(); it.hasNext();)
			it.next().write(oos);
	}

	public CfgTimeWindowEntry(String name) throws CfgException {
		super();

		if (name == null || name.length() <= 0)
			throw new CfgException("no timewindow name");

		if (name.length() > 32)
			throw new CfgException("timewindow name <" + name + "> too long, max 32 chars allowd");

		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addDate(CfgTimeDate date) {
		this.date.add(date);
	}

	@Override
	public String toString() {
		// Prints WINDOWNAME= and the name, then one tab-indented line per date.
		StringBuffer ret = new StringBuffer("WINDOWNAME=" + name + '\n');
		for (Iterator<CfgTimeDate> it = date.iterator(); it.hasNext();) {
			ret.append('\t');
			ret.append(it.next().toString());
			ret.append('\n');
		}

		return ret.toString();
	}
}
