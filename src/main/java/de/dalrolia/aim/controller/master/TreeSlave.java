/*
 * Keeps slave handlers in a TreeSet sorted by their compareTo, plus a name map, so that a handler
 * can be found or replaced by its slave's name. Changes to both structures happen while holding
 * the map's monitor, keeping the two in step.
 */
package de.dalrolia.aim.controller.master;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class TreeSlave extends TreeSet<SlaveHandler> {

    private Map<String, SlaveHandler> slaves =
        new Hashtable<String, SlaveHandler>();

    public SlaveHandler get(String name) {
        synchronized (slaves) {
            return slaves.get(name);
        }
    }

    public boolean add(SlaveHandler sh) {
        synchronized (slaves) {
            // A handler for a name that is already present replaces the old one in both
            // structures. The call returns true only for a new name.
            SlaveHandler old = slaves.put(sh.getSlave().getName(), sh);
            if (old != null)
                super.remove(old);
            super.add(sh);
            return old == null;
        }
    }

    public boolean remove(String name) {
        synchronized (slaves) {
            SlaveHandler sh = slaves.remove(name);
            if (sh != null) {
                // Removal goes through the set's own remove with the mapped handler, so it depends
                // on compareTo finding that handler.
                return super.remove(sh);
            } else
                return false;
        }
    }

    @Override
    public void clear() {
        synchronized (slaves) {
            slaves.clear();
            super.clear();
        }
    }

    public void addSlavesStatus(StringBuilder stat) {
        synchronized (slaves) {
            // Appends the handler count, then each handler's status indented by four spaces.
            stat.append("\nSlaveHandler:    " + size());
            Iterator<SlaveHandler> it = iterator();
            while (it.hasNext()) {
                stat.append("\n    ");
                stat.append(it.next().getStatus().replace("\n", "\n    "));
                stat.append("\n");
            }
        }
    }

    public void shutdown() {
        // Shuts down one handler after another; each call blocks until that handler's loop and its
        // jobs have finished.
        Iterator<SlaveHandler> it = iterator();
        while (it.hasNext()) {
            it.next().shutdown();
        }
    }

}
