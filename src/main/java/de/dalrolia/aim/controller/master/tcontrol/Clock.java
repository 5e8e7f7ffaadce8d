package de.dalrolia.aim.controller.master.tcontrol;

import java.util.Date;

/************************************************************************************
 * The real-world clock
 */

public class Clock implements IClock {
 
	/*********************************************************
	 * @return the current time
	 * @see de.dalrolia.aim.controller.master.tcontrol.IClock#getNow()
	 */
	@Override
	public Date getNow() {
		return new Date(); // force a new creation here!
	}

	/**
	 * Wait until time is over.
	 * 
	 * @param diff milliseconds to wait
	 */
	@Override
	public void timerWait(long diff) throws InterruptedException {
		// Returns on timeout, on interrupt(), or on a spurious wakeup, so callers must recheck the
		// time. A diff of 0 waits until notified, and a negative diff throws.
		synchronized (this) {
			wait(diff);
		}
	}

	/**
	 * Wakes up all threads waiting in timerWait.
	 */
	@Override
	public void interrupt() {
    	// Only wakes threads waiting on this same Clock instance.
    	synchronized (this) {
    		notifyAll(); // interrupt the wait
    	}
	}

}
