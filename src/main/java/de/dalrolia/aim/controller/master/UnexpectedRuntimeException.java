package de.dalrolia.aim.controller.master;

/**
   Exception for an error which is not expected.
 */
public class UnexpectedRuntimeException
    extends Exception
{
    /***************************************************************************
     * Constructor.
     *
     * @param errmsg Error message.
     **************************************************************************/
    public UnexpectedRuntimeException(String errmsg)
    {
        super(errmsg);
    }
}
