package de.dalrolia.aim.controller.master;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Superclass for all worker threads. Worker threads implements at least the	Runnable
 *  -interface.
 */
public abstract class WorkerThread implements Runnable, 
											  Comparable<WorkerThread> {
	
	/**
	 * static log object of the master.
	 */
	protected	static	Log						log = 
											    LogFactory.getLog("master.WorkerThread");
	/**
	 * Default thread name.
	 */
	private	    static final String		DEFAULT_NAME = "JMWT-";
	
	/*
	 * Types of worker threads.
	 */
	public	    static final int	       	LOGPROT	=	0,
							   				SENDFC	=	1,
							   				SLEEP	= 	2,
							   				REMOVE	= 	3,
							   				TYPE_END =  4;
	
	/**
	 * Index of counter for active threads of specific type.
	 */
	private		static final int			ACTIVE_COUNT = 0,			
	/**
	 * Index of counter for all threads of specific type.
	 */
										CREATE_COUNT = 1;
	/**
	 * Array holding thread type counter.
	 */
	private		static long[][] stat = new long[TYPE_END][2];
	/**
	 * Runtime of worker threads to show in admin ui.
	 */
	private		static long	runtime = 0,
							runtime5 = 0,
							runtimeEval = 0,
							runtimeDb    = 0,
							runtimeTcp   = 0,
							runtimeLock  = 0,
							runtimeSeq   = 0,
							runtimeLog   = 0,
							runtimeJsl   = 0,
							runtimeAcc   = 0,
							runtimeSen   = 0,
							runtimeRcb   = 0;
	/**
	 * Worker Threads. List is used to find out, if we where called from with worker thread.
	 */
	private static Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());

	/**
	 * Return name of type.
	 */
	public	static	String	getTypeName(int type) {
		switch (type) {
			case LOGPROT: return("LogProt");
			case SENDFC:  return("SendFc");
			case SLEEP:   return("Sleep");
			case REMOVE:  return("Remove");
			default:      return("UNKNOWN");
		}
	}

	// add msec to runtime when called in a thread
	public	static	void	addEvalTime(long msec) {
		// Time is counted only while the calling thread sits inside run() of a worker, between
		// threads.add and threads.remove; calls from other threads are dropped.
		if (threads.contains(Thread.currentThread())) {
			// All runtime counters share the monitor of the threads set.
			synchronized (threads) {
				runtimeEval += msec;
			}
		}
	}

	public	static	void	addDbTime(long msec) {
		if (threads.contains(Thread.currentThread())) {
			synchronized (threads) {
				runtimeDb += msec;
			}
		}
	}

	public	static	void	addTcpTime(long msec) {
		if (threads.contains(Thread.currentThread())) {
			synchronized (threads) {
				runtimeTcp += msec;
			}
		}
	}

	public	static	void	addLockTime(long msec) {
		if (threads.contains(Thread.currentThread())) {
			synchronized (threads) {
				runtimeLock += msec;
			}
		}
	}

	public	static	void	addSeqTime(long msec) {
		if (threads.contains(Thread.currentThread())) {
			synchronized (threads) {
				runtimeSeq += msec;
			}
		}
	}

	public	static	void	addLogTime(long msec) {
		if (threads.contains(Thread.currentThread())) {
			synchronized (threads) {
				runtimeLog += msec;
			}
		}
	}

	public	static	void	addJslTime(long msec) {
		if (threads.contains(Thread.currentThread())) {
			synchronized (threads) {
				runtimeJsl += msec;
			}
		}
	}

	public	static	void	addAccTime(long msec) {
		if (threads.contains(Thread.currentThread())) {
			synchronized (threads) {
				runtimeAcc += msec;
			}
		}
	}

	public	static	void	addSenTime(long msec) {
		if (threads.contains(Thread.currentThread())) {
			synchronized (threads) {
				runtimeSen += msec;
			}
		}
	}

	public	static	void	addRcbTime(long msec) {
		if (threads.contains(Thread.currentThread())) {
			synchronized (threads) {
				runtimeRcb += msec;
			}
		}
	}

	/**
	 * Share of the total worker runtime in percent; 0 while nothing has run yet, so there is no
	 * division by zero. Example: time 250 ms of runtime 1000 ms gives 25.0.
	 */
	public	static	float	getPct(long time) {
		return(runtime > 0 ? (float)time / (float)runtime * 100f : 0f);
	}

	/**
	 * Return admin status.
	 */
	public	static	String	getStatus() {
		StringBuilder buf = new StringBuilder();
		buf.append("\n\tRuntime: ");
		// runtime is in milliseconds; the time string gets whole seconds.
		CtrlDispAppl.appendTimeString(buf, runtime / 1000);
		buf.append(String.format(" (Eval: %.2f%%, ", getPct(runtimeEval)));
		buf.append(String.format("DB: %.2f%%, ", getPct(runtimeDb)));
		buf.append(String.format("TCP: %.2f%%, ", getPct(runtimeTcp)));
		buf.append(String.format("Lock: %.2f%%, ", getPct(runtimeLock)));
		buf.append(String.format("Seq: %.2f%%, ", getPct(runtimeSeq)));
		buf.append(String.format("Log: %.2f%%, ", getPct(runtimeLog)));
		buf.append(String.format("Jsl: %.2f%%,\n\t\t\t", getPct(runtimeJsl)));
		buf.append(String.format("   Acc: %.2f%%, ", getPct(runtimeAcc)));
		buf.append(String.format("Sen: %.2f%%, ", getPct(runtimeSen)));
		buf.append(String.format("RCB: %.2f%%)\n\t", getPct(runtimeRcb)));
		
		// One entry per type, in type-constant order, as active/created, e.g. "Sleep: 1/3".
		for (int x=0; x<TYPE_END; ++x) {
			if (x > 0) {
				buf.append(", ");
			}
			buf.append(getTypeName(x));
			buf.append(": ");
			buf.append(stat[x][ACTIVE_COUNT]);
			buf.append("/");
			buf.append(stat[x][CREATE_COUNT]);

		}
		return(buf.toString());
	}
	
	/**
	 * Gibt die Status-Ausgabe für Debugzwecke zurück
	 */
	@Override
	public String toString() {
		return "WorkerThread: " + getStatus();	
	}

	/**
	 * Lifecycle is WAIT until run starts, RUNNING during doRun, READY after it ends.
	 */
	private	enum	Status {WAIT, RUNNING, READY};

	/**
	 * Status of the worker thread.
	 */
	private Status					status = Status.WAIT;
	/**
	 * Creatation (construction) time.
	 */
	private long					create = System.currentTimeMillis();
	/**
	 * Unique id of thread.
	 */
	private long					id;
	/**
	 * Name of worker thread.
	 */
	private String					name = DEFAULT_NAME;
	/**
	 * Runtime thread.
	 */
	private Thread					thread = null;
	/**
	 * Sync class for thread.
	 */
	private Object					threadSync = new Object();
	
	/**
	 * Shared id counter; the first worker gets id 1.
	 */
	private static	long			num = 0;
	/**
	 * Type of the worker thread.
	 */
	private int						type;

	/**
	 * Konstruktor der Klasse
	 * @param type	Typ des Threads (z. B. SLEEP, LOGPROT, ...)
	 */
	public WorkerThread(int type) {
		this(null, type);
	}

	/**
	 * Konstruktor der Klasse
	 * @param name	Name des Threads
	 * @param type	Typ des Threads (z. B. SLEEP, LOGPROT, ...)
	 */
	public WorkerThread(String name, int type) {
		this.type = type;
		synchronized (getClass()) {
			++num;
			id = num;
			// type must be 0 to TYPE_END-1, otherwise the stat index throws.
			++stat[type][CREATE_COUNT];
			if (name == null) {
				// Default name, e.g. "JMWT-Sleep:5" for the fifth worker created.
				this.name = DEFAULT_NAME + getTypeName(type) + ":" + id;
			} else {
				// setName also renames the thread that calls the constructor, not only this
				// worker.
				setName(name);
			}
		}
	}

	/**
	 * Clear all statistics about Workerthreads
	 */
	public	static	void cleanStat() {
		synchronized (WorkerThread.class) {
			for (int x=0; x<TYPE_END; ++x) {
				stat[x][ACTIVE_COUNT] = 0;
				stat[x][CREATE_COUNT] = 0;
			}
		}
	}

	/**
	 * Vermindert den Zähler der erzeugten Threads dieses Typs.
	 */
	public	void	kill() {
		// Lowers only the created count; run() lowers it again at its end, together with the
		// active count.
		synchronized (getClass()) {
			--stat[type][CREATE_COUNT];
		}
	}

	/**
	 * Setze Namen
	 * @param name	Name
	 */
	public	void	setName(String name) {
		this.name = name;
		Thread.currentThread().setName(name);
	}

	/**
	 * Ermittelt Namen des Worker-Threads.
	 * @return Name des Threads
	 */
	public	String	getName() {
		return(name);
	}

	/**
	 * Return name of thread type.
	 */
	public	String	getTypeName() {
		return(getTypeName(type));
	}

	/**
	 * Diese Methode prüft ob der Worker-Thread 'wartet'.
	 * @return true, falls er aktuell keine Arbeit zu tun hat
	 */
	public	boolean	isWaiting() {
		return(status == Status.WAIT);
	}

	/**
	 * Diese Methode prüft ob der Worker-Thread 'bereit' ist, d. h. der Thread
	 * die zugeordnete Arbeit beendet hat.
	 * @return true, falls der Worker-Thread fertig ist
	 */
	public	boolean	isReady() {
		return(status == Status.READY);
	}

	/**
	 * Prüft, ob der Worker-Thread aktuell aktiv ist.
	 * @return true, wenn der Worker-Thread aktuell läuft
	 */
	public	boolean	isRunning() {
		return(status == Status.RUNNING);
	}

	/**
	 * compare two worker threads
	 */
	public	int	compareTo(WorkerThread wt) {
		// Orders by type first, then creation time, then id. Different types give a magnitude of
		// at least 3, so they always outweigh compareCreate's ±2/±1. Example: type 1 against type
		// 3 gives 1-3-2 = -4.
		if (type == wt.type) {
			return(compareCreate(wt));
		}
		if (type < wt.type) {
			return(type - wt.type - 2);
		}
		return(type - wt.type + 2);
	}

	/**
	 * Vergleiche Worker anhand Start-Zeitpunkt
	 * @param wt	anderer Thread
	 * @return kleiner negativer Wert, wenn dieser Thread früher gestartet -> größer LSB Betrag
	 */
	private	int	compareCreate(WorkerThread wt) {
		// Creation time has millisecond resolution, so two workers can tie; the unique id then
		// decides, and two distinct instances never compare as 0.
		if (create < wt.create) {
			return(-2);
		}
		if (create > wt.create) {
			return(2);
		}
		if (id < wt.id) {
			return(-1);
		}
		if (id > wt.id) {
			return(1);
		}
		return(0);
	}
	
	/**
	 * Gibt den StackTrace des Worker-Threads zurück.
	 * 
	 * @return	Stacktrace, oder null, wenn der Worker-Thread nicht läuft
	 */
	public	StackTraceElement[]	getStackTrace() {
		// The lock keeps run() from clearing thread between the null check and the call.
		synchronized (threadSync) {
			if (thread != null) {
				return(thread.getStackTrace());
			}
		}
		return(null);
	}

	/**
	 * Ausführen des Worker-Threads. Der konkrete Teil wird von der Methode
	 * doRun der Erben ausgeführt.
	 */
	public	void	run() {
		// Published under threadSync so getStackTrace sees the executing thread.
		synchronized (threadSync) {
			thread = Thread.currentThread();
		}
		long start = System.currentTimeMillis();
		status = Status.RUNNING;
		// The executing thread carries the worker name during the job and "wait4job" afterwards.
		thread.setName(name);
		synchronized (getClass()) {
			++stat[type][ACTIVE_COUNT];
		}
		try {
			// Registering here makes add*Time calls from doRun count; the finally removes it even
			// when doRun fails.
			threads.add(thread);
			doRun();
		} catch (Throwable err) {
			log.error(" Error at running WorkerThread: ", err);
			// Rethrowing a Throwable compiles because doRun declares no checked exceptions, so
			// only unchecked ones or errors can arrive here.
			throw err;			// rethrow
		} finally {
			threads.remove(thread);
			status = Status.READY;
			synchronized (getClass()) {
				// Both counters fall together at the end of every run, successful or not.
				--stat[type][CREATE_COUNT];
				--stat[type][ACTIVE_COUNT];
			}
			thread.setName("wait4job");
			synchronized (getClass()) {
				// Measured in the finally block, so failed runs are counted too.
				long rt = System.currentTimeMillis() - start;
				runtime += rt;
				runtime5 += rt;
			}
		}
		synchronized (threadSync) {
			thread = null;
		}
	}

	/**
	 * Abstrakte Methode zum Ausführen des Worker-Threads. Erben müssen diese
	 * Methode implementieren.
	 */
	abstract public void	doRun();

	/**
	 * Return runtime of worker threads and clear 5 minute value.
	 */
	public static	long	readClearRuntime() {
		// Reads and resets the interval sum in one locked step; the total runtime keeps growing.
		synchronized (WorkerThread.class) {
			long rt = runtime5;
			runtime5 = 0;
			return(rt);
		}
	}

}
