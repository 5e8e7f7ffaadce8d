package de.dalrolia.aim.controller.master;

/**
 * fp to return the attribute size of an event
 */
class FpEvtAttrSize extends FunctionPointer {
    private int size;

    /**
     * @param size
     *            of attributes
     */
    public FpEvtAttrSize(int size) {
        this.size = size;
    }

    @Override
    public String get() {
        // The size fixed at construction as decimal text, so 3 gives "3".
        return "" + size;
    }
}
