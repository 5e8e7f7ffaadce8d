/*
 * Stores named time window entries in a Hashtable keyed by the upper-cased name, so lookups ignore
 * case. Entries come from a ClusterStream or through newEntry, and write emits the count followed
 * by each entry in the form the stream constructor reads back.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.ClusterStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Holds all parametered timewindows.
 * This class is not thread safe  
 *  
 */
public class CfgTimeWindow {

	private Hashtable<String, CfgTimeWindowEntry> tw = new Hashtable<String, CfgTimeWindowEntry>();

	public CfgTimeWindow() {
		super();
	}

	/**
	 * @param ois
	 * @throws IOException
	 */
	public CfgTimeWindow(ClusterStream ois) throws IOException {
		super();

		int count = ois.readInt();

		for (int x = 0; x < count; x++) {
			CfgTimeWindowEntry twe = new CfgTimeWindowEntry(ois);
			// A repeated name in the stream silently replaces the earlier entry, unlike newEntry.
			tw.put(twe.getName().toUpperCase().intern(), twe);
		}
	}

	public void write(ClusterStream oos) throws IOException {
		oos.writeInt(tw.size());

		for (Iterator<CfgTimeWindowEntry> it = tw.values().iterator(); it.hasNext();)
			it.next().write(oos);
	}

	protected void newEntry(CfgTimeWindowEntry entry) throws CfgException {
		String name = entry.getName().toUpperCase().intern();

		// Putting first and then restoring the old value keeps the first entry and rejects the
		// duplicate.
		CfgTimeWindowEntry old = tw.put(name, entry);

		if (old != null) {
			tw.put(name, old);
			throw new CfgException("timewindow " + entry.getName() + " already exists");
		}
	}

	public CfgTimeWindowEntry get(String name) {

		if (name == null)
			return null;

		return tw.get(name.toUpperCase());
	}

	public Enumeration<String> keys() {
		return tw.keys();
	}
}
