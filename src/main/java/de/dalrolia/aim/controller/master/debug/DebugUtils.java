/*
 * Formats a set of jobs for debug output as entries such as [name, id:step], separated by commas
 * and following the set's iteration order; an empty set gives an empty string.
 */
package de.dalrolia.aim.controller.master.debug;

import de.dalrolia.aim.controller.master.IExecutable;

import java.util.Iterator;
import java.util.Set;

public class DebugUtils {
	public static String joblist2String(Set<IExecutable> joblist) {
		StringBuffer sbuff = new StringBuffer();
		Iterator<IExecutable> itJoblist = joblist.iterator();
		while (itJoblist.hasNext()) {
			// The separator goes before every entry except the first, which is detected by the
			// buffer already holding text.
			if (sbuff.length() > 0) sbuff.append(", ");
			IExecutable job = itJoblist.next();
			sbuff.append('[');
			sbuff.append(job.getName());
			sbuff.append(", ");
			sbuff.append(job.getId());
			sbuff.append(':');
			sbuff.append(job.getCurrentStepName());
			sbuff.append(']');
		}
		return sbuff.toString();
	}
}
