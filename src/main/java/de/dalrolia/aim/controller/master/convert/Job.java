package de.dalrolia.aim.controller.master.convert;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Alle Function-Calls sortiert nach Jobid, jobstep, stepretry, seqnr, seqretry, call_level
 */
class Job extends TreeSet<Fc> {
    private static final long serialVersionUID = 3234652867228451092L;

    /**
     * Lists only the positions, each followed by a space, e.g. "7.1.0.1.0.0 7.1.0.2.0.0 ".
     */
    public String toString() {
    	StringBuilder ret = new StringBuilder();
    	Iterator<Fc>it = iterator();
    	while (it.hasNext()) {
    		ret.append(it.next().getStringId() + ' ');
    	}
    	return ret.toString();
    }
}
