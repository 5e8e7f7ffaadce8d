package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.lib.Attributes;
import de.dalrolia.lib.connection.ConnectionStream;

import java.io.IOException;

/**
 * This class is responsible for serializing a
 * newly created job.

 * Every instance of this class can be sent to the master by calling
 * the send() method with all parameters already set.
 */

class JobNew extends MasterUpdate
	{
	private JAIMObject obj;
	private CtrlDispAppl dispatcher;

	public JobNew(CtrlDispAppl disp, CtrlJob job, Attributes<String> evtAttr, Attributes<String> evtPar,
		Attributes<String> jobVar, String refNo)
		{
		this.dispatcher = disp;
		obj = new JAIMObject(job, evtAttr, evtPar, jobVar, refNo);
		}


	/**
	 * Type code for a new job, distinct from JobRemove's 4.
	 */
	protected byte getType()
	{
		return (1);
	}

	/**
	 * returns byte length of this object
	 */
	public int getLength()
	{
		// With no object there is no body, so the length is 0.
		if (obj != null)
			return (obj.getLength());
		else
			return 0;
	}

	/* (non-Javadoc)
	 * @see de.dalrolia.aim.controller.master.MasterUpdate#send(de.dalrolia.lib.connection.ConnectionStream)
	 */
	public void send(ConnectionStream cs) throws IOException
	{
		super.send(cs);
		if(obj != null)
			obj.send(cs , !dispatcher.isDerby());
	}

}
