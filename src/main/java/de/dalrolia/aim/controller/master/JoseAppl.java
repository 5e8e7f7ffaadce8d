/*
 * Streams job and slave state to one connected host over a socket. On start, a background thread
 * sends every known slave, then each initial job with its attributes fetched through a JoseLoader.
 * After that it loops, draining the update queue that the newJob, updateJob, removeJob, slave and
 * database-down methods fill from other threads. Producers append under the queue's lock and
 * notify this object's monitor to wake the sender. Every message is written and sent while holding
 * the connection stream's lock, so pings never interleave with updates. newJob(Set) supplies the
 * initial jobs and loader that joseRun reads, so it has to run before start.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.lib.IdSortedJob;
import de.dalrolia.lib.connection.ConnectionStream;
import de.dalrolia.lib.util.runner.ManagedRunnableImpl;
import de.dalrolia.lockDaemon.LockException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Edi online status handler
 */
public class JoseAppl extends LogProtApp {

	private Log log = LogFactory.getLog("master.JoseAppl");

	/**
	 * Static, so only one instance at a time, across all connections, can be constructing a
	 * JoseLoader.
	 */
	private static Object startSync = new Object();

	// loaders
	private JoseLoader loader = null;

	/**
	 * Status of this thread.
	 */
	private static enum Status {
		START,
		RUNNING,
		STOPPING,
		DOWN
	}

	/**
	 * Moves START to RUNNING when joseRun begins, to STOPPING in shutdown, and to DOWN when
	 * joseRun finishes; the sender loops test it to stop early.
	 */
	private Status status = Status.START;

	/**
	 * Unsent updates.
	 */
	private LinkedList<MasterUpdate> updates = new LinkedList<MasterUpdate>();

	/**
	 * initial jobs to send
	 */
	private Set<IdSortedJob> initUpdates = null;

	/**
	 * Guards each complete message: writes plus send happen inside synchronized(cs), both here and
	 * in sendPing.
	 */
	private ConnectionStream cs = null;

	private Socket socket;

	/**
	 * The thread instance taking care for sending all messages/data to the connecting host.
	 */
	private ManagedRunnableImpl thread = new ManagedRunnableImpl() {

		@Override
		public void doRun() {
			setName("appl " + getId());
			joseRun();
		}
	};

	/**
	 * Constructor used on connection.
	 */
	public JoseAppl(CtrlDispAppl dispatcher, Socket socket, String name) throws LockException, IOException {
		super(dispatcher, 0, null, name);
		this.socket = socket;
		// A read or write that stalls longer than the configured IPC timeout fails with an
		// exception, which ends joseRun.
		socket.setSoTimeout(dispatcher.getEdiboss().getIpcRwTimeout());
		cs = new ConnectionStream(socket);
	}

	@Override
	public void sendPing() throws IOException {
		synchronized (cs) {
			// Writes a fixed int, byte, int frame and flushes it as one message under the stream
			// lock.
			cs.writeInt(5);
			cs.writeByte(0);
			cs.writeInt(0);
			cs.send();
		}
	}

	public void start() {
		// The thread is started only while still in START; once joseRun has set RUNNING, further
		// calls do nothing.
		if (status == Status.START) {
			thread.start();
		}
	}

	@Override
	public String getStatus() {
		StringBuilder buf = new StringBuilder();
		buf.append(super.getStatus());
		buf.append('/');
		// Produces, for example, "<super status>/hostname/3 updates/RUNNING"; the queue size is
		// read without locking.
		buf.append(((InetSocketAddress) socket.getRemoteSocketAddress()).getHostName());
		buf.append('/');
		buf.append(updates.size());
		buf.append(" updates/");
		buf.append(status);
		return buf.toString();
	}

	public void newJob(Set<IdSortedJob> jobs) {
		log.info("jose init start");
		synchronized (startSync) {
			// Constructing the loader starts its database reader threads immediately.
			loader = new JoseLoader(dispatcher);
		}
		// Consumed once by joseRun and then set back to null.
		initUpdates = jobs;
	}

	public void newJob(CtrlJob job) {
		synchronized (updates) {
			// Unlike the initial load, queued new jobs carry no attributes, parameters, variables
			// or reference number.
			updates.add(new JobNew(dispatcher, job, null, null, null, null));
		}
		synchronized (this) {
			// Wakes joseRun if it is waiting for work; the same add-then-notify pattern is
			// repeated in every producer below.
			notify();
		}
	}


	public void updateJob(IJob job) {
		synchronized (updates) {
			updates.add(new JobUpdate(job));
		}
		synchronized (this) {
			notify();
		}
	}


