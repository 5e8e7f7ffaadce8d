/*
 * Holds the master's settings with built-in defaults: removal delays, configuration file paths,
 * network and timeout values, database and accounting connection data, archive options and job
 * table sizing. Each setter overwrites one value. setOnError, setOnRetryFull, setArchiveCmd,
 * setTimeHoldJobRam and setSizeJobHash first check length or range and throw ParameterException.
 * Methods ending in File turn a stored path into a File through getFile, which throws CfgException
 * when ActisFile yields null. The six configuration paths and the two keep flags are static, so a
 * change made through any instance is seen by all of them.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.ParameterException;
import de.dalrolia.lib.util.ActisFile;

import java.io.File;

public abstract class Ediboss {
	/**
	 * Seconds in a day: 24 * 60 * 60 = 86400, the unit of the default removal delays.
	 */
	public static final int SEC_OF_DAY = 24 * 60 * 60;

	/**
	 * Jobs default to one day (86400 s) and events to five days (5 * 86400 = 432000 s).
	 */
	private int jobRemoveDelay = SEC_OF_DAY;
	private int eventRemoveDelay = SEC_OF_DAY * 5;
	/**
	 * Empty by default, but the setters accept null, so these can later read back as null.
	 */
	private String onError = "";
	private String onRetryFull = "";

	/**
	 * Public, static and mutable: any code can assign these paths directly, and the new value
	 * applies to every instance.
	 */
	public static String slavePath = "param/config/slavedcl.cfg";
	public static String timeWindowPath = "param/config/timewdow.cfg";
	public static String rccPath = "param/config/rc_class.cfg";
	public static String fctnPath = "param/config/fctn_dcl.cfg";
	public static String jslPath = "param/config/j_select.cfg";
	public static String jobPath = "param/config/jobs_dcl.cfg";

	private String logfilePath = "spool/runtime/logb.";
	private String licensePath = "param/license";
	private String protpoolPath = "spool/prot/protpool.ext";
	private String protfileDir = "spool/prot";

	/**
	 * setServerPort and setBacklog store any int without a range check.
	 */
	private int serverPort = 9129;
	private int backlog = 5;
	private int ipcRwTimeout = 10;
	private int ipcConnectTimeout = 10;
	private int masterExecTimeout = 10;
	private boolean ipcNoDelay = true;
	private int loadFetchSize = 1000;

	/**
	 * Both sets of database connection values start empty and are filled only through their
	 * setters.
	 */
	private String dbDriver = "";
	private String dbUrl = "";
	private String dbUser = "";
	private String dbPass = "";
	private String accountingDbDriver = "";
	private String accountingDbUrl = "";
	private String accountingDbUser = "";
	private String accountingDbPass = "";

	private String debFile = "tmp/madeb/m.$tid";
	private String debFilePattern = "%p %d{HH:mm:ss,SSS} %c{3} [%t] [%F %L] - %m%n";

	/**
	 * Both worker pool sizes default to 20, and their setters accept any int, including zero or
	 * negative values.
	 */
	private int threadPool = 20;
	private int removeThreadPool = 20;

	private boolean accountingOn = false;
	private boolean accountingInFile = false;
	private String accountfileDir = "spool/account";
	private boolean readRuntimeOnRcf = false;
	/**
	 * Unlike the other paths this one starts as null, so getTrkApiPathFile passes null to getFile
	 * until setTrkApiPath is called.
	 */
	private String trkApiPath = null;

	private boolean rcbAccountingOn = false;
	private boolean accountingInDb = false;
	private String rcbAccountfilePath = "spool/account/account.rcb";

	private boolean autoRemoveOn = false;
	private boolean archiveOn = false;
	private String archiveCmd = "";
	/**
	 * Default 300 lies inside the 0 to 3600 range of setTimeHoldJobRam, and 4093 lies inside the
	 * 1021 to 65535 range of setSizeJobHash.
	 */
	private int timeHoldJobRam = 300;
	private int sizeJobHash = 4093;
	private int maxJsDispatch = 99;
	private boolean delDbJob = true;
	private boolean delDbEvent = true;

	private int maxLogprotLines = 200;
	private boolean multiThread = false;

	/**
	 * Static, so these flags are read and set class-wide through the static accessors rather than
	 * per instance.
	 */
	private static boolean keepEmptyVars = false;
	private static boolean keepUnknownVars = false;

	/**
	 * Resolves the path with the given flag value via ActisFile; a null result raises
	 * CfgException, whose text is built from a second ActisFile made from the path alone.
	 */
	private File getFile(String path, int flags) throws CfgException {
		File f = (new ActisFile(path, flags)).toFile();
		if (f == null)
			throw new CfgException("File not found: " + (new ActisFile(path)).toString());

		return f;
	}

	public int getMaxJsDispatch() {
		return maxJsDispatch;
	}

	public void setMaxJsDispatch(int val) {
		maxJsDispatch = val;
	}

	public void setDbPass(String pass) {
		dbPass = pass;
	}

	public String getDbPass() {
		return dbPass;
	}

	public void setDbUser(String user) {
		dbUser = user;
	}

	public String getDbUser() {
		return dbUser;
	}

	public void setDbUrl(String url) {
		dbUrl = url;
	}

	public String getDbUrl() {
		return dbUrl;
	}

	public void setDbDriver(String driver) {
		dbDriver = driver;
	}

	public String getDbDriver() {
		return dbDriver;
	}

	public void setAccountingDbPass(String pass) {
		accountingDbPass = pass;
	}

	public String getAccountingDbPass() {
		return accountingDbPass;
	}

	public void setAccountingDbUser(String user) {
		accountingDbUser = user;
	}

	public String getAccountingDbUser() {
		return accountingDbUser;
	}

	public void setAccountingDbUrl(String url) {
		accountingDbUrl = url;
	}

	public String getAccountingDbUrl() {
		return accountingDbUrl;
	}

	public void setAccountingDbDriver(String driver) {
		accountingDbDriver = driver;
	}

	public String getAccountingDbDriver() {
		return accountingDbDriver;
	}

	public void setOnError(String cmd) throws ParameterException {
		// Null passes the check and is stored; exactly 1000 characters are accepted, while 1001
		// throw.
		if (cmd != null && cmd.length() > 1000)
			throw new ParameterException("on_error too long, 1000 chars allowed");

		onError = cmd;
	}

	public String getOnError()
	{
		return onError;
	}

	public void setOnRetryFull(String cmd) throws ParameterException {
		if (cmd != null && cmd.length() > 1000)
			throw new ParameterException("on_retry_full too long, 1000 chars allowed");

		onRetryFull = cmd;
	}

	public String getOnRetryFull() {
		return onRetryFull;
	}

	public void setJobRemoveDelay(int delay) {
		jobRemoveDelay = delay;
	}

	public int getJobRemoveDelay() {
		return jobRemoveDelay;
	}

	public void setEventRemoveDelay(int delay) {
		eventRemoveDelay = delay;
	}

	public int getEventRemoveDelay() {
		return eventRemoveDelay;
	}

	/**
	 * An instance setter writing a static field, so calling it on one configuration object moves
	 * the slave path for all of them.
	 */
	public void setSlavePath(String path) {
		slavePath = path;
	}

	public String getSlavePath() {
		return slavePath;
	}

	public File getSlaveFile() throws CfgException {
		return getFile(slavePath, 1);
	}

	public void setTimeWindowPath(String path) {
		timeWindowPath = path;
	}

	public String getTimeWindowPath() {
		return timeWindowPath;
	}

	public File getTimeWindowFile() throws CfgException {
		return getFile(timeWindowPath, 1);
	}

	public void setRccPath(String path) {
		rccPath = path;
	}

	public String getRccPath() {
		return rccPath;
	}

	public File getRccFile() throws CfgException {
		return getFile(rccPath, 1);
	}

	public void setFctnPath(String path) {
		fctnPath = path;
	}

	public String getFctnPath() {
		return fctnPath;
	}

	public File getFctnFile() throws CfgException {
		return getFile(fctnPath, 1);
	}

	public void setJslPath(String path) {
		jslPath = path;
	}

	public String getJslPath() {
		return jslPath;
	}

	public File getJslFile() throws CfgException {
		return getFile(jslPath, 1);
	}

	public void setJobPath(String path) {
		jobPath = path;
	}

	public String getJobPath() {
		return jobPath;
	}

	public File getJobFile() throws CfgException {
		return getFile(jobPath, 1);
	}

	public void setLogfilePath(String path) {
		logfilePath = path;
	}

	public String getLogfilePath() {
		return logfilePath;
	}

	public void setLicensePath(String path) {
		licensePath = path;
	}

	public String getLicensePath() {
		return licensePath;
	}

	public void setProtpoolPath(String path) {
		protpoolPath = path;
	}

	public String getProtpoolPath() {
		return protpoolPath;
	}

	public File getProtpoolFile() throws CfgException {
		return getFile(protpoolPath, 1);
	}

	public void setProtfileDir(String path) {
		protfileDir = path;
	}

	public String getProtfileDir() {
		return protfileDir;
	}

	public File getProtfileDirFile() throws CfgException {
		// The protocol directory is resolved with flag 12, the account directory with 4 and the
		// rcb account file with 0, while the configuration files use 1; getFile passes each one
		// through unchanged.
		return getFile(protfileDir, 12);
	}

	public void setServerPort(int port) {
		serverPort = port;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setBacklog(int size) {
		backlog = size;
	}

	public int getBacklog() {
		return backlog;
	}

	public void setIpcRwTimeout(int timeout) {
		ipcRwTimeout = timeout;
	}

	public int getIpcRwTimeout() {
		return ipcRwTimeout;
	}

	public void setIpcConnectTimeout(int timeout) {
		ipcConnectTimeout = timeout;
	}

	public int getIpcConnectTimeout() {
		return ipcConnectTimeout;
	}

	public int getLoadFetchSize() {
		return loadFetchSize;
	}

	public void setLoadFetchSize(int loadFetchSize) {
		this.loadFetchSize = loadFetchSize;
	}

	public int getMasterExecTimeout() {
		return masterExecTimeout;
	}

	public void setMasterExecTimeout(int masterExecTimeout) {
		this.masterExecTimeout = masterExecTimeout;
	}

	public void setIpcNoDelay(boolean noDelay) {
		ipcNoDelay = noDelay;
	}

	public boolean getIpcNoDelay() {
		return ipcNoDelay;
	}

	public String getDebFile() {
		return debFile;
	}

	public void setDebFile(String file) {
		debFile = file;
	}

	public String getDebFilePattern() {
		return debFilePattern;
	}

	public void setDebFilePattern(String pattern) {
		debFilePattern = pattern;
	}

	public int getThreadPool() {
		return threadPool;
	}

	public void setThreadPool(int size) {
		threadPool = size;
	}

	public int getRemoveThreadPool() {
		return removeThreadPool;
	}

	public void setRemoveThreadPool(int size) {
		removeThreadPool = size;
	}

	public void setAccountingOn(boolean accountingOn) {
		this.accountingOn = accountingOn;
	}

	public boolean getAccountingOn() {
		return accountingOn;
	}

	public void setAccountfileDir(String accountfileDir) {
		this.accountfileDir = accountfileDir;
	}

	public File getAccountfileDirFile() throws CfgException {
		return getFile(accountfileDir, 4);
	}

	public String getAccountfileDir() {
		return accountfileDir;
	}

	public void setAccountingInFile(boolean accountingInFile) {
		this.accountingInFile = accountingInFile;
	}

	public boolean getAccountingInFile() {
		return accountingInFile;
	}

	public void setAccountingInDb(boolean accountingInDb) {
		this.accountingInDb = accountingInDb;
	}

	public boolean getAccountingInDb() {
		return accountingInDb;
	}

	public void setRcbAccountingOn(boolean rcbAccountingOn) {
		this.rcbAccountingOn = rcbAccountingOn;
	}

	public boolean getRcbAccountingOn() {
		return rcbAccountingOn;
	}

	public void setRcbAccountfilePath(String rcbAccountfilePath) {
		this.rcbAccountfilePath = rcbAccountfilePath;
	}

	public File getRcbAccountfilePathFile() throws CfgException {
		return getFile(rcbAccountfilePath, 0);
	}

	public String getRcbAccountfilePath() {
		return rcbAccountfilePath;
	}

	public void setTrkApiPath(String trkApiPath) {
		this.trkApiPath = trkApiPath;
	}

	public File getTrkApiPathFile() throws CfgException {
		return getFile(trkApiPath, 1);
	}

	public String getTrkApiPath() {
		return trkApiPath;
	}

	public boolean readRuntimeOnRcf() {
		return readRuntimeOnRcf;
	}

	public void setReadRuntimeOnRcf(boolean read) {
		readRuntimeOnRcf = read;
	}

	public void setAutoRemoveOn(boolean autoRemoveOn) {
		this.autoRemoveOn = autoRemoveOn;
	}

	public boolean getAutoRemoveOn() {
		return autoRemoveOn;
	}

	public void setArchiveOn(boolean archiveOn) {
		this.archiveOn = archiveOn;
	}

	public boolean getArchiveOn() {
		return archiveOn;
	}

	/**
	 * Same 1000-character limit as setOnError; null is accepted and stored.
	 */
	public void setArchiveCmd(String archiveCmd) throws ParameterException {
		if (archiveCmd != null && archiveCmd.length() > 1000)
			throw new ParameterException("archive_on too long, 1000 chars allowed");

		this.archiveCmd = archiveCmd;
	}

	public String getArchiveCmd() {
		return archiveCmd;
	}

	/**
	 * Bounds are inclusive: 0 and 3600 pass, -1 and 3601 throw, and the old value stays in place
	 * on failure.
	 */
	public void setTimeHoldJobRam(int sec) throws ParameterException {
		if (sec < 0 || sec > 3600)
			throw new ParameterException("invalid time_holdjobram (" + sec + "), min: 0, max: 3600");

		timeHoldJobRam = sec;
	}

	public int getTimeHoldJobRam() {
		return timeHoldJobRam;
	}

	/**
	 * Bounds are inclusive: 1021 and 65535 pass while 1020 throws, and the field keeps its
	 * previous value when the check fails.
	 */
	public void setSizeJobHash(int size) throws ParameterException {
		if (size < 1021 || size > 65535)
			throw new ParameterException("invalid size_jobhash (" + size + "), min: 1021, max: 65535");

		sizeJobHash = size;
	}

	public int getSizeJobHash() {
		return sizeJobHash;
	}

	public void setDelDbJob(boolean del) {
		delDbJob = del;
	}

	/**
	 * Returns the job delete flag; it and delDbEvent both default to true.
	 */
	public boolean delDbJob() {
		return delDbJob;
	}

	public void setDelDbEvent(boolean del) {
		delDbEvent = del;
	}

	public boolean delDbEvent() {
		return delDbEvent;
	}

	public int getMaxLogprotLines() {
		return maxLogprotLines;
	}

	public void setMaxLogprotLines(int maxLines) {
		this.maxLogprotLines = maxLines;
	}

	public void setMultiThread(boolean multiThread) {
		this.multiThread = multiThread;
	}

	public boolean hasMultiThread() {
		return multiThread;
	}

	public static boolean isKeepEmptyVars() {
		return keepEmptyVars;
	}

	public static void setKeepEmptyVars(boolean keepEmptyVars) {
		// The class name is needed here because the parameter shadows the static field.
		Ediboss.keepEmptyVars = keepEmptyVars;
	}

	public static boolean isKeepUnknownVars() {
		return keepUnknownVars;
	}

	public static void setKeepUnknownVars(boolean keepUnknownVars) {
		Ediboss.keepUnknownVars = keepUnknownVars;
	}

}
