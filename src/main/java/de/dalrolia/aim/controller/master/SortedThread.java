/*
 * Pairs a thread's ThreadInfo with the CPU time it had used when the object was built. compareTo
 * puts higher CPU time first and breaks ties by ascending id, so a TreeSet iterates the busiest
 * threads first. equals and hashCode use the id only.
 */
package de.dalrolia.aim.controller.master;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

class SortedThread implements Comparable<SortedThread> {

    private long id;
    private long time;
    private ThreadInfo ti;

    public SortedThread(ThreadInfo ti, long id) {
        this.id = id;
        // The time is read once, in nanoseconds; the JMX call gives -1 when CPU time cannot be
        // measured, and such threads sort last.
        this.time = ManagementFactory.getThreadMXBean().getThreadCpuTime(id);
        this.ti = ti;
    }

    public ThreadInfo getInfo() {
        return ti;
    }

    public long getTime() {
        return time;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SortedThread) {
            return id == ((SortedThread) obj).id;
        }
        return false;
    }

    /** Return hash table code for id. */
    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }

    /**
     * A thread at 5 ms sorts before one at 2 ms. The id tie-break keeps a TreeSet from dropping
     * distinct threads that have equal times.
     */
    public int compareTo(SortedThread st) {
        if (this.time > st.time) {
            return -1;
        } else if (this.time < st.time) {
            return 1;
        } else {
            if (this.id < st.id)
                return -1;
            else if (this.id > st.id)
                return 1;
            else
                return 0;
        }
    }
}
