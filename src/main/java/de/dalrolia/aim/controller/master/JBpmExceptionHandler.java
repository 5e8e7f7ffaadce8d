/*
 * A jBPM action handler that logs the node name and the context's exception at error level and
 * does not rethrow.
 */
package de.dalrolia.aim.controller.master;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class JBpmExceptionHandler implements ActionHandler {

	private Log log = LogFactory.getLog("de.dalrolia.aim.controller.JBpmExceptionHandler");

	public void execute(ExecutionContext executionContext) {
        log.error("" + executionContext.getNode().getName() + ": " + executionContext.getException());
	}

}
