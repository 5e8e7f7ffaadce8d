/*
 * Lock object for one slave, built with the slave's maximum of parallel calls. Equality and hash
 * use only the slave name, so instances for one slave match.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lockDaemon.SyncObject;

public class SyncSlave extends SyncObject {
	
	private String slave;
	
	public SyncSlave(CtrlSlave slave) {
		super(true,slave.getMax());
		this.slave = slave.getName();
	}
	
	public String getName() { return "SyncSlave " + slave; }

	public int hashCode() {
		return slave.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof SyncSlave)
			return slave.equals(((SyncSlave)obj).slave);
		else
			return false;
	}

	public String toString() {
		return getName();
	}

}
