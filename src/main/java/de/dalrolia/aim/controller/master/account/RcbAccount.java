/*
 * Keeps a file of fixed-length 256-byte accounting records for jobs and job steps, together with a
 * static in-memory map from record key to record that mirrors that file. The constructor opens or
 * creates the file. When it opens, a new file gets a header record, and an existing file is read
 * line by line into the map. Each public write first checks the reset flag in the header, and may
 * delete and recreate the file. It then changes counters on map entries and overwrites each
 * changed record in place at its stored file offset. New sender/receiver or error-class records
 * are appended at the current end of the file.
 */
package de.dalrolia.aim.controller.master.account;

import de.dalrolia.aim.controller.master.CtrlEvent;
import de.dalrolia.aim.controller.master.CtrlFunctionCall;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.CtrlJobStep;
import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.lib.util.ActisFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class collects failure and status information.
 *
 */
public class RcbAccount {
	private static Log log = LogFactory.getLog("master.account.Rcb");

	private static final String VERSION = "$Header$";

	/**
	 * When false, every public write method returns true without touching the file; it is turned
	 * off when the file cannot be opened or cannot be checked for a reset.
	 */
	private boolean rcbAccOn = false;

	private static final String FMT_ERR_OPEN = "Cannot open file: <%s>, excep=%s\n";
	private static final String FMT_ERR_WRIT = "Cannot write %c-Record. File: <%s>, excep=%s\n";
	private static final String FMT_ERR_SEEK = "Cannot seek to %c-Record. File: <%s>, excep=%s\n";

	/**
	 * Each record is this many bytes including the two end-of-line bytes, so any record can be
	 * rewritten in place at its stored offset without shifting its neighbours.
	 */
	private static final int RCBACC_RECLEN	= 256;
	/**
	 * Read by resetFileIfRequested before every job or job step write.
	 */
	private static final int ABS_POS_RESET_FLAG = 2; // Position of the reset flag in the header record ('Y' requests a reset)

	private static final boolean DO_BUILD_HASH = true;
	private static final boolean DONT_BUILD_HASH = false;
	
	private String rcbAccPath;
	private String currAccFilename = null;
	/**
	 * Null whenever the file is closed; openFile refuses to reopen while this is set.
	 */
	private RandomAccessFile fp=null;
	/**
	 * Static and shared by all instances; rewritten by each constructor and appended to every
	 * record by writeToStorage.
	 */
	private static byte[] eol=new byte[2];
	private ILogbook logbook = null;
	/**
	 * Static, so all instances share it; keys come from each record type's buildHashVal, e.g.
	 * "E|A|B|X|" for an error record. Entries carry the file offset that writeToStorage seeks to,
	 * so the map must match the file.
	 */
	private static Hashtable<String, RcbRecord> rcbHash = new Hashtable<String, RcbRecord>();

