package de.dalrolia.aim.controller.master;

/**
 * Exception die geworfen wird, wenn der Funktionsaufruf scheitert bzw. beim
 * Nachbereiten ein Fehler auftritt.
 */
public class RunJobException extends Exception {
    static final long serialVersionUID = 1;
    /**
     * Tells the handler whether the real function call ran before the failure, that is, whether
     * the error came from post-processing.
     */
    private boolean realFunctionCallExecuted = false;

    public RunJobException(String errmsg, Throwable cause, boolean realFcExecuted) {
        super(errmsg,cause);
        realFunctionCallExecuted = realFcExecuted;
    }
    
    public boolean isRealFcExecuted() {
        return realFunctionCallExecuted;
    }
}
