package de.dalrolia.aim.controller.master.tcontrol;

import java.util.Date;

/**
 * The clock the {@link Timer} runs on: the current time and waiting for it.
 */
public interface IClock {

	/**
	 * @return the current time
	 */
	Date getNow();

	/**
	 * Wait up to diff milliseconds (0 = until interrupted).
	 * @param diff milliseconds to wait
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	void timerWait(long diff) throws InterruptedException;

	/**
	 * Wakes up all threads waiting in timerWait.
	 */
	void interrupt();
}
