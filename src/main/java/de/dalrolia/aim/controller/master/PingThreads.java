/*
 * Pings LogProtApp instances in parallel on the dispatcher's thread pool and lets the caller wait
 * until all pings end. waitObj guards the set of running pings; an app whose ping throws is added
 * to toRemove under that list's own lock.
 */
package de.dalrolia.aim.controller.master;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PingThreads {
	
	private CtrlDispAppl disp;
	private Set<PingThread> threads = new HashSet<PingThread>();
	private Object waitObj = new Object();
	private List<Appl> toRemove;
	
	public PingThreads(CtrlDispAppl disp,List<Appl> toRemove) {
		this.toRemove = toRemove;
		this.disp = disp;
	}
	
	public void wait4ready() {
		synchronized (waitObj) {
			while (!threads.isEmpty()) {
				// Interrupts are ignored; the loop rechecks the set after every wakeup.
				try { waitObj.wait(); } catch (InterruptedException e) { }
			}
		}
	}
	
	public void newApp(LogProtApp app) {
		PingThread pt = new PingThread(app);
		synchronized (waitObj) {
			// Added before execution so wait4ready cannot return before a fast ping has finished.
			threads.add(pt);
		}
		disp.getThreadPool().execute(pt);
	}
	
	class PingThread extends WorkerThread {
		
		private LogProtApp app;
		
		public PingThread(LogProtApp app) {
			super(0);
			this.app = app;
		}
		
		public void doRun() {
			try {
				app.sendPing();
			}
			catch (Exception e) {
				log.error("Cannot ping Appl: " + app.getStatus(),e);
				synchronized (toRemove) {
					toRemove.add(app);
				}
			}
			finally {
				synchronized (waitObj) {
					threads.remove(this);
					waitObj.notify();
				}
			}
		}

	}	

}
