package de.dalrolia.aim.controller.master.builtin;

import de.dalrolia.aim.controller.master.cfg.CfgException;

/**
 * this exception is thrown if output redirection is not possible
 */
public class RedirectException extends CfgException {
    private static final long serialVersionUID = -511720868788599887L;
    /**
     * C_TOR
     */
    public RedirectException() {
	this(null);
    }
    /**
     * C_TOR
     * @param redirect the redirect target, may be null
     */
    public RedirectException(final String redirect) {
	// A null or empty target drops the bracket part: "Output redirect not possible. Ignore
	// remaining parameters."
	super("Output redirect "+((redirect==null||redirect.length()<=0)?"":"("+redirect+") ")+"not possible. Ignore remaining parameters.");
    }
}
