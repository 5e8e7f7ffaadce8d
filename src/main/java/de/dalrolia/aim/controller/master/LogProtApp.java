/*
 * Application entry that can ping its master; with a null host no connection exists and sendPing
 * does nothing.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lib.aim.connection.master.MasterConnection;
import de.dalrolia.lib.aim.connection.master.MasterPing;

import java.io.IOException;

public class LogProtApp extends Appl {
	
	private MasterConnection mc = null;
	
	public LogProtApp(CtrlDispAppl dispatcher, int port, String host, String name)
		throws IOException
	{
		super(dispatcher,name);
		if (host != null)
			mc = new MasterConnection(host,port);
	}
	
	public void sendPing() throws IOException {
		if (mc != null)
			mc.send(new MasterPing(),10);
	}

}