	public void removeJob(IJob job) {
		synchronized (updates) {
			updates.add(new JobRemove(job));
		}
		synchronized (this) {
			notify();
		}
	}


	public void newSlave(SlaveHandler slave) {
		// A slave whose id is -1 is never announced to the host.
		if (slave.getId() == -1) {
			return;
		}
		synchronized (updates) {
			updates.add(new SlaveNew(slave));
		}
		synchronized (this) {
			notify();
		}
	}


	public void updateSlave(SlaveHandler slave) {
		synchronized (updates) {
			updates.add(new SlaveUpdate(slave));
		}
		synchronized (this) {
			notify();
		}
	}


	public void removeSlave(SlaveHandler slave) {
		synchronized (updates) {
			updates.add(new SlaveRemoved(slave));
		}
		synchronized (this) {
			notify();
		}
	}


	public void disconnectObjBwrDbDown() {
		synchronized (updates) {
			updates.add(new DataBaseDown());
		}
		synchronized (this) {
			notify();
		}
	}


	@Override
	public void shutdown() {
		log.debug("shutdown called");
		// Blocks the caller: it flags STOPPING, wakes the sender, then rechecks every second until
		// joseRun reports DOWN. Interrupts are swallowed, and the loop continues.
		if (status != Status.DOWN) {
			status = Status.STOPPING;
			synchronized (this) {
				notify();
			}
		}
		while (status != Status.DOWN) {
			synchronized (this) {
				try {
					wait(1000);
				} catch (InterruptedException e) {}
			}
		}
		log.debug("shutdown end.");
	}


	public void joseRun() {
		MasterUpdate update;

		log.debug("thread started");

		status = Status.RUNNING;

		try {
			List<SlaveHandler> sh = dispatcher.getSlaveList();
			// The slave list stays locked while each slave is sent as SlaveNew, and the loop stops
			// early if shutdown changes the status.
			synchronized (sh) {
				for (Iterator<SlaveHandler> it = dispatcher.getSlaveList().iterator(); it.hasNext() && status == Status.RUNNING;) {
					synchronized (cs) {
						new SlaveNew(it.next()).send(cs);
						cs.send();
					}
				}
			}

			// The loader getters drop queued entries whose id is lower than the requested one, so
			// jobs have to come out of initUpdates in ascending id order, or data for
			// later-requested lower ids is lost.
			for (Iterator<IdSortedJob> it = initUpdates.iterator(); it.hasNext() && status == Status.RUNNING;) {
				CtrlJob job = (CtrlJob) it.next().getJob();
				long id = job.getId();
				Attributes evtAttr = loader.getEventAttr(id);
				// Missing event attributes become an empty set with a warning; the other three
				// loaded values may remain null.
				if (evtAttr == null) {
					evtAttr = new Attributes();
					log.warn("job " + id + " has no event attributes");
				}
				update = new JobNew(dispatcher, job, evtAttr, loader.getEventPar(id), loader.getJobVar(id), loader.getRefNo(id));
				synchronized (cs) {
					update.send(cs);
					cs.send();
				}
			}
			initUpdates = null;
			// Stops the loader threads, which may still be blocked putting rows nobody will read.
			loader.stop();
			loader = null;
			log.info("jose init end");

			while (status == Status.RUNNING) {
				while (status == Status.RUNNING && updates.size() == 0) {
					synchronized (this) {
						// Times out after 60 seconds and rechecks, so a notify that arrives before
						// the wait delays the update by at most a minute.
						wait(60000);
					}
				}
				update = null;
				synchronized (updates) {
					// The head is taken under the queue lock, but sent outside it, so producers
					// never wait on network I/O.
					if (updates.size() > 0) {
						update = updates.removeFirst();
					}
				}
				if (update != null) {
					synchronized (cs) {
						update.send(cs);
						cs.send();
					}
				}
			}
		} catch (Throwable t) {
			// Any failure, including a socket timeout, ends the sender and falls through to the
			// cleanup below.
			log.error("killed", t);
		}
		try {
			// Errors from the parent shutdown are ignored so the channel is still closed and
			// status still reaches DOWN.
			super.shutdown();
		} catch (Throwable t) {}
		// close TCP channel
		cs.close();
		status = Status.DOWN;
		// Unregisters this connection, then notifyAll wakes any thread waiting in shutdown.
		dispatcher.removeAppl(getId());
		synchronized (this) {
			notifyAll();
		}
		log.debug("thread stopped");
	}
}
