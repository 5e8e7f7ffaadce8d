/*
 * Implements ILogbook with an empty body in every method, so each log call is accepted and
 * discarded without reading its arguments. It can stand wherever an ILogbook is required but
 * nothing should be recorded.
 */
package de.dalrolia.aim.controller.master.cfg;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.lib.Event;
import de.dalrolia.aim.controller.lib.FunctionCall;
import de.dalrolia.aim.controller.lib.Job;
import de.dalrolia.aim.controller.lib.Slave;
import de.dalrolia.aim.controller.master.log.ILogbook;
import de.dalrolia.lib.license.LicenseEntry;

import java.util.List;

public class DummyLogbook implements ILogbook {

	public DummyLogbook() {

	}

	/**
	 * The answ callbacks for the error, info and warning levels, like sendLog, ignore the slave
	 * and the message, so null values cause no failure here.
	 */
	@Override
	public void answError(String protType, boolean from, Slave slave, int retCode, long id, String idStrOrMsg) {

	}

	@Override
	public void answInfo(String protType, boolean from, Slave slave, int retCode, long id, String idStrOrMsg) {

	}

	@Override
	public void answWarning(String protType, boolean from, Slave slave, int retCode, long id, String idStrOrMsg) {

	}

	@Override
	public void sendLog(String protType, Slave slave, int retCode, long id, String idStrOrMsg) {

	}

	/**
	 * Job step callbacks such as busyJS, executeJS, result and retryfullJS leave no trace, so
	 * nothing about dispatched steps is kept.
	 */
	@Override
	public void busyJS(String jobName, long jobId, String workflowStepName, String functionCallId, String host,
			String functionCall) {

	}

	/**
	 * Command start and end records are dropped, including the argv and result arrays, which are
	 * neither read nor kept.
	 */
	@Override
	public void command(String startInitiator, long commandId, String user, String host, String commandDesignation,
			String[] argv) {

	}

	@Override
	public void commandEnd(String startInitiator, long commandId, String user, String host, String commandDesignation,
			String[] result) {

	}

	@Override
	public void createBIC(String buildinCommand, long jobId, long eventId, long businessObjectId) {

	}

	/**
	 * Job lifecycle hooks from createJob through removeJob, stopJob and suspendJob change no
	 * state; a caller that depends on them for side effects gets none.
	 */
	@Override
	public void createJob(String jobName, long jobId, long eventId, long businessObjectId) {

	}

	@Override
	public void deSuspJob(String jobName, long jobId, String workflowStepName, int workflowStepId, int stepRetry,
			String workflowSelection) {

	}

	@Override
	public void endAppl(String applicationType, long applicationId, String reason) {

	}

	@Override
	public void endJob(String jobName, long jobId, long eventId, long businessObjectId, int lastReturnCode) {

	}

	@Override
	public void endRecfg(String initiatorFunction, long applicationId, String userSignalId, String functionInitiator,
			String slave, String returnCode) {

	}

	/**
	 * The plain message methods error, errorDBI, info and warning discard their text, so messages
	 * passed here are lost, not written.
	 */
	@Override
	public void error(String message) {

	}

	@Override
	public void errorDBI(String message) {

	}

	@Override
	public void eventEnd(Event event, String host, String cfID) {

	}

	@Override
	public void eventError(String action, long jobId, long eventId, String errorDescription, String slave,
			String senderPidVersion) {

	}

	@Override
	public void eventStart(Event event, String host, String cfID) {

	}

	@Override
	public void executeJS(FunctionCall fc, Slave slave) {

	}

	@Override
	public void info(String message) {

	}

	/**
	 * License entries are not read, so an empty or null list has no effect.
	 */
	@Override
	public void license(List<LicenseEntry> licenseEntryList) {

	}

	@Override
	public void object(String host, long jobId, long objectId, String referenceId, List<String> componentNameList) {

	}

	/**
	 * onError, onMaxExeTime and onRetryFull all ignore the return code and duration they receive.
	 */
	@Override
	public void onError(String jobName, long jobId, String jsName, String fcInstance, int rc, long duration,
			String functionCall) {

	}

	@Override
	public void onMaxExeTime(String jobName, long jobId, String jsName, String fcInstance, int rc, long duration,
			String functionCall) {

	}

	@Override
	public void onRetryFull(String jobName, long jobId, String jsName, String fcInstance, int rc, long duration,
			String functionCall) {

	}

	@Override
	public void removeJob(String jobName, long jobId, long eventId, long businessObjectId, int lastReturnCode) {

	}

	@Override
	public void result(String jobName, long jobId, String workflowStepName, String functionCallId, String host,
			String returnCode, String protocolFile) {

	}

	@Override
	public void retryfullJS(String jobName, long jobId, String workflowStepName, String functionCallId, String host,
			String functionCall) {

	}

	/**
	 * start and stop take revision and signal strings that go nowhere, so startup and shutdown
	 * leave no record.
	 */
	@Override
	public void start(String revision) {

	}

	@Override
	public void startAppl(String applicationType, long applicationId, String user, String host, String profile) {

	}

	@Override
	public void startRecfg(String initiatorFunction, long applicationId, String userSignalId, String functionInitiator,
			String slave) {

	}

	@Override
	public void stop(String revision, String signal) {

	}

	@Override
	public void stopJob(Job job) {

	}

	@Override
	public void suspendJob(String jobName, long jobId, String workflowStepName, String workflowStepId, long suspendTime,
			Attributes activationAttributes) {

	}

	/**
	 * systemCall, like every other hook here, returns at once.
	 */
	@Override
	public void systemCall(String buildinWorkflowName, long jobId, String workflowStepName, int rc, long duration,
			String functionCall) {

	}

	@Override
	public void warning(String message) {

	}

}
