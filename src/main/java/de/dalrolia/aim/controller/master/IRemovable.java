/*
 * An identified object that exposes the time at which it may be removed.
 */
package de.dalrolia.aim.controller.master;

public interface IRemovable extends IId {

	long getRemoveDate();

}
