/*
 * Builds a text list of up to size live threads, sorted by CPU time with the busiest first. Each
 * line gives the thread id, name and CPU time in milliseconds.
 */
package de.dalrolia.aim.controller.master;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class ThreadTop {


    public static String get(int size) {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long[] ids = threads.getAllThreadIds();
        Set<SortedThread> tl = new TreeSet<SortedThread>();

        for (int x = 0; x < ids.length; x++) {
            // A thread that ended after the id list was taken yields null and is skipped.
            ThreadInfo ti = ManagementFactory.getThreadMXBean().getThreadInfo(ids[x]);
            if (ti != null) {
                tl.add(new SortedThread(ti, ids[x]));
            }
        }
        StringBuffer ret = new StringBuffer();
        Iterator<SortedThread> it = tl.iterator();
        for (int x=0; it.hasNext() && x<size; x++) {
            SortedThread st = it.next();
            ThreadInfo ti = st.getInfo();
            // Nanoseconds are divided down to milliseconds, so 2,500,000,000 ns prints as 2500.
            ret.append("" + ti.getThreadId() + ' ' +
                     ti.getThreadName() + ' ' +
                     st.getTime()/1000000 + '\n');
        }
        return ret.toString();
    }
}
