/*
 * Abstract master-side job step that adds a function-call group to the library JobStep. Subclasses
 * supply the slaves, the next execution time, function-call creation, the group name and call
 * limit, the runnability check, parameter expansion and the last return-code reaction.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Job;
import de.dalrolia.aim.controller.lib.JobStep;
import de.dalrolia.aim.controller.lib.JobStepCfg;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.cfg.CfgFctnRcReaction;
import de.dalrolia.aim.controller.master.queue.FcSingleGroup;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public abstract class IJobStep extends JobStep {
	
	private FcSingleGroup	fcGroup  = null;

	public IJobStep(Job parent, JobStepCfg jsCfg, int seqNo) {
		super(parent, jsCfg, seqNo);
	}
	
	protected IJobStep (IJobStep jobStep, Job parent) {
		super(jobStep, parent);
		// The copy refers to the same group object as the source step.
		this.fcGroup = jobStep.fcGroup;
	}

	public void setFcGroup(final FcSingleGroup fcGr) {
		// The assignment is made under this step's monitor.
		synchronized (this) {
			this.fcGroup = fcGr;	
		}
	}

	/**
	 * Get the group for this JobStep.
	 */
	public FcSingleGroup getFcGroup() {
		return fcGroup;
	}

	public abstract List<SlaveHandler> getSlaves() throws CfgException ;
	
	public abstract long getNextExecTime();

	// Creates the function call for this job step
	public abstract CtrlFunctionCall createFc(Connection conn, boolean nextExec) throws SQLException, CfgException ;

	public abstract String getGroupName() throws SQLException, CfgException;
	
	public abstract int getMaxGroupCalls();

	public abstract int isRunnable(boolean detailedDifferentiation) throws NextJobStepException, CfgException;
	
	public abstract String evalPar(String originalString, boolean terminationVar, boolean eventPar) throws CfgException, SQLException;
	
	public abstract CfgFctnRcReaction getLastRc() throws CfgException;
        
}
