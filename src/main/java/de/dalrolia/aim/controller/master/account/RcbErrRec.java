package de.dalrolia.aim.controller.master.account;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RCB accounting ERR record.
 * <br>
 * Sender|Empfaenger|Err_Class	-  Kombination
 * <br>
 * Err_Cnt		-  Anzahl Ecrrors der Klasse
 * <br>
 * ErrCnt_chrono	-  Anzahl Errors in Folge
 * <br>
 * Job_Name		-  Jobname des letzten fehlgeschlagenen Jobs
 * <br>
 * Job_ID		-  Job-Id des letzten fehlgeshlagenen Jobs
 * <br>
 * Err_Act		-  Nummer des letzten fehlgeschlagenen Makros
 * <br>
 * Last_Err_Job	-  Zeitpunkt des letzten fehlgeschlagenen Jobs der Klasse
 * <br>
 * Last_OK_Job	-  Pruefzeit des letzten Jobs OK der Klasse
 * <br>
 * Err_Log_File  -  Spoolfile Job oder Exit-News
 *
 */
public class RcbErrRec extends RcbRecord {

	private static final String VERSION = "$Header$";
	private static Log log = LogFactory.getLog("master.account.RcbErrRec");

	public static final char TYPE_ERR = 'E';
	private String send;
	private String recv;
	private String errClass;
	private int errCnt;
	private int contErrCnt;
	private String jsName;
	private long jobId;
	private int rc;
	private String lastFailTime;
	private String lastOkTime;
	private String lastErrLog;
	
	public RcbErrRec(String send, String recv, String errClass) {
		super(TYPE_ERR);
		this.send = send;
		this.recv = recv;
		this.errClass = errClass;
		this.errCnt = 0;
		this.contErrCnt = 0;
		this.jsName = "";
		this.jobId = 0;
		this.rc = 0;
		this.lastFailTime = "";
		this.lastOkTime = "";
		this.lastErrLog = "";
	}

	public RcbErrRec(byte []data) {
		// The bytes are decoded with the platform default charset.
		this(new String(data));
	}
	
	public RcbErrRec(String data) {
		super(TYPE_ERR);
		// The -1 limit keeps empty fields. Token 0 is the type character, and tokens 1 to 11
		// follow the order written by getData. The padding after the last '|' ends up in an extra
		// token that is ignored. A missing field throws ArrayIndexOutOfBoundsException, and a
		// non-numeric count throws NumberFormatException.
		String []token = data.split("\\|", -1);
		if (log.isDebugEnabled()) {
			for (int i = 0; i < token.length; i++) {
				log.debug("RCB error record token " + i + " = '" + token[i] + "'");
			}
		}
		
		this.send = token[1];
		this.recv = token[2];
		this.errClass = token[3];
		this.errCnt = Integer.valueOf(token[4]);
		this.contErrCnt = Integer.valueOf(token[5]);
		this.jsName = token[6];
		this.jobId = Long.valueOf(token[7]);
		this.rc = Integer.valueOf(token[8]);
		this.lastFailTime = token[9];
		this.lastOkTime = token[10];
		this.lastErrLog = token[11];
	}
	
	public static RcbErrRec createFromString(String line) {
		// Only the first character is checked. The remaining format errors show up as exceptions
		// in the constructor.
		if (line != null  &&  line.length() > 0  &&  line.charAt(0) == 'E') 
			// Verify rec-type with leading char		 
			return new RcbErrRec(line);
		else
			return null;
	}
	
	@Override
	public String getHashVal() {
		return buildHashVal(send, recv, errClass);
	}

	public static String buildHashVal(String send, String recv, String errClass) {
		// The key is also the start of the stored line, ending in '|'. A '|' inside any value
		// would shift every following field when the line is read back.
		return TYPE_ERR + "|" + send + "|" + recv + "|" + errClass + "|";
	}

	@Override
	public String getData() {
		return getHashVal()
				+ errCnt + "|"			/* Err_Cnt		*/
				+ contErrCnt + "|"		/* ErrCnt_chrono	*/
				+ jsName + "|"			/* Job_Name		*/
				+ jobId + "|"			/* Job_ID		*/
				+ rc + "|"			/* Err_Act		*/
				+ lastFailTime + "|"		/* Last_Err_Job		*/
				+ lastOkTime + "|"		/* Last_OK_Job		*/
				+ lastErrLog + "|";		/* Err_Log_File		*/
	}

	public void incrErrCnt() {
		this.errCnt++;
	}

	public void incrContErrCnt() {
		this.contErrCnt++;
	}

	public void resetContErrCnt() {
		this.contErrCnt = 0;
	}

	public void setJsName(String jsName) {
		this.jsName = jsName;
	}


	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	public void setRc(int rc) {
		this.rc = rc;
	}
	
	public void setLastOkTime(String timeStr) {
		this.lastOkTime = timeStr;
	}

	public void setLastOkTime(Date time) {
		this.lastOkTime = (DATE_FORMAT.format(time));
	}

	/**
	 * The time is in epoch milliseconds and is stored as text formatted with DATE_FORMAT.
	 */
	public void setLastOkTime(long time) {
		this.lastOkTime = (DATE_FORMAT.format(new Date(time)));
	}

	public void setLastFailTime(String timeStr) {
		this.lastFailTime = timeStr;
	}

	public void setLastFailTime(long time) {
		this.lastFailTime = (DATE_FORMAT.format(new Date(time)));
	}

	public void setLastFailTime(Date time) {
		this.lastFailTime = (DATE_FORMAT.format(time));
	}

	public void setLastErrLog(String logfileName) {
		this.lastErrLog = logfileName;
	}
}