    /**
     * c'tor of this class. The class is used for recording
     * function call problems and errors.
     *
     */
    public RcbAccount(ILogbook logbook, boolean rcbAccOn, String rcbAccPath) {
        if (log.isDebugEnabled())
    		log.debug("RcbAccount: start: rcbAccOn: " + rcbAccOn + ", rcbAccPath: " + rcbAccPath);
    	
        this.logbook = logbook;
        
		// The end-of-line bytes must be set before openFile, because a new file gets its header
		// written immediately.
		RcbAccount.eol[ 0 ] = ' ';
		RcbAccount.eol[ 1 ] = '\n';
		
		if (RcbAccount.isWindows()) 
			RcbAccount.eol[ 0 ] = '\r';
		
		this.rcbAccOn = rcbAccOn;
		this.rcbAccPath  = rcbAccPath;
		currAccFilename = new ActisFile(rcbAccPath).toString();
		// Opening is only tried when accounting is requested; a failed open switches accounting
		// off for this instance for good.
		if (rcbAccOn  &&  openFile() == false) {
			if (logbook != null)
				logbook.warning("RCB accounting turned off to avoid loss of performance.");
			log.error("Cannot open file : <" + currAccFilename + ">");
			log.warn("RCB accounting turned off to avoid loss of performance.");
			this.rcbAccOn = false;
		}
		else
			log.debug("RCB accounting active: " + rcbAccOn);
    }

    
    /**
     * Reads the whole file from offset 0 and offers each line to the header, status and error
     * parsers in that order. The first parser that returns a record wins, and its record goes into
     * the map. Returns false only on an I/O error, and openFile then closes the file.
     */
    private boolean createHash() {
    	String 		line;

    	if (log.isDebugEnabled())
			log.debug("createHash start:");

    	if (fp == null) {
			log.debug("createHash end: file not open");
    		return false;
    	}
    	
    	try {
			/* Read input file and build hash */
    		long pos = 0;
			fp.seek(0L);
			while ((line = fp.readLine()) != null) {
				RcbRecord rec;
				try {
					// The header's offset is not set here, so it keeps whatever position the
					// record class gives it.
					if ((rec = RcbHeadRec.createFromString(line)) != null) {
						rcbHash.put(rec.getHashVal(), rec);
					}
					else if ((rec = RcbStatRec.createFromString(line)) != null) {
						rec.setPos(pos);
						rcbHash.put(rec.getHashVal(), rec);
					}
					else if ((rec = RcbErrRec.createFromString(line)) != null) {
						rec.setPos(pos);
						rcbHash.put(rec.getHashVal(), rec);
					}
					else if (log.isDebugEnabled())
						log.debug("Line found '" + line + "' isn't a RCB account file line!");
				}
				catch (Exception ee) {
					// A line that fails to parse is skipped and the loop continues. Its key is
					// then absent from the map, so a later update for it appends a new record.
					if (logbook != null)
						logbook.warning("Ignore invalid RCB accounting line '" + line + "', cause: " + ee);
					log.warn("Ignore invalid RCB accounting line '" + line + "', cause: " + ee);
				}
				
				// The pointer now sits just after the line just read, which is the start offset of
				// the next line.
				pos = fp.getFilePointer();
			} /* End while */
    	}
    	catch (Exception e) {
			if (logbook != null)
				logbook.error("Cannot build hash from RCB accounting file " + currAccFilename + ", " + e);
    		log.error("Cannot build hash from RCB accounting file " + currAccFilename, e);
			log.debug("createHash end: false");
    		return false;
    	}

		log.debug("createHash end: true");
    	return true;
    }
    
    private boolean openFile() {
    	return openFile(true);
    }
    
