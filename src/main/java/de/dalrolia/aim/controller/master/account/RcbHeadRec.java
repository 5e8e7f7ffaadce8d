package de.dalrolia.aim.controller.master.account;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Header record of the RCB file.
 *
 * CVS version: $Header$
 */
public class RcbHeadRec extends RcbRecord {
    /** Source control version string */
    private static final String VERSION  = "$Header$";

    /** Logger */
    private static Log log = LogFactory.getLog("master.account.RcbHeadRec");

    /** Account type */
    public static final char TYPE_HEAD = 'H';

    /** Reset switch flag values */
    public static final char FLAG_RESET_ON = 'Y';
    public static final char FLAG_RESET_NO = 'N';

    private String           createTime;

    private char             resetFlag;

    private int              noOfJobs;

    private int              noOfFailedJobs;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a new instance of RcbHeadRec
     */
    RcbHeadRec() {
        // Every header record uses the same type character, so the key from getHashVal is the same
        // for all of them.
        super(TYPE_HEAD);

        // A new header starts with the reset flag off and both counters at zero. Only incrJobs and
        // incrFailed change the counters after that.
        resetFlag = FLAG_RESET_NO;
        noOfJobs = 0;
        noOfFailedJobs = 0;
        createTime = DATE_FORMAT.format(new java.util.Date());
    }


    /**
     * Creates a new instance of RcbHeadRec
     *
     * @param  data  Record data
     */
    RcbHeadRec(byte[] data) {
        this(new String(data));
    }


    /**
     * Creates a new instance of RcbHeadRec
     *
     * @param  data  Record data, fields delimited by '|'
     */
    RcbHeadRec(String data) {
        super(TYPE_HEAD);

        // Token 0 is the type character and is never read. The trailing '|' written by getData
        // adds no token, because split drops trailing empty strings. Fewer than five tokens throws
        // ArrayIndexOutOfBoundsException.
        String[]  tok  = data.split("\\|");


        if (log.isDebugEnabled()) {
            for (int i = 0; i < tok.length; i++) {
                log.debug("RCB header record token " + i + " = '" + tok[i] + "'");
            }
        }

        // An empty reset token, as in "H||...", throws StringIndexOutOfBoundsException.
        resetFlag = tok[1].charAt(0);
        createTime = tok[2];
        noOfJobs = Integer.parseInt(tok[3]);
        noOfFailedJobs = Integer.parseInt(tok[4]);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    /**
     * Creates a header record from its string form.
     *
     * @param   data  Record data
     *
     * @return  The record, or <code>null</code> if the data is no header record.
     */
    public static RcbHeadRec createFromString(String data) {
        if ((data != null) && (data.length() > 0) && (data.charAt(0) == TYPE_HEAD)) {
            return new RcbHeadRec(data);
        }

        return null;
    }


    @Override
    public String getHashVal() {
        return TYPE_HEAD + "|";
    }


    public static String buildHashVal() {
        return TYPE_HEAD + "|";
    }


    @Override
    public String getData() {
        // The field order must match the parsing constructor: reset flag, creation time, job
        // count, failed count.
        return TYPE_HEAD + "|" + resetFlag + "|" + 
        createTime + "|" + noOfJobs + "|" + noOfFailedJobs +
        "|";
    }


    /**
     * Increments jobs counter.
     */
    public void incrJobs() {
        noOfJobs++;
    }


    /**
     * Increments jobs with failed status.
     */
    public void incrFailed() {
        noOfFailedJobs++;
    }
}
