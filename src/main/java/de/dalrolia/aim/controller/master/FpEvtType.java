package de.dalrolia.aim.controller.master;

/**
 * fp to return the type event
 */
class FpEvtType extends FunctionPointer {
    private boolean time;

    /**
     * @param time
     *            time event
     */
    public FpEvtType(boolean time) {
        this.time = time;
    }

    @Override
    public String get() {
        // Only two results: true gives TIME and false gives USER.
        return time ? "TIME" : "USER";
    }
}
