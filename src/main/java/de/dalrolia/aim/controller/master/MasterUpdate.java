/*
 * Base for messages sent to the master: each starts with a length and a type byte supplied by the
 * subclass.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lib.connection.ConnectionStream;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class MasterUpdate {

	protected static Log log = LogFactory.getLog("master.MasterUpdate");
	
	protected abstract byte getType();
	protected abstract int getLength();
	
	public MasterUpdate() { }
	
	public void send(ConnectionStream os) throws java.io.IOException {
		// The length counts the type byte too, e.g. getLength 4 writes 5.
		os.writeInt(getLength() + 1);	// 1 for getType()
		os.writeByte(getType());
	}

}
