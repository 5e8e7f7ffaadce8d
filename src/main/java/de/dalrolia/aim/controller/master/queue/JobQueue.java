/*
 * A queue that reports its status and accepts executables to run.
 */
package de.dalrolia.aim.controller.master.queue;

import de.dalrolia.aim.controller.master.IExecutable;

public interface JobQueue extends DumpableQueue {
	void runJob(IExecutable executable);
}
