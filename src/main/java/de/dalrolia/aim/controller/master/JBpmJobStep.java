/*
 * Acts as a jBPM action that ties a process node to a controller job step. When jBPM runs the
 * action, execute looks up the JBpmJob that the dispatcher holds for the running process instance,
 * makes this step the job's current one and dispatches the job. The dispatcher is a static field
 * shared by all steps. It must be set with setDispatcher before execute or getSlaves run.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Job;
import de.dalrolia.aim.controller.lib.JobStepCfg;
import de.dalrolia.aim.controller.master.cfg.CfgFctnRcReaction;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class JBpmJobStep extends IJobStep implements ActionHandler {

	private static CtrlDispAppl dispatcher = null;
	private List<String> slave = new ArrayList<String>();

	@Override
	public JBpmJobStep clone(Job job) {
		return new JBpmJobStep(this, job);
	}

	private JBpmJobStep(JBpmJobStep step, Job job) {
		super(step, job);
		JBpmJobStep.dispatcher = dispatcher;
	}

	private JBpmJobStep(JobStepCfg cfg) {
		super(null, cfg, 0);
	}

	public void execute(ExecutionContext ec) throws InterruptedException {
		// The cast requires the dispatcher's job for this process id to be a JBpmJob.
		JBpmJob job = (JBpmJob)dispatcher.getJob(ec.getProcessInstance().getId());
		// Parent and current step are set before dispatch, so the dispatcher sees the job with
		// this step current.
		setParent(job);
		job.setCurrent(this);
		dispatcher.dispatch(job);
	}

	@Override
	public String evalPar(String cmd, boolean quoteEmpty, boolean evalComps) {
		return cmd;
	}

	public void removeLastFc() { }

	@Override
	public CtrlFunctionCall createFc(Connection con, boolean runJs) {
		return null;
	}

	@Override
	public long getNextExecTime() {
		return new Date().getTime();
	}

	@Override
	public List<SlaveHandler> getSlaves() {
		ArrayList slaves = new ArrayList();
		Iterator<String> it = slave.iterator();
		while(it.hasNext()) {
        	// Names with no registered handler are skipped, so the result can be shorter than the
        	// name list, or empty.
        	SlaveHandler sh = dispatcher.getSlaveHandler(it.next());
			if (sh != null) slaves.add(sh);
		}
		return slaves;
	}

	@Override
	public String getSeqName() {
		return "";
	}

	@Override
	public int isRunnable(boolean ignoreFc) {
		return 0;
	}

	@Override
	public int getMaxGroupCalls() {
		return -1;
	}

	@Override
	public String getGroupName() {
		return "";
	}

	public static void setDispatcher(CtrlDispAppl dispatcher) {
		JBpmJobStep.dispatcher = dispatcher;
	}

	@Override
	public CfgFctnRcReaction getLastRc() {
		return null;
	}
}
