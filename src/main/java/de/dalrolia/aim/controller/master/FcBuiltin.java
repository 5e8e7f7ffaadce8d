package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.EdiComp;
import de.dalrolia.aim.controller.master.builtin.Builtin;
import de.dalrolia.aim.controller.master.cfg.CfgException;

import java.sql.SQLException;

/**
 * Builtin functions from a fc
 */
public class FcBuiltin extends CtrlBuiltin {
    private IJobStep jobStep = null;

    /**
     * new builitin
     * 
     * @param builtin
     *            builtin description
     * @param jobStep
     *            job step description
     */
    public FcBuiltin(Builtin builtin, IJobStep jobStep) {
        super(builtin);
        this.jobStep = jobStep;
    }

    /**
     * get slave, where the component is running
     * 
     * @return slave where component is running
     */
    @Override
    protected CtrlSlave getCompSlave() {
        // The cast throws ClassCastException if the job's component slave is not a CtrlSlave.
        return ((CtrlSlave) jobStep.getJob().getCompSlave());
    }

    /**
     * get component object coresponding to component which exporessed as parameter: $(comp.sendcd) ->
     * mapped_comp.sendcd.accept or $(comp.sendcd) -> mapped_comp.sendcd.accept
     * 
     * @param param
     *            parameter with macro
     * @return component object
     */
    @Override
    protected EdiComp getEdiComp(String param) {
        // The 9-character prefix is dropped when the parameter starts with "$(", otherwise the
        // 7-character one. The name then ends at the last '.', so inner dots are kept. Without a
        // '.' after the prefix, substring throws.
        if (EDI_COMP_PATTERN.matcher(param).matches()) {
            String name;
            if (param.startsWith("$(")) name = param.substring(9);
            else name = param.substring(7);
            name = name.substring(0, name.lastIndexOf('.'));
            return jobStep.getJob().getComp(name);
        } else return null;
    }

    /**
     * get job id, where is running
     * 
     * @return id of job
     */
    @Override
    public long getId() {
        return jobStep.getJobId();
    }

    /**
     * get parameter for builtin
     * 
     * @param cmd
     *            builtin command
     * @return parameter value
     * @throws SQLException
     *             in case of error to work with database
     * @throws CfgException
     *             in case of error to access configuration
     * @throws InterruptedException
     *             in case of SIGTERM or similar
     */
    @Override
    public String evalPar(long jobid, String cmd) throws SQLException, CfgException, InterruptedException {
        // For this step's own job, evaluation goes to the job step with the flags false and true.
        // Other job ids use the inherited lookup.
        if (jobid == jobStep.getJobId()) return jobStep.evalPar(cmd, false, true);
        else return super.evalPar(jobid, cmd);
    }

    /**
     * get parameter description for named parameter
     * 
     * @param paramList
     *            parameter list
     * @param paramName
     *            parameter name
     * @return parameter description
     */
    @Override
    public String[] getParam(String paramList, String paramName) {
        // Splits on commas with any surrounding spaces, so "a , b,c" gives [a, b, c]. A null list
        // gives null.
        if (paramList != null) return paramList.split(" *, *");
        else return null;
    }
}
