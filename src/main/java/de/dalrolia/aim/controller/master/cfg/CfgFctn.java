/*
 * Holds function entries keyed by name, all sharing one return-code configuration. The stream
 * constructor reads a count followed by that many entries, and write emits the same layout, so the
 * two must stay in step.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.ClusterStream;
import de.dalrolia.aim.controller.master.TreeSlave;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class CfgFctn {
	private Map<String, CfgFctnEntry> entries = new Hashtable<>();

	public Map<String, CfgFctnEntry> getEntries() {
		return entries;
	}

	protected CfgRc cfgRc;

	public CfgFctn(ClusterStream ois, CfgRc cfgRc, TreeSlave slaves) throws IOException {
		this.cfgRc = cfgRc;
		int count = ois.readInt();
		CfgFctnEntry e;
		for (int x = 0; x < count; x++) {
			e = new CfgFctnEntry(ois, cfgRc, slaves);
			// A later entry with the same name silently replaces the earlier one here, whereas
			// newEntry rejects duplicates.
			entries.put(e.getName(), e);
		}
	}

	public void write(ClusterStream oos) throws IOException {
		oos.writeInt(entries.size());
		String name;
		// Hashtable key order is unspecified, but the reader keys entries by name, so the order
		// does not matter.
		for (Iterator<String> it = entries.keySet().iterator(); it.hasNext();) {
			name = it.next();
			entries.get(name).write(oos);
		}
	}

	public CfgFctn(CfgRc cfgRc) {
		if (cfgRc == null) {
			throw new IllegalArgumentException("cfgrc is null");
		}
		this.cfgRc = cfgRc;
	}

	public CfgFctnEntry getEntry(String name) throws CfgException {
		CfgFctnEntry e = entries.get(name);
		if (e == null) {
			throw new CfgException("fctn entry " + name + " not found");
		}
		return e;
	}

	public void newEntry(CfgFctnEntry entry) throws CfgException {
		// On a duplicate, the earlier entry is put back before throwing, so the first entry with a
		// name wins.
		CfgFctnEntry old = entries.put(entry.getName(), entry);
		if (old != null) {
			entries.put(old.getName(), old);
			throw new CfgException("fctn entry " + old.getName() + " already exists");
		}
	}

}
