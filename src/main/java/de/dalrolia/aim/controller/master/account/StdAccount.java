package de.dalrolia.aim.controller.master.account;

import de.dalrolia.aim.controller.lib.JMasterUtil;
import de.dalrolia.aim.controller.master.CtrlJob;
import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;
import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.lib.util.ActisFile;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class StdAccount writes accounting records for started and ended jobs.
 *
 */
public class StdAccount implements IAccounting {
    /** Source control version string */
    private static final String  VERSION                    = "$Id: StdAccount.java 226041 2015-07-15 11:20:38Z jdoe $";

    /** Logger */
    private static Log           log                        = LogFactory.getLog("master.account.StdAccount");

    /** Flag: true = write accounting. */
    private boolean              accOn                      = false;

    /** Accounting file directory. */
    private String               accDir                     = null;

    /** Current accounting file name. */
    private String               currAccFilename            = null;

    /** Formatter to write values on output stream. */
    private Formatter            accFormatter;

    /** Time (ms) when the next accounting file has to be opened. */
    long                         nextOpenDate               = 0;

    /** Start record indicator. */
    private static final char    ACCOUNT_START              = 'B';

    /** End record indicator. */
    private static final char    ACCOUNT_END                = 'E';

    /** For future use */
    private static final String  FFU                        = "-";

    /** Unknown status, neither success nor error. */
    private static final String  STAT_UK                    = "--";

    /** OK status */
    private static final String  STAT_OK                    = "OK";

    /** Error status */
    private static final String  STAT_ERR                   = "ER";

    /** Timestamp format of the account records. */
    private static final DateFormat       DATE_FORMAT               = new SimpleDateFormat("yyyyMMdd-HHmmss");

    /** Base name format of the account files. */
    private static final DateFormat       ACCOUNT_BASENAME          = new SimpleDateFormat("yyyyMMdd_DDD");

    /**
     * Account layout definition.<p />
     *
     * <li>%c|: Start or end flag ('B', 'E')</li>
     * <li>%s|: Date time string</li>
     * <li>%s|: Status string</li>
     * <li>%s|: Sender</li>
     * <li>%s|: Obj-Class</li>
     * <li>%s|: Receiver</li>
     * <li>%d|: Job Id</li>
     * <li>%s|: Job name</li>
     * <li>%d|: Duration / seconds</li>
     * <li>%d.%06d|: FC time</li>
     * <li>%d|: FC count</li>
     * <li>%d|: Failed FC count</li>
     * <li>%d|: Job id</li>
     * <li>%d|: Number of components</li>
     * <li>%s|: Sum of component sizes</li>
     * <li>%s|: Component sizes, separated by '+'</li>
     * <li>%s|: Six fields for future use (ffu)</li>
     * <li>%s: User defined attributes, delimited by '|'</li>
     */
    private static final String ACCOUNT_LAYOUT   =
        "%c|%s|%s|%s|%s|%s|%d|%s|%d|%d.%06d|%d|%d|%d|%d|%s|%s|%s|%s|%s|%s|%s|%s|%s";

    /** Header lines of a new account file. */
    private static final String[] ACCOUNT_HEADER =
    {
        "# Version: %s from %s (Revision: %s)\n",
        "# 1:Typ(B,E,#)|2:Date-Time|3:Status|4:Sender|5:ObjClass|6:Receiver|7:JobID|8:Jobname|9:Dur|10:FCsec.usec|11:FCs#|12:Rtry#|13:ObjID|14:Comp#|15:SuSZ|16:SZ[+SZ]*|17:..22:ffu|[23:userdef#1...userdef#255|]\n"
    };

    /** Blank separated tokens of the CVS header, used for the account file header. */
    private String[]             cvsHeadToken               = null;

    /** Token indexes in the CVS header. */
    private static final int     TOK_FIL                    = 1;

    private static final int     TOK_VER                    = 2;

    private static final int     TOK_DAT                    = 3;

    private static final int     TOK_TIM                    = 4;

    private static final int     TOK_USR                    = 5;