    /**
     * Returns whether the file is open afterwards; every failure path closes the file and leaves
     * it null.
     */
    private boolean openFile(boolean buildHash) {
		if (log.isDebugEnabled())
			log.debug("openFile start: ");
		
    	// Reports success without reopening, so callers that need a fresh file must call close
    	// first.
    	if (fp != null) {
    		log.warn("RCB account file is still open. Don't re-open it!");
    		return true;
    	}
    	
		try {
			// Mode "rw" creates the file when it does not exist, which gives it length 0. An open
			// failure only leaves fp null, and the block below is then skipped.
			fp = new RandomAccessFile(currAccFilename, "rw");
		} catch (Exception openErr) {
			log.error("Cannot open RCB accounting file '" + currAccFilename + "'", openErr);
			if (logbook != null)
				logbook.error(String.format(FMT_ERR_OPEN, currAccFilename, openErr));
		}

		try {
			if (fp != null) {
				if (fp.length() == 0) {
					/* File is new */
					log.debug("RCB accounting file is new.");
					// A new file whose header cannot be written is closed again, so the file is
					// never left open without a header in the map.
					if (writeHead() == false) {
						log.error("Cannot write header record into RCB accounting file!");
						try
							{fp.close();}
						catch (Exception ee)
							{log.error("Cannot close RCB accounting file!", ee);}
						fp = null;
					}
				}
				else {
					/* File is old */
					log.debug("RCB accounting file is old.");
					if (buildHash) {
						/* Build hash from file */
						if (createHash() != true) {
							try
								{fp.close();}
							catch (Exception ee)
								{log.error("Cannot close RCB accounting file!", ee);}
							fp = null;
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Error while opening RCB accounting file " + currAccFilename, e);
			if (fp != null) {
				try {fp.close(); fp = null;} catch (Exception ee) {log.error("Cannot close RCB accounting file.", e);};
			}
		}

		if (log.isDebugEnabled())
			log.debug("openFile end: file open: " + (fp != null));
		return (fp != null);
    }
    
    /**
     * Returns true when no reset was requested or the reset succeeded. Returns false on a closed
     * file, an I/O error, or a failed reopen, and callers then stop without writing.
     */
    private boolean resetFileIfRequested() {
    	boolean 		result = false;
    	
    	log.debug("resetFileIfRequested: start");
    	if (fp == null) {
    		/* File isn't open - on error */
    		log.debug("resetFileIfRequested: end file not open");
    		// A closed file here means an earlier open or reset failed, so accounting is switched
    		// off.
    		rcbAccOn = false;
    		log.debug("Disable RCB accounting due to I/O error!");
			if (logbook != null)
				logbook.error("Disable RCB accounting due to I/O error!");
    		return false;
    	}

    	try {
    		try {
	    		fp.seek(ABS_POS_RESET_FLAG);
    		}
    		catch (Exception seekErr) {
				if (logbook != null)
					logbook.error(String.format(FMT_ERR_SEEK, 'H', currAccFilename, seekErr));
    			throw seekErr;
    		}
			// The single byte at offset 2 of the file is compared with 'Y'.
			if (fp.read() == 'Y') {
				if (log.isDebugEnabled())
					log.debug("Execute resetting of RCB account file: " + currAccFilename);
				
				/* Reset Flag found! Close file, delete it and reopen it! */
				close();
				rcbHash.clear();
				if (new File(currAccFilename).delete() == false) {
					if (logbook != null)
						logbook.error("Cannot remove outdated RCB accounting file: " + currAccFilename);
					log.error("Cannot delete outdated RCB accounting file: " + currAccFilename);
				}
				// The reopened file is empty, so openFile writes a fresh header and puts it into
				// the map.
				if (openFile() == true) {
					if (log.isDebugEnabled())
						log.debug("RCB account file: " + currAccFilename + " resetted!");
					result = true;
				}
			}
			else {
				log.debug("resetFileIfRequested: reset not required");
				result = true;
			}
		} catch (Exception e) {
			log.error("Cannot reset RCB accounting file: " + currAccFilename, e);
			result = false;
		}

    	if (result != true) {
			/* On any error */
			log.debug("Disable RCB accounting due to I/O error!");
			if (logbook != null)
				logbook.error("Disable RCB accounting due to I/O error!");
    	}

    	log.debug("resetFileIfRequested: end: " + result);
		return result;
    }
    
    /**
     * Overwrites one fixed-length record at the record's stored offset. Seek and write errors are
     * reported to the logbook and rethrown.
     */
    private void writeToStorage(RcbRecord rec) throws IOException {
		String phyRec;
		try {
			fp.seek(rec.getPos());
		} catch (IOException seekErr) {
			if (logbook != null)
				logbook.error(String.format(FMT_ERR_SEEK, rec.getType(), currAccFilename, seekErr));
			log.error("Cannot seek in RCB account file " + currAccFilename, seekErr);
			throw seekErr;	// Re-throw exception!
		}

		try {
	    	// Appends 256 spaces to the data. For example, 40 bytes of data become 40 data bytes
	    	// followed by padding, of which 214 spaces survive the cut below.
	    	phyRec = String.format("%s%" + RCBACC_RECLEN + "." + RCBACC_RECLEN + "s", rec.getData(), "");
			// Only the first 254 bytes are written, so data longer than that is cut off.
			fp.write(phyRec.getBytes(), 0, RCBACC_RECLEN - 2);			/* leave room for the two EOL bytes */
			fp.write(eol);
			if (log.isTraceEnabled())
				log.trace("writeToStorage: pos: " + rec.getPos() + " write: " + phyRec + "'");
		} catch (IOException writeErr) {
			if (logbook != null)
				logbook.error(String.format(FMT_ERR_WRIT, rec.getType(), currAccFilename, writeErr));
			throw writeErr;
		}
    }
    
	/**
	 * Writes a new header at its own position and registers it in the map, where updateHead later
	 * finds it by its fixed key.
	 */
	private boolean writeHead() {
		boolean result = false;
		RcbRecord head;
		
		log.debug("writeHead: start");
		
		try {
			head = new RcbHeadRec();
			writeToStorage(head);
			rcbHash.put(head.getHashVal(), head);
			result = true;
		} catch (IOException e) {
			if (logbook != null)
				logbook.error(String.format(FMT_ERR_WRIT, 'H', currAccFilename, e));
			log.error("Cannot write RCB accounting header record.", e);
			result = false;
		}
		if (log.isDebugEnabled())
			log.debug("writeHead: end: " + result);
		return result;
	}
	
	/**
	 * Increments the header's job and/or failure counter in the map and rewrites the header in
	 * place. Both flags false is a no-op returning true. A missing header returns false, while a
	 * write error is only logged and the method still returns true.
	 */
	private boolean updateHead(boolean jobIncr, boolean failIncr) {
		RcbHeadRec head = null;
		
		if (log.isDebugEnabled())
			log.debug("updateHead: start: jobIncr:" + jobIncr + ", failIncr: " + failIncr);

		if (jobIncr == false  &&  failIncr == false) {
			/* No increments defined! - abort nonsense OP */
			log.debug("No increments required! Abort nonsense OP.");
			return true;
		}

		try {
			if ((head = (RcbHeadRec) rcbHash.get(RcbHeadRec.buildHashVal())) == null) {
				log.error("No header record found for RCB accounting file.");
				return false;
			}
			if (jobIncr == true)
				head.incrJobs();
			if (failIncr == true)
				head.incrFailed();
			
			writeToStorage(head);
		} catch (IOException e) {
			if (logbook != null)
				logbook.error(String.format(FMT_ERR_WRIT, head.getType(), currAccFilename, e));
			log.error("Cannot update RCB header record!", e);
		}

		if (isActive() == false) {
			return true;
		}

		return true;
	}
	
	/**
	 * Finds or creates the record for one sender/receiver pair and bumps its counters. Returns
	 * false for null names, for both flags false, or on an I/O error.
	 */
	private boolean updateStatus(String sender, String receiver, boolean jobIncr, boolean failIncr) {
		RcbStatRec stat = null;
		
		if (log.isDebugEnabled())
			log.debug("updateStatus: start: sender: " + sender + ", receiver: " +  receiver + ", jobIncr:" + jobIncr + ", failIncr: " + failIncr);

		if (sender == null  ||  receiver == null) {
			log.warn("writeStatus: Sender and receiver must be defined for RCB status record.");
			log.debug("updateStatus: end FAIL");
			return false;
		}

		if (jobIncr == false  &&  failIncr == false) {
			/* No increments defined! - abort nonsense OP */
			log.warn("No increments required! Abort nonsense OP.");
			log.debug("updateStatus: end FAIL");
			return false;
		}
		
		try {
			// A new pair is appended at the current end of the file. With only the header present,
			// the first pair goes to offset 256 and the next new pair to 512.
			if ((stat = (RcbStatRec) rcbHash.get(RcbStatRec.buildHashVal(sender, receiver))) == null) {
				stat = new RcbStatRec(sender, receiver);
				stat.setPos(fp.length());
				rcbHash.put(stat.getHashVal(), stat);
			}
			if (jobIncr == true) {
				stat.incrJobs();
				// The creation time changes only when a job is counted, not on failures.
				stat.setJobCreateTime(new Date());
			}
			if (failIncr == true)
				stat.incrFailed();
				
			writeToStorage(stat);
		}
		catch (IOException e) {
			log.error("Cannot update RCB header record!", e);
			log.debug("updateStatus: end FAIL");
			return false;
		}

		log.debug("updateStatus: end OK");
		return true;
	}

	/**
	 * Finds or creates the record for one sender, receiver and error class, then records the
	 * step's return code, name and job id.
	 */
	private boolean updateErrClass(String sender, String receiver, String errClass, boolean okSignal, String jsName, long jobId, int rc, long time, String logfileName) {
		RcbErrRec err = null;
		boolean result = false;
		
		if (log.isDebugEnabled())
			log.debug("updateErrClass: start: sender: " + sender + ", receiver: " +  receiver + ", errClass: " + errClass + ", okSignal:" + okSignal);

		if (sender == null  ||  receiver == null  ||  errClass == null) {
			log.warn("Sender, receiver and error class must be defined for RCB error record.");
			log.debug("updateErrClass: end " + result);
			return result;
		}
		
		try {
			if ((err = (RcbErrRec) rcbHash.get(RcbErrRec.buildHashVal(sender, receiver, errClass))) == null)  {
				err = new RcbErrRec(sender, receiver, errClass);
				err.setPos(fp.length());
				rcbHash.put(err.getHashVal(), err);
			}
			err.setRc(rc);
			err.setJsName(jsName);
			err.setJobId(jobId);
			// Success clears the consecutive-error count. For example, three failures leave both
			// counts at 3, and a following success sets the consecutive count to 0 while the total
			// stays 3.
			if (okSignal) {
				err.resetContErrCnt();
				err.setLastOkTime(time);
			}
			else {
				err.incrErrCnt();
				err.incrContErrCnt();
				err.setLastFailTime(time);
				err.setLastErrLog(logfileName);
			}
			writeToStorage(err);
			
			result = true;
		}
		catch (Exception e)  {
			log.error("Cannot update RCB header record!", e);
			log.debug("updateErrClass: end FAIL");
			result = false;
		}

		log.debug("updateErrClass: end "+ result);
		return result;
    }
 
    /**
     * fp is set to null even when close throws, so a later openFile can open the file anew.
     */
    public synchronized void close()  {
    	log.debug("close: start");
		if (fp != null) {
			try {
				fp.close();
				log.debug("close: RCB accounting file closed.");
			} catch (IOException soWhat) {
				log.error("close:Cannot close RCB accounting file: " + currAccFilename, soWhat);
			}
			fp = null;
		}
		log.debug("close: end");
    }
    
    public synchronized boolean isActive() {
    	return rcbAccOn;
    }
    
    public synchronized String getCurrAccFilename() {
    	return currAccFilename;
    }
    
    @Override
    public String toString() {
    	return "RcbAccout: " + 
				" rcbAccOn: " + rcbAccOn +
				", rcbAccPath: " + rcbAccPath +
				", currAccFilename: " + currAccFilename;
    }
	
	private static boolean isWindows() {
		String os = System.getProperty("os.name");
		if (os != null)
			os = System.getenv("OS");

		// The match on WIN ignores letter case, and a match switches the first end-of-line byte to
		// a carriage return.
		if (os != null  &&  os.toUpperCase().contains("WIN"))
			return true;
		else
			return false;
	}

	/**
	 * Counts a started job: the header's job counter first, then the job counter of the event's
	 * sender/receiver pair. The reset check runs before the null check on the job. Inactive
	 * accounting returns true.
	 */
	public synchronized boolean writeJobStart(CtrlJob job) {
		boolean result = false;
		String senderOrNull;
		String receiverOrNull;
		
		if (log.isTraceEnabled())
			log.trace("writeJobStart start: job: " + job);
		else if (log.isDebugEnabled())
			log.debug("writeJobStart start: job: " + job.getId());
		
		if (isActive() == false) {
			log.debug("writeJobStart end: RcbAccount inactive");
			return true;
		}
		
		if (resetFileIfRequested() == false) {
			log.debug("writeJobStart end: false");
			return false;
		}
		
		if (job == null) {
			log.error("writeJobStart: job is null");
			log.debug("writeJobStart end: false");
			return false;
		}

		result = updateHead(true, false);
		if (result) {
			CtrlEvent event = (CtrlEvent) job.getEvt();
			if (event != null) {
				senderOrNull = event.getAttr("SENDER");
				receiverOrNull = event.getAttr("RECEIVER");

				// A missing SENDER or RECEIVER attribute is stored as an empty string, so such
				// jobs share one record per missing name.
				result = updateStatus(
						senderOrNull == null ? "" : senderOrNull,
						receiverOrNull == null ? "" : receiverOrNull,
						true, false);
			}
			else {
				log.error("writeJobSTart: Event of job " + job.getId() + " is null");
				result = false;
			}
		}
		
		if (log.isDebugEnabled())
			log.debug("writeJobStart end: " + result);
		
		return result;
	}

	/**
	 * Same order as writeJobStart, but it increments the failure counters and leaves the job
	 * creation time unchanged.
	 */
	public synchronized boolean writeJobFailure(CtrlJob job) {
		boolean result;
		String senderOrNull;
		String receiverOrNull;
		
		if (log.isTraceEnabled())
			log.trace("writeJobFailure start: job: " + job);
		else if (log.isDebugEnabled())
			log.debug("writeJobFailure start: job: " + job.getId());
		
		if (isActive() == false) {
			log.debug("writeJobFailure end: RcbAccount inactive");
			return true;
		}
		
		if (resetFileIfRequested() == false) {
			log.debug("writeJobFailure end: false");
			return false;
		}
		
		if (job == null) {
			log.error("writeJobFailure: job is null");
			log.debug("writeJobFailure end: false");
			return false;
		}

		result = updateHead(false, true);
		if (result) {
			CtrlEvent event = (CtrlEvent) job.getEvt();
			if (event != null) {
				senderOrNull = event.getAttr("SENDER");
				receiverOrNull = event.getAttr("RECEIVER");

				result = updateStatus(
						senderOrNull == null ? "" : senderOrNull,
						receiverOrNull == null ? "" : receiverOrNull,
						false, true);
			}
			else {
				log.error("writeJobFailure: Event of job " + job.getId() + " is null");
				result = false;
			}
		}
		
		if (log.isDebugEnabled())
			log.debug("writeJobFailure end: " + result);
		
		return result;
	}
	
	public synchronized boolean writeJsSuccess(CtrlFunctionCall fc) {
		boolean result = false;
		
		if (log.isDebugEnabled())
			log.debug("writeJsSucess start: fc: " + fc.getInstanceName());
		
		// No protocol file exists on success, and writeJsResult stores that as an empty string.
		result = writeJsResult(fc, true, null);

		log.debug("writeJsSuccess end: " + result);
		
		return result;
	}

	public synchronized boolean writeJsFailure(CtrlFunctionCall fc, String protfile) {
		boolean result = false;
		
		if (log.isDebugEnabled())
			log.debug("writeJsFailure start: fc: " + fc.getInstanceName());
		
		result = writeJsResult(fc, false, protfile);
		
		if (log.isDebugEnabled())
			log.debug("writeJsFailure end: " + result);
		
		return result;
	}
	

	/**
	 * Maps a function call to the error record keyed by the event's SENDER and RECEIVER and the
	 * job step's error class. It needs the job, its event and the step all present, otherwise it
	 * logs which one is missing and returns false.
	 */
	private synchronized boolean writeJsResult(CtrlFunctionCall fc, boolean successFlag, String protfile) {
		boolean result;
		String senderOrNull;
		String receiverOrNull;
		String errClassOrNull;
		CtrlJob job;
		CtrlEvent event;
		CtrlJobStep step;
		
		if (log.isTraceEnabled())
			log.trace("writeJsResult start: fc: " + fc);
		else if (log.isDebugEnabled())
			log.debug("writeJsResult start: fc: " + fc.getInstanceName());
		
		if (isActive() == false) {
			log.debug("writeJsResult end: RcbAccount inactive");
			return true;
		}
		
		if (resetFileIfRequested() == false) {
			log.debug("writejsSucess end: false");
			return false;
		}
		
		job = (CtrlJob) fc.getJob();
		event = job == null ? null : (CtrlEvent) job.getEvt();
		step = (CtrlJobStep) fc.getJobStep();

		if (fc != null  &&  job != null  &&  event != null  &&  step != null) {
			senderOrNull = event.getAttr("SENDER");
			receiverOrNull = event.getAttr("RECEIVER");
			errClassOrNull = step.getErrorClass();

			// The call's ready date becomes the last success or last failure time, depending on
			// the flag.
			result =  updateErrClass(
					senderOrNull == null ? "" : senderOrNull,
					receiverOrNull == null ? "" : receiverOrNull,
					errClassOrNull == null ? "" : errClassOrNull,
					successFlag,
					step.getName(), job.getId(), fc.getRc(), fc.getReadyDate(),
					protfile == null ? "" : protfile);
		}
		else {
			if (job == null)
				log.error("writeJsResult job of function call is null");
			if (event == null)
				log.error("writeJsResult event of job is null");
			if (step == null)
				log.error("writeJsResult job step of function call is null");

			result = false;
		}
		
		log.debug("writeJsResult end: " + result);
		return result;
	}

}
