/*
 * Writes a text logbook of pipe-separated, mostly fixed-width records for the controller to one
 * static file per port. configure must run first: it creates the single instance, opens the file
 * in append mode and reads the JDBC metadata; getLogbook throws until then. Most record methods
 * read the timestamp before locking, write and flush one line while holding the instance lock, and
 * then pass the elapsed milliseconds to WorkerThread.addLogTime. archive renames the current file
 * to a dated, numbered archive and reopens an empty file under the same name. close drops the
 * instance and the formatter.
 */
package de.dalrolia.aim.controller.master.log;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.lib.Event;
import de.dalrolia.aim.controller.lib.FunctionCall;
import de.dalrolia.aim.controller.lib.Job;
import de.dalrolia.aim.controller.lib.Slave;
import de.dalrolia.aim.controller.master.CtrlJobStep;
import de.dalrolia.aim.controller.master.WorkerThread;
import de.dalrolia.lib.license.LicenseEntry;
import de.dalrolia.lib.util.ActisFile;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Logbook implements ILogbook, IReferenceTime {
	/**
	 * Selects archive files for one day. Used by archive to find the highest counter already
	 * present.
	 */
	private static class ArchiveFilenameFilter implements FilenameFilter {
		private final String archiveBaseName;

		public ArchiveFilenameFilter(String archiveBaseName) {
			this.archiveBaseName = archiveBaseName;
		}

		@Override
		public boolean accept(File dir, String name) {
			// The base name is followed by exactly three digits, and matches() needs the whole
			// name to fit. For base name B, "B007" is accepted, but "B07" and "B0071" are not. The
			// pattern is compiled again for each file name listed.
			Pattern pattern = Pattern.compile(archiveBaseName + "\\d{3}");
			Matcher matcher = pattern.matcher(name);
			return matcher.matches();
		}
	}

	/**
	 * archive follows this prefix with a yyMMdd date, a dot and a three-digit counter.
	 */
	private static final String ARCHIVE_PREFIX = "lg";

	private static final Log LOG = LogFactory.getLog(Logbook.class.getName());
	/**
	 * SimpleDateFormat is not thread-safe, so each of these two formats is used only inside a
	 * block synchronized on that format object. The long form is 23 characters and the short form
	 * is 19.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
	private static final DateFormat DATE_FORMAT_SHORT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	private static final boolean DEFAULT_MICROSEC = true;

	/**
	 * Passed as the last argument of every record. setLineSeparator can replace it with a fixed
	 * line ending instead of the platform default.
	 */
	private static String lineSeparator = System.getProperty("line.separator");
	/**
	 * Each label is padded with '*' to exactly 12 characters, which matches the %-12.12s first
	 * column, so the record types line up in the file.
	 */
	private static final String RECORD_TYPE_START = "Start*******";
	private static final String RECORD_TYPE_STOP = "Stop********";
	private static final String RECORD_TYPE_START_RECFG = "Start Recfg*";
	private static final String RECORD_TYPE_END_RECFG = "End Recfg***";
	private static final String RECORD_TYPE_START_APPL = "Start Appl**";
	private static final String RECORD_TYPE_END_APPL = "End Appl****";
	private static final String RECORD_TYPE_EVENT_START = "Event Start*";
	private static final String RECORD_TYPE_EVENT_END = "Event End***";
	private static final String RECORD_TYPE_EVENT_ERROR = "Event Error*";
	private static final String RECORD_TYPE_CREATE_JOB = "Create Job**";
	private static final String RECORD_TYPE_END_JOB = "End Job*****";
	private static final String RECORD_TYPE_REMOVE_JOB = "Remove Job**";
	private static final String RECORD_TYPE_EXECUTE_JS = "Execute JS**";
	private static final String RECORD_TYPE_BUSY_JS = "Busy JS*****";
	private static final String RECORD_TYPE_SUSPEND_JOB = "Suspend Job*";
	private static final String RECORD_TYPE_DESUSP_JOB = "DeSusp Job**";
	private static final String RECORD_TYPE_RETRYFULL_JS = "Retryfull JS";
	private static final String RECORD_TYPE_STOP_JOB = "Stop Job****";
	private static final String RECORD_TYPE_RESULT = "Result******";
	private static final String RECORD_TYPE_CREATE_BIC = "Create BIC**";
	private static final String RECORD_TYPE_COMMAND = "Command*****";
	private static final String RECORD_TYPE_COMMAND_END = "Command End*";
	private static final String RECORD_TYPE_OBJECT = "Object******";
	private static final String RECORD_TYPE_ERROR = "Error*******";
	private static final String RECORD_TYPE_ERROR_DBI = "Error DBI***";
	private static final String RECORD_TYPE_WARNING = "Warning*****";
	private static final String RECORD_TYPE_INFO = "Info********";
	private static final String RECORD_TYPE_LICENSE = "License*****";
	private static final String RECORD_TYPE_SYSTEM_CALL = "System Call*";
	private static final String RECORD_TYPE_ONRETRYFULL = "OnRetryFull*";
	private static final String RECORD_TYPE_ONERROR = "OnError*****";
	private static final String RECORD_TYPE_ONMAXEXETIME = "OnMaxExeTime";

	/**
	 * Supplies timestamps for records and for archive names. The constructor points it at the new
	 * instance, which gives the wall clock, and setReferenceTime can point it at another source.
	 */
	private static IReferenceTime referenceTime;
	/**
	 * Instance returned by getLogbook. configure creates it once, close clears it, and setLogbook
	 * can install a different ILogbook.
	 */
	private static ILogbook logbook;

	/** formatter for logbook */
	private static Formatter logbFormatter = null;
	/**
	 * The file currently written. open compares against it so the same file is not reopened, and
	 * archive renames it.
	 */
	private static File logbFile = null;
	/**
	 * Selects the timestamp width: true gives the 23-character form with milliseconds, false gives
	 * the 19-character form.
	 */
	private static boolean isMicrosec = DEFAULT_MICROSEC;

	/**
	 * Written into start, stop and message records after "MyPID=", cut to 10 characters.
	 */
	private String processId;
	private String systemUser;

	/**
	 * Built by setJdbcConnection on each configure and written into start and stop records.
	 */
	private static String jdbcInfo;
	/**
	 * Directory part of the configured logfile path. archive searches it for earlier archives and
	 * places the new archive there.
	 */
	private static String logfileDir;

	/**
	 * Only configure creates instances. Creating one after close also resets any reference time
	 * set earlier with setReferenceTime.
	 */
	private Logbook() {
		// Default: use local system time and date
		referenceTime = this;
		systemUser = System.getProperty("user.name");
		String jvmId = ManagementFactory.getRuntimeMXBean().getName();
		// The runtime name on common JVMs has the form pid@host, so the part before '@' is kept as
		// the process id.
		processId = jvmId.split("@")[0];
	}

	/**
	 * Builds "productVersion;driverVersion;driverName;url". If the metadata cannot be read, the
	 * error is logged and a placeholder is stored, so start and stop records still have a value.
	 */
	private static void setJdbcConnection(Connection jdbcCon) {
		try {
			DatabaseMetaData databaseMetaData = jdbcCon.getMetaData();
			String productVersion = databaseMetaData.getDatabaseProductVersion();
			String driverVersion = databaseMetaData.getDriverVersion();
			String jdbcDriver = databaseMetaData.getDriverName();
			String jdbcUrl = databaseMetaData.getURL();

			jdbcInfo = productVersion + ";" + driverVersion + ";" + jdbcDriver + ";" + jdbcUrl;
		} catch (SQLException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Can not get jdbc meta data.", e);
			}
			jdbcInfo = "<no jdbc meta data>";
		}
	}

	/**
	 * Open the logbook file.
	 * 
	 * @throws IOException
	 *             if the file can not be opened
	 */
	private static void open(File newLogbFile) throws IOException {
		// File.equals compares path names. Configuring the same path again keeps the open
		// formatter and its position; only a changed path closes the old formatter.
		if (newLogbFile.equals(logbFile)) {
			// no logfile changed
			if (LOG.isTraceEnabled()) {
				LOG.trace("Logbook already configured this port.");
			}
		} else {
			if (logbFormatter != null) {
				logbFormatter.close();
				if (LOG.isTraceEnabled()) {
					LOG.trace("logfile changed form " + logbFile.getAbsolutePath() + " to "
							+ newLogbFile.getAbsolutePath());
				}
			} else {
				if (LOG.isTraceEnabled()) {
					LOG.trace("new logb file: " + newLogbFile);
				}
			}

			logbFile = newLogbFile;
			// Append mode (true) keeps whatever the file already holds, so a restart on the same
			// port continues the existing logbook.
			logbFormatter = new Formatter(new FileWriter(newLogbFile, true));
		}
	}

	public void setSystemUser(String systemUser) {
		this.systemUser = systemUser;
	}

	/**
	 * Get logbook.
	 */
	public static ILogbook getLogbook() throws LogbookError {
		if (logbook == null) {
			throw new LogbookError("Logbook not configured.");
		} else {
			return logbook;
		}
	}

	/**
	 * Configure and open logbook file.
	 * 
	 * @throws LogbookError
	 *             if the logbook file can not be opened
	 */
	public static void configure(Connection jdbcCon, int port) throws LogbookError {
		// Uses the default path built by ActisFile from "spool/runtime/logb."; the port is
		// appended by the other configure.
		String logfile = new ActisFile("spool/runtime/logb.").toString();
		configure(logfile, jdbcCon, port);
	}

	/**
	 * if logfile changes, we have to close the old logfile
	 */
	public static void configure(String logfile, Connection jdbcCon, int port) throws LogbookError {
		// The last separator of either kind ends the directory, so both '/' and '\' paths work.
		// "spool/runtime/logb." gives "spool/runtime", and a bare "logb." gives ".".
		int idx = Math.max(logfile.lastIndexOf('/'), logfile.lastIndexOf('\\'));
		if (idx == -1) {
			logfileDir = ".";
		} else {
			logfileDir = logfile.substring(0, idx);
		}

		// The port is appended directly: "logb." with port 5000 names the file "logb.5000".
		File newLogbFile = new File(logfile + port);
		// The instance is created only once; later calls keep it and only switch files.
		if (logbook == null) {
			logbook = new Logbook();
		}

		try {
			open(newLogbFile);
		} catch (IOException e) {
			throw new LogbookError("Logbook open error: " + newLogbFile, e);
		}
		// Runs only after open succeeded. If open fails, jdbcInfo keeps its previous value.
		setJdbcConnection(jdbcCon);
	}

	/**
	 * Close the logbook file.
	 */
	public static void close() {
		// Record methods must not be called again until configure reopens a file, because each of
		// them writes through logbFormatter.
		logbook = null;
		if (logbFormatter != null) {
			logbFormatter.close();
		}
		logbFormatter = null;
		logbFile = null;
	}

	/**
	 * isMicrosec selects the 23- or 19-character form. That is why the time column is %-19.23s:
	 * padded to at least 19 characters and cut at 23, so both forms fit.
	 */
	private String getDateTimeString() {
		Date date = referenceTime.getDateTime();
		if (isMicrosec) {
			synchronized (DATE_FORMAT) {
				return DATE_FORMAT.format(date);
			}
		}
		synchronized (DATE_FORMAT_SHORT) {
			return DATE_FORMAT_SHORT.format(date);
		}
	}

	@Override
	public Date getDateTime() {
		return new Date();
	}

	@Override
	public void start(String revision) {
		long start = System.currentTimeMillis();
		String format = "%-12.12s|%-19.23s|MyPID=%-10.10s|%-16.16s|Revision: %-6.6s|%-16s|%s";
		String recordId = RECORD_TYPE_START;
		String dateTimeString = getDateTimeString();
		// All threads share the formatter. Locking this instance keeps each record and its flush
		// together so lines do not interleave. archive locks logbook, which is the same monitor
		// while logbook refers to this instance.
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, getProcessId(), getUser(), revision, jdbcInfo,
					lineSeparator);
			// Flushing after every record puts the line in the file at once rather than leaving it
			// in the writer's buffer.
			logbFormatter.flush();
		}
		// The elapsed time includes any wait for the lock.
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void stop(String revision, String signal) {
		long start = System.currentTimeMillis();
		// Same as the start record, with the signal added and cut to 5 characters.
		String format = "%-12.12s|%-19.23s|MyPID=%-10.10s|%-16.16s|Revision: %-6.6s|%-16s|Signal=%-5.5s|%s";
		String recordId = RECORD_TYPE_STOP;
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, getProcessId(), getUser(), revision, jdbcInfo,
					signal, lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void startRecfg(String initiatorFunction, long applicationId, String userSignalId,
			String functionInitiator, String slave) {
		long start = System.currentTimeMillis();
		// %10.10s on a long uses its decimal string: right-aligned in 10 columns and cut to the
		// first 10 characters if longer. The slave column is padded to 17 and cut at 128.
		String format = "%-12.12s|%-19.23s|%-16.16s|%10.10s|%-16.16s|%-16.16s|%-17.128s|%s";
		String recordId = RECORD_TYPE_START_RECFG;
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, initiatorFunction, applicationId, userSignalId,
					functionInitiator, slave, lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void endRecfg(String initiatorFunction, long applicationId, String userSignalId,
			String functionInitiator, String slave, String returnCode) {
		long start = System.currentTimeMillis();
		// Like startRecfg, with the return code right-aligned in 6 columns.
		String format = "%-12.12s|%-19.23s|%-16.16s|%10.10s|%-16.16s|%-16.16s|%-17.128s|%6.6s|%s";
		String recordId = RECORD_TYPE_END_RECFG;
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, initiatorFunction, applicationId, userSignalId,
					functionInitiator, slave, returnCode, lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void startAppl(String applicationType, long applicationId, String user, String host, String profile) {
		long start = System.currentTimeMillis();
		// The host column holds 16 to 128 characters; the profile is written in full after
		// "Profile=".
		String format = "%-12.12s|%-19.23s|%-16.16s|%10.10s|%-16.16s|%-16.128s|Profile=%s|%s";
		String recordId = RECORD_TYPE_START_APPL;
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, applicationType, applicationId, user, host, profile,
					lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void endAppl(String applicationType, long applicationId, String reason) {
		long start = System.currentTimeMillis();
		// The reason is written in full as the last column.
		String format = "%-12.12s|%-19.23s|%-16.16s|%10.10s|%-16.16s|%s";
		String recordId = RECORD_TYPE_END_APPL;
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, applicationType, applicationId, reason, lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	/**
	 * Shared by eventStart and eventEnd. A null event still writes a record, with zero ids, type
	 * letter '?' and empty texts. The type column is the letter, an optional "sync" padded to 4,
	 * the type in hex with at least two digits, and an optional " E".
	 */
	private void eventStartEnd(boolean isStart, Event event, String host, String cfID) {
		long start = System.currentTimeMillis();
		String format = "%-12.12s|%-19.23s|%-16.128s|%10.10s|%10.10s|%c%4.4s 0x%02x%s|%-32.32s|%-16.16s|%s|%s%s%s";
		String dateTimeString = getDateTimeString();
		long jobId = 0;
		long eventId = 0;
		int eventType = 0;
		char eventTypeName = '?';
		String eventAttibutes = "";
		String eventParameters = "";
		String initiator = "";
		String syncMsg = "";
		String emergMsg = "";
		String jsl = "";
		if (event != null) {
			eventId = event.getId();
			if (!isStart) {
				// the job id is only logged on event end
				Job job = event.getJob();
				if (job != null) {
					jobId = job.getId();
				}
			}

			eventType = event.getType();
			initiator = event.getInitiator();
			// The first matching bit wins, in the order 0x0002, 0x0004, 0x0001. A type of 0x0003
			// has both 0x0002 and 0x0001 set and is logged as 'T'.
			if ((eventType & 0x0002) != 0) {
				eventTypeName = 'T'; // Timer event
			} else if ((eventType & 0x0004) != 0) {
				eventTypeName = 'U'; // User event
			} else if ((eventType & 0x0001) != 0) {
				eventTypeName = 'S'; // Slave event
			}
			// The flags add to the type column. Type 0x00C1 prints "Ssync 0xc1 E", while type
			// 0x0001 prints 'S', four spaces, then "0x01".
			if ((eventType & 0x0080) != 0) {
				syncMsg = "sync";
			}
			if ((eventType & 0x0040) != 0) {
				emergMsg = " E";
			}

			// A start record carries attributes and parameters followed by a closing "|". An end
			// record carries "JSL: line#=n", an empty parameter column and no trailing "|".
			if (isStart) {
				eventAttibutes = event.getAttr(-1);
				eventParameters = event.getParamString();
			} else {
				jsl = "JSL: line#=" + event.getJslLine();
			}
		}

		synchronized (this) {
			logbFormatter.format(format, isStart ? RECORD_TYPE_EVENT_START : RECORD_TYPE_EVENT_END, dateTimeString,
					host, jobId, eventId, eventTypeName, syncMsg, eventType, emergMsg, initiator, cfID,
					isStart ? eventAttibutes : jsl, isStart ? eventParameters : "", isStart ? "|" : "", lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void eventStart(Event event, String host, String cfID) {
		eventStartEnd(true, event, host, cfID);
	}

	@Override
	public void eventEnd(Event event, String host, String cfID) {
		eventStartEnd(false, event, host, cfID);
	}

	@Override
	public void eventError(String action, long jobId, long eventId, String errorDescription, String slave,
			String senderPidVersion) {
		long start = System.currentTimeMillis();
		// Fixed columns for action and ids, followed by free-text description, slave and sender
		// columns.
		String format = "%-12.12s|%-19.23s|%-16.16s|%10.10s|%10.10s|%s|%s|%s|%s";
		String recordId = RECORD_TYPE_EVENT_ERROR;
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, action, jobId, eventId,
					errorDescription, slave, senderPidVersion, lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void createJob(String jobName, long jobId, long eventId, long businessObjectId) {
		long start = System.currentTimeMillis();
		// The job name is cut to 32 characters; the three ids are each right-aligned in 10
		// columns.
		String format = "%-12.12s|%-19.23s|%-32.32s|%10.10s|%10.10s|%10.10s|%s";
		String recordId = RECORD_TYPE_CREATE_JOB;
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, jobName, jobId, eventId, businessObjectId,
					lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void endJob(String jobName, long jobId, long eventId, long businessObjectId, int lastReturnCode) {
		long start = System.currentTimeMillis();
		// Same layout as createJob, plus the last return code right-aligned in 6 columns.
		String format = "%-12.12s|%-19.23s|%-32.32s|%10.10s|%10.10s|%10.10s|%6.6s|%s";
		String recordId = RECORD_TYPE_END_JOB;
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, jobName, jobId, eventId, businessObjectId,
					lastReturnCode, lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void removeJob(String jobName, long jobId, long eventId, long businessObjectId, int lastReturnCode) {
		long start = System.currentTimeMillis();
		// Identical layout to endJob; only the record label differs.
		String format = "%-12.12s|%-19.23s|%-32.32s|%10.10s|%10.10s|%10.10s|%6.6s|%s";
		String recordId = RECORD_TYPE_REMOVE_JOB;
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, jobName, jobId, eventId, businessObjectId,
					lastReturnCode, lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void executeJS(FunctionCall fc, Slave slave) {
		long start = System.currentTimeMillis();
		String format = "%-12.12s|%-19.23s|%-32.32s|%10.10s|%-32.32s|%-24.24s|%-16.128s|%s|%s|%-16.128s|%s";
		String recordId = RECORD_TYPE_EXECUTE_JS;
		String dateTimeString = getDateTimeString();
		// The step returned by the function call is used as a CtrlJobStep, which supplies the
		// run-time limit and the grouping data.
		CtrlJobStep js = (CtrlJobStep) fc.getJobStep();
		int maxExecTime = js.getMaxExecTime();
		// A positive limit of 300 gives "Max. run time: 300 sec"; zero or a negative value gives
		// "no limit".
		String maxRunTimeS = "Max. run time: " + (maxExecTime > 0 ? "" + maxExecTime + " sec" : "no limit");
		String group;
		if (js.isGrouped()) {
			String groupName;
			// If the group name cannot be read, the error is logged and "***invalid***" is used,
			// so the record is still written.
			try {
				groupName = js.getGroupName();
			} catch (Exception e) {
				LOG.error("getGroupName", e);
				groupName = "***invalid***";
			}
			// Slave "s1", group "g" and max 3 give "Group: Slave/Name/Max=s1/g/3". An ungrouped
			// step gives "No Group: Slave/Name/Max=s1//".
			group = "Group: Slave/Name/Max=" + slave.getName() + '/' + groupName + "/" + js.getMaxGroupCalls();
		} else {
			group = "No Group: Slave/Name/Max=" + slave.getName() + "//";
		}
		synchronized (this) {
			logbFormatter.format(
					format,
					recordId,
					dateTimeString,
					fc.getJobName(),
					fc.getJobId(),
					fc.getStepName(),
					fc.getInstanceName4Log(),
					slave.getHostname(),
					fc.getReal(),
					maxRunTimeS,
					group,
					lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void busyJS(String jobName, long jobId, String workflowStepName, String functionCallId, String host,
			String functionCall) {
		long start = System.currentTimeMillis();
		// Same column layout as the start of executeJS, with the host column followed by the
		// function call text.
		String format = "%-12.12s|%-19.23s|%-32.32s|%10.10s|%-32.32s|%-24.24s|%-16.128s|%s|%s";
		String recordId = RECORD_TYPE_BUSY_JS;
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, jobName, jobId, workflowStepName, functionCallId,
					host, functionCall, lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	/**
	 * 0 and Long.MAX_VALUE mean "no time" and give an empty string. Any other value is read as
	 * epoch milliseconds and formatted to the second under the format's lock.
	 */
	public static String getStrDate(long date) {
		if ((date == 0) || (date == Long.MAX_VALUE)) {
			return "";
		}
		synchronized (DATE_FORMAT_SHORT) {
			return DATE_FORMAT_SHORT.format(date);
		}
	}

	@Override
	public void suspendJob(String jobName, long jobId, String workflowStepName, String workflowStepId, long suspendTime,
			Attributes<String> activateAttr) {
		long start = System.currentTimeMillis();
		String format = "%-12.12s|%-19.23s|%-32.32s|%10.10s|%-32.32s|%-24.24s|TIME_UNTIL=%s|ACTIVATE_ATTR=%s|%s";
		String recordId = RECORD_TYPE_SUSPEND_JOB;
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, jobName, jobId, workflowStepName, workflowStepId,
					getStrDate(suspendTime), activateAttr != null ? activateAttr.get(-1, ' ') : "", lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void deSuspJob(String jobName, long jobId, String workflowStepName, int workflowStepId, int stepRetry,
			String workflowSelection) {
		long start = System.currentTimeMillis();

		// Unlike the other records, the step name here is right-aligned (%32.32s). The next column
		// joins jobId, step id and retry: 42, 3 and 1 give "42.3.1".
		String format = "%-12.12s|%-19.23s|%-32.32s|%10.10s|%32.32s|%-24.24s|%s|%s";
		String recordId = RECORD_TYPE_DESUSP_JOB;
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, jobName, jobId, workflowStepName, jobId + "."
					+ workflowStepId + '.' + stepRetry, workflowSelection, lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void retryfullJS(String jobName, long jobId, String workflowStepName, String functionCallId, String host,
			String functionCall) {
		long start = System.currentTimeMillis();
		// Same layout as busyJS; only the label differs.
		String format = "%-12.12s|%-19.23s|%-32.32s|%10.10s|%-32.32s|%-24.24s|%-16.128s|%s|%s";
		String recordId = RECORD_TYPE_RETRYFULL_JS;
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, jobName, jobId, workflowStepName, functionCallId,
					host, functionCall, lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void stopJob(Job job) {
		long start = System.currentTimeMillis();
		String format = "%-12.12s|%-19.23s|%-32.32s|%10.10s|%-32.32s|%-24.24s|%s";
		String recordId = RECORD_TYPE_STOP_JOB;
		String dateTimeString = getDateTimeString();
		// Step id is "jobId.activeStep.retry". With no current step the retry becomes "?" and the
		// step name "<invalid>".
		String stepId = "" + job.getId() + '.' + job.getActiveStep() + ".";
		if (job.getCurrentStep() != null) {
			stepId += job.getCurrentStep().getRetry();
		} else {
			stepId += "?";
		}
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, job.getName(), job.getId(),
					job.getCurrentStep() == null ? "<invalid>" : job.getCurrentStep().getName(), stepId, lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void result(String jobName, long jobId, String workflowStepName, String functionCallId, String host,
			String returnCode, String protocolFile) {
		long start = System.currentTimeMillis();
		// The return code and protocol file are free-width columns at the end.
		String format = "%-12.12s|%-19.23s|%-32.32s|%10.10s|%-32.32s|%-24.24s|%-16.128s|%s|%s|%s";
		String recordId = RECORD_TYPE_RESULT;
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, jobName, jobId, workflowStepName, functionCallId,
					host, returnCode,
					protocolFile != null && protocolFile.length() > 0 ? protocolFile.replace("\\", "/")
							: "No logfile", lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void createBIC(String buildinCommand, long jobId, long eventId, long businessObjectId) {
		long start = System.currentTimeMillis();
		// The command name column holds 16 to 32 characters.
		String format = "%-12.12s|%-19.23s|%-16.32s|%10.10s|%10.10s|%10.10s|%s";
		String recordId = RECORD_TYPE_CREATE_BIC;
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, buildinCommand, jobId, eventId, businessObjectId,
					lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	/**
	 * Shared by command and commandEnd. "% 10d" right-aligns the id in 10 columns and puts a space
	 * before non-negative values.
	 */
	private void commandStartEnd(String label, String initiator, long commandId, String user, String host,
			String commandDesignation, String[] argv) {
		long start = System.currentTimeMillis();
		String format = "%-12.12s|%-19.23s|%-16.16s|% 10d|%-16.16s|%-16.128s|%-16.16s|%s%s";
		String dateTimeString = getDateTimeString();
		StringBuffer buf = new StringBuffer();
		// Each value is followed by "|": {"a", null, "b"} gives "a||b|". A null array leaves the
		// column empty.
		if (argv != null) {
			for (String val : argv) {
				if (val != null) {
					buf.append(val);
				} else {
					buf.append("");
				}
				buf.append("|");
			}
		}
		synchronized (this) {
			logbFormatter.format(format, label, dateTimeString, initiator, new Long(commandId), user, host,
					commandDesignation, buf.toString(), lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void command(String startInitiator, long commandId, String user, String host, String commandDesignation,
			String[] argv) {
		commandStartEnd(RECORD_TYPE_COMMAND, startInitiator, commandId, user, host, commandDesignation, argv);
	}

	@Override
	public void commandEnd(String startInitiator, long commandId, String user, String host, String commandDesignation,
			String[] result) {
		commandStartEnd(RECORD_TYPE_COMMAND_END, startInitiator, commandId, user, host, commandDesignation, result);
	}

	@Override
	public void object(String host, long jobId, long objectId, String referenceId, List<String> componentNameList) {
		long start = System.currentTimeMillis();
		String format = "%-12.12s|%-19.23s|%-16.128s|%10.10s|%10.10s|%s%s|%s";
		String recordId = RECORD_TYPE_OBJECT;
		String dateTimeString = getDateTimeString();
		StringBuffer callParameterStringBuffer = new StringBuffer();
		// Each name is preceded by "|" and written right after referenceId: ["x","y"] gives
		// "|x|y". componentNameList must not be null.
		for (Iterator<String> componentNameIterator = componentNameList.iterator(); componentNameIterator.hasNext();) {
			String callParameter = componentNameIterator.next();
			callParameterStringBuffer.append("|");
			callParameterStringBuffer.append(callParameter);
		}
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, host, jobId, objectId, referenceId,
					callParameterStringBuffer.toString(), lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	private String getUser() {
		return systemUser;
	}

	/**
	 * Shared layout for the Error, Error DBI, Warning and Info records: label, time, process id
	 * and free message.
	 */
	private void witter(String witterClass, String message) {
		long start = System.currentTimeMillis();
		String format = "%-12.12s|%-19.23s|MyPID=%-10.10s|%s|%s";
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, witterClass, dateTimeString, getProcessId(), message, lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void error(String message) {
		witter(RECORD_TYPE_ERROR, message);
	}

	@Override
	public void errorDBI(String message) {
		witter(RECORD_TYPE_ERROR_DBI, message);
	}

	@Override
	public void warning(String message) {
		witter(RECORD_TYPE_WARNING, message);
	}

	@Override
	public void info(String message) {
		witter(RECORD_TYPE_INFO, message);
	}

	/** a table for the send return codes and their conversion to a readable form */
	private static final String[] LOP_ERROR_TABLE = { "OK", "CONNECT FAILED", "SEND FAILED", "RECEIVE FAILED",
			"SHUTDOWN FAILED", "WRONG LISTEN SOCKET MODE", "CREATE LISTEN SOCKET FAILED", "CLOSE FAILED",
			"FILE SEND FAILED", "FILE RECEIVE FAILED", "CONNECT TIMEOUT", "SEND TIMEOUT", "RECEIVE TIMEOUT",
			"VERSION INCOMPATIBLE", "CLIENT NOT AVAILABLE", "NO MEMORY", "POS CONFIRM FAILED", "NEG CONFIRM FAILED",
			"CONFIRM_RECEIVE FAILED" };

	/** a table for the answer codes and their conversion to a readable form */
	private static final String[] LOP_ANSWER_TABLE = { "OK", "NOT OK", "NO JSL ENTRY", "TIMEOUT", "NO SUCH STEP",
			"NO SUCH FILE", "NO PERMISSION", "NO SUCH PROGRAM", "NO EXECUTE PERMISSION", "CANT FORK", "CANT REDIRECT",
			"CANT RECEIVE OEP", "OEP NOT COMPLETE", "CFCFG NO INSTALL SHELL", "CFCFG RECEIVE FAILED",
			"CFCFG INSTALL FAILED", "POP IS READONLY", "EI OPEN FAILED", "CFCFG INSTALL TIMEOUT", "AUTO UPDATE ON",
			"AUTO UPDATE OFF", "SEARCH FAILED", "USER PROFILE DEFINED", "DATA ALREADY TRANSFERED", "RESULT IN REP",
			"NO SUCH CLIENT", "OBJECT EXCHANGE FAILED" };

	/**
	 * 3 gives "TIMEOUT". Any code outside the table, such as -1 or 99, maps to index 1.
	 */
	private String answerName(int code) {
		if ((code >= 0) && (code < LOP_ANSWER_TABLE.length)) {
			return LOP_ANSWER_TABLE[code];
		}
		return LOP_ANSWER_TABLE[1]; // "NOT OK";
	}

	/**
	 * The sign is dropped, so -2 and 2 both give "SEND FAILED". Out-of-range codes such as 50 map
	 * to index 1. Negating Integer.MIN_VALUE stays negative and also ends there.
	 */
	private String lopRcName(int code) {
		if (code < 0) {
			code = -code;
		}
		if ((code >= 0) && (code < LOP_ERROR_TABLE.length)) {
			return LOP_ERROR_TABLE[code];
		}
		return LOP_ERROR_TABLE[1]; // "CONNECT FAILED";
	}

	/**
	 * Shared by answInfo, answWarning and answError. An id of 0 leaves the id column empty, and
	 * from chooses between "from" and "to" in the text.
	 */
	private void answLog(String witterClass, String protType, boolean from, Slave slave, int retCode, long id,
			String idStrOrMsg) {
		long start = System.currentTimeMillis();
		String format = "%-12.12s|%-19.23s|Answer %9s|%10s|ANSWER=%d  %s|\"%s\" protocol %s \"Slave=%s\" \"Port=%d\" \"Host=%s\"|%s%s";
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, witterClass, dateTimeString, protType, id == 0 ? "" : String.valueOf(id),
					retCode, answerName(retCode), protType, from ? "from" : "to", slave.getName(), slave.getPort(),
					slave.getHostname(), idStrOrMsg, lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void answInfo(String protType, boolean from, Slave slave, int retCode, long id, String idStrOrMsg) {
		answLog(RECORD_TYPE_INFO, protType, from, slave, retCode, id, idStrOrMsg);
	}

	@Override
	public void answWarning(String protType, boolean from, Slave slave, int retCode, long id, String idStrOrMsg) {
		answLog(RECORD_TYPE_WARNING, protType, from, slave, retCode, id, idStrOrMsg);
	}

	@Override
	public void answError(String protType, boolean from, Slave slave, int retCode, long id, String idStrOrMsg) {
		answLog(RECORD_TYPE_ERROR, protType, from, slave, retCode, id, idStrOrMsg);
	}

	@Override
	public void sendLog(String protType, Slave slave, int retCode, long id, String idStrOrMsg) {
		long start = System.currentTimeMillis();
		String format = "%-12.12s|%-19.23s|Send   %9s|%10s|LOP_RC=%d  %s|\"%s\" protocol to \"Slave=%s\" \"Port=%d\" \"Host=%s\"|%s%s";
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			// The return code picks the label: 0 writes an Info record with "SENT OK". Any other
			// code writes an Error record with its lopRcName text.
			logbFormatter.format(format, retCode == 0 ? RECORD_TYPE_INFO : RECORD_TYPE_ERROR, dateTimeString, protType,
					id == 0 ? "" : String.valueOf(id), retCode, retCode == 0 ? "SENT OK" : lopRcName(retCode),
					protType, slave.getName(), slave.getPort(), slave.getHostname(), idStrOrMsg, lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void license(List<LicenseEntry> licenseEntryList) {
		// Writes one record per entry with no timestamp column and does not report time to
		// addLogTime. Each entry takes the lock separately, so other records can appear between
		// license lines.
		for (Iterator<LicenseEntry> iterator = licenseEntryList.iterator(); iterator.hasNext();) {
			LicenseEntry licenseEntry = iterator.next();
			String componentName = licenseEntry.getComponent();
			String logicalCustomerName = licenseEntry.getLogClient();
			String customerNameFull = licenseEntry.getClientName();
			String host = licenseEntry.getHostname();
			int portNumber = licenseEntry.getPortId();
			String partnerRelationCount = licenseEntry.getTxtUseNo();
			String operatingSystem = licenseEntry.getOsName();
			String operatingSystemVersion = licenseEntry.getOsVersion();
			String tsimVersion = licenseEntry.getEdiVersion();
			String licenseNumber = licenseEntry.getLicenseNo();
			String licenseType = licenseEntry.getLicenseType();
			int licenseValidUntil = licenseEntry.getExpiry();
			String format = "%-12.12s|%-10.10s|%-19.19s|%-79.79s|%-12.12s|%-8.8s|%-8.8s|%-8.8s|%-10.10s|%-8.8s|%-9.9s|%-10.10s|%s|%s";
			String recordId = RECORD_TYPE_LICENSE;
			// The expiry int is turned into text before formatting.
			String licenseValidUntilString = "" + licenseValidUntil;
			synchronized (this) {
				logbFormatter.format(format, recordId, componentName, logicalCustomerName, customerNameFull, host,
						portNumber, partnerRelationCount, operatingSystem, operatingSystemVersion, tsimVersion,
						licenseNumber, licenseType, licenseValidUntilString, lineSeparator);
				logbFormatter.flush();
			}
		}
	}

	@Override
	public void systemCall(String buildinWorkflowName, long jobId, String workflowStepName, int rc, long duration,
			String functionCall) {
		long start = System.currentTimeMillis();
		// The errno text is always 0. Duration is printed as passed, followed by "sec".
		String format = "%-12.12s|%-19.23s|%-16.32s|%10.10s|%s|System call executed: RC=%d errno=0 duration=%d sec|%s|%s";
		String recordId = RECORD_TYPE_SYSTEM_CALL;
		String dateTimeString = getDateTimeString();
		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, buildinWorkflowName, jobId, workflowStepName, rc,
					duration, functionCall, lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	/**
	 * Shared by onRetryFull, onError and onMaxExeTime, which pass jobId and duration as a
	 * two-element array: index 0 is the job id, index 1 the duration.
	 */
	private void onExceptionCmd(String recordId, String jobName, String jsName, String fcInstance, int rc,
			String functionCall, long[] jobIdAndDuration) {
		long start = System.currentTimeMillis();
		String format = "%-12.12s|%-19.23s|%-32.32s|%10.10s|%s%s%s|System call executed: RC=%d errno=0 duration=%d sec|%s|%s";
		String dateTimeString = getDateTimeString();
		String abstand;
		// Three spaces separate step name and instance only when both are non-empty: "step1" and
		// "fc2" give "step1   fc2". Otherwise the two are simply joined.
		if (jsName != null && jsName.length() > 0 && fcInstance != null && fcInstance.length() > 0) {
			abstand = "   ";
		} else {
			abstand = "";
		}

		synchronized (this) {
			logbFormatter.format(format, recordId, dateTimeString, jobName, jobIdAndDuration[0], jsName, abstand,
					fcInstance, rc, jobIdAndDuration[1], functionCall, lineSeparator);
			logbFormatter.flush();
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	@Override
	public void onRetryFull(String jobName, long jobId, String jsName, String fcInstance, int rc, long duration,
			String functionCall) {
		onExceptionCmd(RECORD_TYPE_ONRETRYFULL, jobName, jsName, fcInstance, rc, functionCall, new long[] { jobId,
				duration });
	}

	@Override
	public void onError(String jobName, long jobId, String jsName, String fcInstance, int rc, long duration,
			String functionCall) {
		onExceptionCmd(RECORD_TYPE_ONERROR, jobName, jsName, fcInstance, rc, functionCall, new long[] { jobId,
				duration });
	}

	@Override
	public void onMaxExeTime(String jobName, long jobId, String jsName, String fcInstance, int rc, long duration,
			String functionCall) {
		onExceptionCmd(RECORD_TYPE_ONMAXEXETIME, jobName, jsName, fcInstance, rc, functionCall, new long[] { jobId,
				duration });
	}

	/**
	 * Affects all later timestamps and the archive date. A new instance made by configure after
	 * close overwrites it.
	 */
	public static void setReferenceTime(IReferenceTime referenceTime) {
		Logbook.referenceTime = referenceTime;
	}

	/**
	 * Affects every record written after the call, since each one appends this separator.
	 */
	public static void setLineSeparator(String lineSeparator) {
		Logbook.lineSeparator = lineSeparator;
	}

	public static void setMicrosec(boolean isMicrosec) {
		Logbook.isMicrosec = isMicrosec;
	}

	/**
	 * Does nothing but trace if no file is configured. The archive name is "lg", the yyMMdd date
	 * of the reference time, a dot and a counter.
	 */
	public static void archive() throws IOException {
		long start = System.currentTimeMillis();
		if (logbFile == null) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Archive logbook impossible - no logfile configured.");
			}
		} else {
			File logDir = new File(logfileDir);
			SimpleDateFormat archiveSdf = new SimpleDateFormat("yyMMdd");
			String archiveBaseName = ARCHIVE_PREFIX + archiveSdf.format(referenceTime.getDateTime()) + ".";
			if (LOG.isTraceEnabled()) {
				LOG.trace("Archive base name: " + archiveBaseName);
			}
			FilenameFilter filter = new ArchiveFilenameFilter(archiveBaseName);
			File[] files = logDir.listFiles(filter);
			// Sorting by name finds the highest counter, because the counter always has three
			// digits.
			Arrays.sort(files);

			// find new number
			int nr;
			// With .001 and .002 already present, the next number is 3. If none exist, the number
			// is 1.
			if (files.length > 0) {
				// last one determines next number
				File last = files[files.length - 1];
				Pattern pattern = Pattern.compile(ARCHIVE_PREFIX + "\\d{6}\\.(\\d{3})");
				Matcher matcher = pattern.matcher(last.getName());
				if (matcher.matches()) {
					nr = Integer.parseInt(matcher.group(1)) + 1;
				} else {
					if (LOG.isTraceEnabled()) {
						LOG.trace("Unexpected state.");
					}
					// This return also skips the addLogTime report below.
					return;
				}
			} else {
				nr = 1;
			}
			// "000" pads the counter to three digits: 3 becomes "003".
			DecimalFormat df = new DecimalFormat("000");
			if (LOG.isTraceEnabled()) {
				LOG.trace("Archive name defined: " + logfileDir + "/" + archiveBaseName + df.format(nr));
			}

			File archiveFile = new File(logfileDir + "/" + archiveBaseName + df.format(nr));

			// critical part
			synchronized (logbook) {
				logbFormatter.close();
				boolean renamed = logbFile.renameTo(archiveFile);
				if (!renamed && LOG.isErrorEnabled()) {
					LOG.error("Can not rename logbook " + logbFile + " to " + archiveFile);
				}
				logbFormatter = new Formatter(new FileWriter(logbFile, !renamed));
			}
		}
		WorkerThread.addLogTime(System.currentTimeMillis() - start);
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getProcessId() {
		return processId;
	}
	
	/**
	 * Replaces only what getLogbook returns. archive and close keep working on the static file and
	 * formatter.
	 */
	public static void setLogbook(ILogbook logbook) {
		Logbook.logbook = logbook;
	}

}