    private static final int     TOK_STA                    = 6;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a new instance of class StdAccount.
     * 
     *  
     * @param masterLb Master's master logger
     * @param accOn Flag: true = write accounting, false = don't account.
     * @param accDirGiven Accounting file directory.
     * @param cvsHeader Cvs header to get account comment entries.
     */
    public StdAccount(ILogbook masterLb, boolean accOn, String accDirGiven, String cvsHeader) {
        this.accOn = accOn;
        this.accDir = accDirGiven;

        if (cvsHeader != null) {
            // The split is on single blanks, so two blanks in a row produce an empty token and
            // shift every TOK_ index after it.
            cvsHeadToken = cvsHeader.split(" ");
        }

        if (accOn) {
            // If the first file cannot be opened, accounting stays off for the life of this
            // object. writeBegin and writeEnd then return true without writing anything.
            if (checkAndOpenFormatter() == false) {              //if we cannot create an accounting file, turn off account
                masterLb.error("cannot open file : <" + currAccFilename + ">");
                masterLb.warning("Account turned off to avoid loss of performance.");

                this.accOn = false;
            }
        }
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    /**
     * Opens account file for next entries. Filename is computed with <code>accDir</code>
     * (account directory), <code>AlwaysTime</code> date  and
     * <code>'.acc'</code> suffix.
     * Account file must be open to begin writing.
     *
     * @param    alwaysTime    A date to create filename.
     *
     * @return boolean <code>true</code> if able to open account file, else otherwise.
     */
    private boolean openFile(Date alwaysTime) {
        boolean success = false;
        boolean writeHeader = false;

        if (log.isDebugEnabled()) {
            log.debug("openFile start: " + alwaysTime);        
        }

        // The previous file is closed before the next is opened. A failing close is only logged,
        // and the formatter is dropped anyway so the new file still opens.
        if (accFormatter != null) {
            try {
                accFormatter.close();
            } catch (Exception e) {
                log.error("Cannot close accounting output stream!", e);
            }
        }
        accFormatter = null;

        // open account file
        try {
            // The base name is the date followed by the three-digit day of the year, for example
            // "_032" for the 32nd day. This gives one file per calendar day in accDir.
            currAccFilename = (accDir + "/" + ACCOUNT_BASENAME.format(alwaysTime) + ".acc");                         

            // If file exists also avoid writing the header
            currAccFilename = new ActisFile(currAccFilename).toString();
            // Existence must be checked before the stream is opened, because the append-mode
            // stream creates the file. Reopening a file from the same day appends to it without a
            // second header.
            if (new File(currAccFilename).exists() == false){
                writeHeader = true;
            }
            
            accFormatter = new Formatter(new FileOutputStream(new ActisFile(currAccFilename).toString(), true));
                                    
            if (writeHeader) {
                for (int i = 0; i < ACCOUNT_HEADER.length; i++) {
                    // The CVS header needs at least seven tokens. The second header line has no
                    // format specifiers, so the extra arguments are ignored. A '%' added to it
                    // would be read as a specifier.
                    if ((cvsHeadToken != null) && (cvsHeadToken.length > TOK_STA)) { // Use some items from the CVS-header
                        accFormatter.format(ACCOUNT_HEADER[i], cvsHeadToken[TOK_STA],
                                            cvsHeadToken[TOK_DAT] + " " + cvsHeadToken[TOK_TIM], cvsHeadToken[TOK_VER]);
                    } else { // Just print the template
                        // This prints each template line as raw text, with the placeholders left
                        // unfilled.
                        accFormatter.format("%s\n", ACCOUNT_HEADER[i]);
                    }
                }
                // Flushing here puts the header on disk even if no record follows.
                accFormatter.flush();
            }
            
            success = true;
        } catch (Exception e) {
            log.error("Cannot open accounting file '" + currAccFilename + "'", e);
        }

        if (log.isDebugEnabled()) {
            log.debug("openFile end: " + success);        
        }
        return success;
    }

    
    /**
     * Checks if a new account file must be opened.<br/>
     *
     * A new account file will be opened when a new day arrives.
     *
     * @return boolean <code>true</code> if able to open account file, else otherwise.
     */
    private boolean checkAndOpenFormatter() {
        Date    alwaysTime = new Date();
        boolean success;

        if (log.isDebugEnabled()) {
            log.debug("checkAndOpenFormatter start: ");        
        }
        // must a new account file be opened?
        if (alwaysTime.getTime() >= nextOpenDate) { // at 12 o'clock midnight a new account file is written
            if (log.isDebugEnabled()) {
                log.debug("checkAndOpenFormatter end: DO open new Formatter");        
            }
            // If opening fails, nextOpenDate is left unchanged, so the next call tries again.
            if ((success = openFile(alwaysTime)) == true) {
                // next time when to open a new account file
                Calendar nextOpen = GregorianCalendar.getInstance();
                nextOpen.setTime(alwaysTime);
                // The lenient calendar rolls hour 24 over to 00:00 of the following day in local
                // time. A call at 13:45 therefore schedules the next file for the coming midnight.
                nextOpen.set(Calendar.HOUR_OF_DAY, 24);
                nextOpen.set(Calendar.MINUTE, 0);
                nextOpen.set(Calendar.SECOND, 0);
                nextOpen.set(Calendar.MILLISECOND, 0);
                nextOpenDate = nextOpen.getTimeInMillis();
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("checkAndOpenFormatter end: DO NOT open new formatter");        
            }
            // Within the same day, the call succeeds only if a formatter is still open. It stays
            // null after a failed open or after close.
            success = (accFormatter != null);
        }

        return success;
    }

    
    /**
     * Write entry to account file.
     *
     * @param    recType        Type of entry to write (<code>ACCOUNT_START</code> or <code>ACCOUNT_END</code>).
     * @param    job Job to account.
     *
     * @return boolean <code>true</code> if account has been done, else otherwise.
     */
    private boolean printAccount(char recType, CtrlJob job, Connection con) {
        String        status       = STAT_UK;

        String[]      accUserFields = null;
        StringBuilder userDefAccAttr = new StringBuilder();
        long          now          = new Date().getTime();

        if (log.isDebugEnabled()) {
            log.debug("printAccount: " + recType + ", job:" + job.getName());
        }

        if (log.isTraceEnabled()) {
            log.trace("printAccount: job: " + job);
        }

        if (accFormatter == null) {
            return false;
        }

        try {
            final JobAccountSums jas = job.getJobAccounting(con);

            if (log.isDebugEnabled()) {
                log.debug("Created: " + jas);
            }

            //read status OK if job finished
            if (recType == ACCOUNT_END) {
                // Start records always carry "--". An end record gets OK only for job status 4,
                // and ER for any other status.
                if (job.getStatus() == 4) { // finished
                    status = STAT_OK;
                } else {
                    status = STAT_ERR;
                }
            }

            // A job selection that is not a CfgJSelectEntry throws ClassCastException here. The
            // catch below reports it as a failed write.
            accUserFields = ((CfgJSelectEntry)job.getJsl()).getAccUsrCol();

            if (log.isDebugEnabled()) {
                log.debug("accUserFields: " + accUserFields);
            }

            if (log.isDebugEnabled() && (accUserFields != null)) {
                log.debug("accUserFields.length: " + accUserFields.length);
            }

            if ((accUserFields != null) && (accUserFields.length > 0)) {
                for (int i = 0; i < accUserFields.length; i++) {
                    if (log.isDebugEnabled()) {
                        log.debug("accUserField[" + i + "] = '" + accUserFields[i] + "'");
                    }

                    // A null or empty user field gives an empty column, but the '|' is still
                    // appended, so the user columns keep fixed positions.
                    if ((accUserFields[i] != null) && (accUserFields[i].length() > 0)) {
                        // Eval parameter and replace NULL by EMPTY.
                        userDefAccAttr.append(job.evalPar(accUserFields[i], false, true));
                    }

                    userDefAccAttr.append('|');
                }

                if (log.isDebugEnabled()) {
                    log.debug("userDefAccAttr: " + userDefAccAttr);
                }
            }

            // There are 24 format specifiers and 24 arguments, and they must stay in step. A type
            // that does not fit its %d or %c throws an IllegalFormatException, and the record is
            // reported as not written. The duration is truncated to whole seconds: 90500 ms gives
            // 90. An FC time of 12345 ms is written as "12.345000".
            accFormatter.format(ACCOUNT_LAYOUT, recType, // %c recType: 'B', 'E' Start, End
                                DATE_FORMAT.format(new Date()), // %s timestamp
                                status, // %s status,
                                JMasterUtil.null2Empty(job.getEvt().getAttr("SENDER")), // %s sender
                                JMasterUtil.null2Empty(job.getEvt().getAttr("OBJ_CLASS")), // %s obj-class
                                JMasterUtil.null2Empty(job.getEvt().getAttr("RECEIVER")), // %s receiver
                                job.getId(), // %d jobID,
                                job.getName(), // %s jobName,
                                ((now - job.getCreationDate()) / 1000), // %d Duration
                                (jas.getFcTime() / 1000), // %d FC time / 1000
                                (jas.getFcTime() % 1000 * 1000), // %06d FC time: microseconds of the second
                                jas.getFcCount(), jas.getFailedFcCount(), // %d FC count, failed FC count
                                job.getId(), // %d Obj-ID
                                jas.getNoOfComps(), //    %d Total comps number
                                jas.getTotalCompSize(), // %s SuSize
                                jas.getCompsSizesStr(), // %s SZ[+SZ]*, separated by "+"
                                FFU, // %s  ffu
                                FFU, // %s  ffu
                                FFU, // %s  ffu
                                FFU, // %s  ffu
                                FFU, // %s  ffu
                                FFU, // %s  ffu
                                userDefAccAttr.toString() // %s  UserAttr, delimited by '|'
                                );
            // Using "\n" rather than %n keeps the line ending the same on every platform.
            accFormatter.format("\n");                    // line end is always "\n", not %n
            // Each record is flushed at once, so a record that was accounted is on disk when the
            // method returns true.
            accFormatter.flush();

            return true;
        } catch (Exception e) {
            log.error("Cannot print/format accounting entry.", e);
        }

        return false;
    }

    /**
     * Writes begin accounting record to logfile.
     *
     * @param    job    Job to account.
     *
     * @return boolean <code>true</code> if account has been done, else otherwise.
     */
    @Override
    public synchronized boolean writeBegin(CtrlJob job, Connection con) {
        // When accounting is off, the call reports success, so callers do not treat the skipped
        // record as an error.
        if ( ! accOn ) {
            // Write nothing
            return true;
        }

        try {
            // The day's file is checked or rolled over before every record, so a record written
            // after midnight goes to the new day's file.
            if (checkAndOpenFormatter() == false) {
                return false;
            }

            return printAccount(ACCOUNT_START, job, con);
        } catch (Exception e) {
            log.error("Cannot write accounting record!", e);
        }

        return false;
    }

    
    /**
     * Write logical end accounting.<br/>
     * For StdAccount we do nothing.
     *
     * @param job Job to account.
     *
     * @return boolean always <code>true</code>.
     */
    @Override
    public synchronized boolean writeLogicalEnd(CtrlJob job, Connection con) {
        return true;
    }

    
    /**
     * Writes end accounting record to logfile. Job has been processed.
     *
     * @param    job    Job to account.
     *
     * @return boolean <code>true</code> if account has been done, else otherwise.
     */
    @Override
    public synchronized boolean writeEnd(CtrlJob job, Connection con) {
        if ( ! accOn ) {
            // write nothing
            return true;            
        }

        try {
            if (checkAndOpenFormatter() == false) {
                return false;
            }

            return printAccount(ACCOUNT_END, job, con);
        } catch (Exception e) {
            log.error("Cannot write accounting record!", e);
        }

        return false;
    }

    /**
     * Closes account formatter and sets <code>accFormatter=null</code>.
     */
    @Override
    public synchronized void close() {
        // After close, the next write opens the current day's file again. If that file already
        // exists, it is appended to without a new header.
        if (accFormatter != null) {
            accFormatter.close();
            accFormatter = null;
        }

        currAccFilename = null;
        nextOpenDate = 0;
    }

    
    /**
     * If account has been turned on.
     */
    @Override
    public boolean isActive() {
    	return accOn;
    }
    
    
    
    /**
     * Current account filename.
     *
     * @return String Current filename, <code>null</code> if none open.
     */
    @Override
    public String getCurrAccFilename() {
        return currAccFilename;
    }


    
	@Override
	public String toString() {
		return "StdAccout:  accOn: " + accOn + ", accDir: " + accDir + ", currAccFilename: "
		+ currAccFilename + ", nextOpenDate: " + (nextOpenDate == 0 ? "" : new Date(nextOpenDate));
	}

    
}
