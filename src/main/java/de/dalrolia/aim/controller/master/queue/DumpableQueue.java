package de.dalrolia.aim.controller.master.queue;

/**
 * A queue that can report the objects inside it as a status text.
 */
public interface DumpableQueue {
	String getStatus();
	/**
	 * FcGroupQueue treats getStatus() as getStatus(false).
	 */
	String getStatus(boolean verbose);
}
