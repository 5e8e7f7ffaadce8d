/*
 * Blocking lock object for one sequence number; equality and hash use only the number, so calls on
 * the same sequence compete for one lock.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lockDaemon.SyncObject;

public class SequenceLock extends SyncObject {
	
	private int seq;
	
	public SequenceLock(int seq) {
		super(true,1);
		this.seq = seq;
	}
	
	public String getName() { return "SeqLock " + seq; }

	public int hashCode() {
		return (new Integer(seq)).hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof SequenceLock)
			return ((SequenceLock)obj).seq == seq;
		else
			return false;
	}

	public String toString() {
		return getName();
	}

}
