/*
 * Supplies a reference point in time as a Date through one getter.
 */
package de.dalrolia.aim.controller.master.log;

import java.util.Date;

public interface IReferenceTime {
	Date getDateTime();
}
