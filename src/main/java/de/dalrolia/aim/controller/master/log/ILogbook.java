/*
 * Declares the contract for recording controller activity: start and stop of the log itself,
 * reconfiguration and application runs, events, job creation, suspension, retry and removal,
 * function call execution and results, commands, answers from slaves, licenses and system calls,
 * plus plain error, warning and info text. Each record is passed as separate arguments, mostly a
 * subsystem name, a job id and a function call name, so callers depend only on this interface.
 */
package de.dalrolia.aim.controller.master.log;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.lib.Event;
import de.dalrolia.aim.controller.lib.FunctionCall;
import de.dalrolia.aim.controller.lib.Job;
import de.dalrolia.aim.controller.lib.Slave;
import de.dalrolia.lib.license.LicenseEntry;

import java.util.List;

public interface ILogbook {
	/**
	 * License categories as a nested enum; no method of this interface takes one as a parameter.
	 */
	public static enum ENUM_LICENSE_TYPE {PRODUCTION,TESTSYSTEM,STANDBY};


	void start(String path);

	void stop(String masterName, String teilSystem);

	void startRecfg(String subsystem, long jobId, String fcName, String user, String sigdesa);

	/**
	 * Takes the same arguments as startRecfg plus retval, so start and end records carry the same
	 * subsystem, job id, function call name and user.
	 */
	void endRecfg(String subsystem, long jobId, String fcName, String user, String sigdesa, String retval);

	void startAppl(String subsystem, long jobId, String node, String masterName, String teilSystem);

	void endAppl(String subsystem, long jobId, String node);

	void eventStart(Event ev, String user, String message);

	void eventEnd(Event ev, String user, String message);

	void eventError(String subsystem, long jobId, long delay, String fcName, String user, String event);

	void createJob(String user, long jobId, long prio, long stepDelay);

	void endJob(String user, long jobId, long processingTime, long waitTime, int retry);

	/**
	 * Takes waitTime before processingTime, the reverse of endJob; both are long, so the compiler
	 * will not catch callers that swap them.
	 */
	void removeJob(String user, long jobId, long waitTime, long processingTime, int retry);

	void executeJS(FunctionCall fc, Slave slave);

	void busyJS(String subsystem, long jobId, String fcName, String user, String time, String lock);

	void suspendJob(String subsystem, long jobId, String fcName, String user, long stepId, Attributes<String> atr);

	void deSuspJob(String subsystem, long jobId, String fcName, int result, int delay, String user);

	void retryfullJS(String subsystem, long jobId, String fcName, String user, String time, String messageid);

	void stopJob(Job job);

	void result(String subsystem, long jobId, String node, String fcName, String user, String time, String messageid);

	void createBIC(String subsystem, long jobId, long result, long stop);

	void command(String subsystem, long jobId, String confFile, String fcName, String user, String params[]);

	void commandEnd(String subsystem, long jobId, String fcName, String user, String sGroup, String params[]);

	void object(String subsystem, long jobId, long nowTime, String name, java.util.List<String> values);

	void error(String text);

	void errorDBI(String text);

	void warning(String text);

	void info(String text);

	void answInfo(String user, boolean timeout, Slave slave, int retval, long questTime, String text);

	void answWarning(String user, boolean timeout, Slave slave, int retval, long questTime, String text);

	/**
	 * answInfo, answWarning and answError share one signature and differ only in the method
	 * called, so the caller chooses the severity.
	 */
	void answError(String user, boolean timeout, Slave slave, int retval, long questTime, String text);

	void sendLog(String text, Slave slave, int ok, long delay, String userInfo);

	void license(List<LicenseEntry> validLicenseEntries);

	void systemCall(String subsystem, long jobId, String node, int retryCount, long waitTime, String command);

	void onRetryFull(String subsystem, long jobId, String node, String command, int retry, long sleepetime, String messageid);

	void onError(String subsystem, long jobId, String node, String command, int retry, long sleepetime, String messageid);

	/**
	 * onRetryFull, onError and onMaxExeTime share one signature, including the retry count and
	 * sleep time.
	 */
	void onMaxExeTime(String subsystem, long jobId, String node, String command, int retry, long sleepetime, String messageid);
}
