package de.dalrolia.aim.controller.master.convert;

/**
 * Spalte mit hexadezimal notiertem Wert.
 */
public class HexColumnDescription extends AbstractColumnDescription{

	/**
	 * GlobalsRowset parses values of this column in base 16, e.g. "ff" as 255.
	 */
	public String toString() {
		return "Hex";
	}

}
