/*
 * Lock object for one event id. Equality and hash use only eventId, so separate EventLock
 * instances for the same event match as the same lock.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.lockDaemon.SyncObject;

public class EventLock extends SyncObject {
	
	private long eventId;
	
	public EventLock(long eventId) {
		super(true,1);
		this.eventId = eventId;
	}
	
	public String getName() { return "EventLock " + eventId; }

	public int hashCode() {
		return Long.hashCode(eventId);
	}

	public boolean equals(Object obj) {
		if (obj instanceof EventLock)
			return eventId == ((EventLock)obj).eventId;
		else
			return false;
	}

	public String toString() {
		return getName();
	}

}
