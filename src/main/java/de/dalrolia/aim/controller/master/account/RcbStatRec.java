package de.dalrolia.aim.controller.master.account;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Status record of the RCB file.
 *
 * CVS version: $Header$
 */
public class RcbStatRec extends RcbRecord {
    /** Source control version string */
    private static final String VERSION  = "$Header$";

    /** Logger */
    private static Log log = LogFactory.getLog("master.account.RcbStatRec");

    /** Account type */
    public static final char TYPE_STAT = 'S';

    //~ Instance fields ------------------------------------------------------------------------------------------------

    private String           send;

    private String           recv;

    private int              cntJobs;

    private int              cntFailed;

    private String           jobCreateTime;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a new instance of RcbStatRec
     *
     * @param  send  Sender
     * @param  recv  Receiver
     */
    public RcbStatRec(String send, String recv) {
        this(send, recv, null);
    }


    /**
     * Creates a new instance of RcbStatRec
     *
     * @param  send        Sender
     * @param  recv        Receiver
     * @param  createDate  Job creation date, may be <code>null</code>
     */
    public RcbStatRec(String send, String recv, Date createDate) {
        super(TYPE_STAT);

        this.send = send;
        this.recv = recv;
        cntJobs = 0;
        cntFailed = 0;
        if (createDate != null) {
            jobCreateTime = DATE_FORMAT.format(createDate);
        } else {
            // The empty string keeps the field present. getData writes it as an empty token
            // between two '|' characters. split keeps interior empty tokens, so it parses back as
            // empty.
            jobCreateTime = "";
        }
    }


    /**
     * Creates a new instance of RcbStatRec
     *
     * @param  data  Record data
     */
    public RcbStatRec(byte[] data) {
        this(new String(data));
    }


    /**
     * Creates a new instance of RcbStatRec
     *
     * @param  data  Record data, fields delimited by '|'
     */
    public RcbStatRec(String data) {
        super(TYPE_STAT);

        // Token order is type, sender, receiver, job count, creation time, failed count. This is
        // the order of getData, not of the field declarations. Missing tokens throw
        // ArrayIndexOutOfBoundsException, and non-numeric counts throw NumberFormatException.
        String[]  tok  = data.split("\\|");


        if (log.isDebugEnabled()) {
            for (int i = 0; i < tok.length; i++) {
                log.debug("RCB status record token " + i + " = '" + tok[i] + "'");
            }
        }

        send = tok[1];
        recv = tok[2];
        cntJobs = Integer.valueOf(tok[3]);
        jobCreateTime = tok[4];
        cntFailed = Integer.valueOf(tok[5]);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    /**
     * Creates a status record from its string form.
     *
     * @param   data  Record data
     *
     * @return  The record, or <code>null</code> if the data is no status record.
     */
    public static RcbStatRec createFromString(String data) {
        if ((data != null) && (data.length() > 0) && (data.charAt(0) == TYPE_STAT)) {
            return new RcbStatRec(data);
        }

        return null;
    }


    @Override
    public String getHashVal() {
        return buildHashVal(send, recv);
    }


    /**
     * The key gives one status record per sender/receiver pair. Neither value may contain '|', or
     * the parsing constructor reads shifted tokens. A null value appears as the text "null".
     */
    public static String buildHashVal(String send, String recv) {
        return TYPE_STAT + "|" + send + "|" + recv +
               "|";
    }


    @Override
    public String getData() {
        // The line starts with the key from getHashVal, so the key is always a prefix of the data.
        return getHashVal() + cntJobs + "|" + jobCreateTime +
               "|" + cntFailed + "|";
    }


    /**
     * Increments jobs counter.
     */
    public void incrJobs() {
        cntJobs++;
    }
    
    
    /**
     * Increments failed jobs counter.
     */
    public void incrFailed() {
        cntFailed++;
    }


    /**
     * Set job creation time.
     *
     * @param  timeStr  Creation time as string
     */
    public void setJobCreateTime(String timeStr) {
        jobCreateTime = timeStr;
    }


    /**
     * Set job creation time.
     *
     * @param  time  Creation time as date
     */
    public void setJobCreateTime(Date time) {
        // Unlike the constructor, this does not map a null date to an empty string.
        jobCreateTime = DATE_FORMAT.format(time);
    }
}
