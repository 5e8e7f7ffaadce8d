package de.dalrolia.aim.controller.master;

import de.dalrolia.lib.connection.ConnectionStream;

import java.io.IOException;

/**
 * This class is responsible for serializing the
 * removal of a job, identified by its id.

 * Every instance of this class can be sent to the master by calling
 * the send() method with all parameters already set.
 */

class JobRemove extends MasterUpdate
	{
	private int objectId;

	public JobRemove(IJob job)
		{
		// The id is cast to int; for an id above Integer.MAX_VALUE only its low 32 bits are kept.
		this.objectId = (int) job.getId();
		}


	protected byte getType()
	{
		return (4);
	}

	/**
	 * returns byte length of this object
	 */
	protected int getLength()
	{
			// The body is only the 4-byte objectId written in send.
			return 4;
	}


	public void send(ConnectionStream os) throws IOException
		{
		super.send(os);
		os.writeInt(objectId);
		}

}
