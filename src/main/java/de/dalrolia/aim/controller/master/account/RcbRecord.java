package de.dalrolia.aim.controller.master.account;

import java.text.SimpleDateFormat;

/**
 * Base of the RCB records. getHashVal gives the key that identifies a record, and getData gives
 * its full '|'-delimited text.
 */
public abstract class RcbRecord {
    protected char                    type;
    /**
     * This stays 0 until setPos is called, so a value of 0 does not show whether a position was
     * ever set.
     */
    protected long                    pos                = 0;

    /**
     * Gives a 14-digit timestamp with no separators. One instance is shared by all record classes.
     */
    protected static final SimpleDateFormat DATE_FORMAT        = new SimpleDateFormat("yyyyMMddHHmmss");
    
    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a new instance of RcbRecord
     *
     * @param  type  Record type
     */
    protected RcbRecord(char type) {
        this.type = type;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    public char getType() {
        return type;
    }

    
    /**
     * Sets the position of this record in the file.
     * 
     * @param pos New position
     */
    public void setPos(long pos) {
        this.pos = pos;
    }

    
    /**
     * Gets the position of this record in the file.
     * 
     * @return Position of this record
     */
    public long getPos() {
        return this.pos;
    }
    
    
    public abstract String getHashVal();


    public abstract String getData();
}
