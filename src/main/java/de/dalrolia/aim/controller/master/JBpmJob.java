/*
 * A job whose state lives in a jBPM process instance rather than in this object. The constructor
 * starts an instance of the newest process definition named by the job's configuration and keeps
 * only that instance's id. The status, sequence flag and priority accessors each open a fresh
 * JbpmContext, reload the instance by that id, read or write one process variable, and close the
 * context again. The class also serves as an ActionHandler, and most other IJob members return
 * fixed values or do nothing.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attribute;
import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.aim.controller.lib.FunctionCall;
import de.dalrolia.aim.controller.lib.JobStep;
import de.dalrolia.aim.controller.master.cfg.CfgException;
import de.dalrolia.aim.controller.master.cfg.CfgJSelectEntry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

public class JBpmJob extends IJob implements ActionHandler {

	private static final String VAR_STATUS = "STATUS";
	private static final String VAR_SEQ = "SEQ";
	private static final String VAR_PRIO = "PRIO";

	private static CtrlDispAppl dispatcher = null;
	JbpmConfiguration config;
	/**
	 * Held only in memory; it is set through setCurrent and is not stored in the process instance.
	 */
	IJobStep currentStep = null;
	private long processInstanceId;

	public JBpmJob(JbpmConfiguration config, CtrlEvent event, CfgJSelectEntry jslEntry) throws CfgException {
		super(new Date().getTime(), event ,jslEntry);
		this.config = config;
		JbpmContext context = config.createJbpmContext();
		// Calls super.getName() because the overriding getName reads the name from the process
		// instance, which does not exist yet at this point.
		ProcessDefinition pd = context.getGraphSession().findLatestProcessDefinition(super.getName());

		if (pd == null) {
			// Closes the context before throwing, so a failed lookup leaves no context open.
			context.close();
			throw new CfgException("job definition " + getName() + " not found");
		}

		ProcessInstance pi = pd.createProcessInstance();
		// A new job starts with status 1, which getStatus then reads back from this variable.
		pi.getContextInstance().createVariable(VAR_STATUS, 1);
		context.save(pi);
		// The id is read only after save, because getId and every accessor reload the instance by
		// it.
		processInstanceId = pi.getId();
		context.close();
	}

	/** the job is known by the id of its process instance */
	@Override
	public long getId() {
		return processInstanceId;
	}

	@Override
	public boolean isGrouped() {
		return false;
	}

	@Override
	public boolean matchActivateAttr(Attribute attr) {
		return false;
	}

	@Override
	public List<SlaveHandler> getSlaves() {
		return new ArrayList<SlaveHandler>();
	}

	@Override
	public long getNextExecTime() {
		// Always returns the current time, so the job is always due when asked.
		return new Date().getTime();
	}

	public void setVar(String name, String value) { }

	@Override
	public void activate(Object dest) { }

	@Override
	public void suspend(long time, Attributes activateAttr, Object dest) { }

	@Override
	public FunctionCall getLastFc() {
		return null;
	}

	@Override
	public long getActivateDate() {
		return 0;
	}

	@Override
	public String evalPar(String cmd, boolean quoteEmpty, boolean evalComps)
	{
		return cmd;
	}

	public String evalEdiObj(String line, boolean replaceNull) {
		return line;
	}

	@Override
	public void execOnRetryFull() { }

	@Override
	public void execOnError() { }

	/**
	 * As a jBPM action, the only effect is clearing the job's event.
	 */
	public void execute(ExecutionContext ec) {

		setEvent(null);
	}

	public void setCurrent(JBpmJobStep step) {
		currentStep = step;
	}

	/**
	 * Moves the process instance one step along its graph and saves the new position.
	 */
	public void signal() {
		JbpmContext context = config.createJbpmContext();
		ProcessInstance pi = context.getProcessInstance(getId());
		pi.signal();
		context.save(pi);
		context.close();
	}

	@Override
	public String getName() {
		JbpmContext context = config.createJbpmContext();
		String name = context
		  .getProcessInstance(getId())
		  .getProcessDefinition()
		  .getName();
		context.close();
		return name;
	}

	@Override
	public int getStatus() {
		JbpmContext context = config.createJbpmContext();
		ProcessInstance pi = context.getProcessInstance(getId());
		// If STATUS was never set, the result is -1. For example, a job whose variable was set to
		// 3 by setStatus returns 3.
		Integer s = (Integer)pi.getContextInstance().getVariable(VAR_STATUS);
		context.close();
		if(s != null) return s;
		return -1;
	}

	@Override
	public void setStatus(int status) {
		JbpmContext context = config.createJbpmContext();
		ProcessInstance pi = context.getProcessInstance(getId());
		pi.getContextInstance().createVariable(VAR_STATUS, status);
		context.save(pi);
		context.close();
	}

	@Override
	public List<JobStep> getSeqSteps() {
		return new ArrayList<JobStep>();
	}

	@Override
	public String getSeqName() {
		return null;
	}

	@Override
	public boolean isSeq() {
		JbpmContext context = config.createJbpmContext();
		ProcessInstance pi = context.getProcessInstance(getId());
		// If SEQ was never set, the result is false.
		Boolean s = (Boolean)pi.getContextInstance().getVariable(VAR_SEQ);
		context.close();
		if(s != null) return s;
		return false;
	}

	@Override
	public void setSeq(boolean seq) {
		JbpmContext context = config.createJbpmContext();
		ProcessInstance pi = context.getProcessInstance(getId());
		pi.getContextInstance().createVariable(VAR_SEQ, seq);
		context.save(pi);
		context.close();
	}

	@Override
	public IJobStep getCurrentStep() {
		return currentStep;
	}

	@Override
	public long getRemoveDate() {
		return new Date().getTime();
	}

	@Override
	public void setPrio(int prio) {
		JbpmContext context = config.createJbpmContext();
		ProcessInstance pi = context.getProcessInstance(getId());
		pi.getContextInstance().createVariable(VAR_PRIO, prio);
		context.save(pi);
		context.close();
	}

	@Override
	public int getPrio() {
		JbpmContext context = config.createJbpmContext();
		ProcessInstance pi = context.getProcessInstance(getId());
		// If PRIO was never set, the result is 0.
		Integer prio = (Integer)pi.getContextInstance().getVariable(VAR_PRIO);
		context.close();
		if(prio != null) return prio;
		return 0;
	}

	@Override
	public void update(Object dest) throws SQLException { }

	@Override
	public void insert(Object dest) throws SQLException { }

	@Override
	protected void finalize() throws Throwable { }

	@Override
	  public boolean equals(Object obj) {
	    // Two jobs are equal when they point to the same process instance id, whatever their other
	    // fields hold.
	    if (obj instanceof JBpmJob)
	      return getId() == ((JBpmJob)obj).getId();
	    return false;
	  }
}
