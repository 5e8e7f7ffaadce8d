/*
 * Pairs a cfg entry name with its value and stores a null value as an empty string.
 */
package de.dalrolia.aim.controller.master.cfg;

/**
 * Value of one cfg file entry
 */

class ParameterValue {
	String name;
	String value;
	
	ParameterValue(String name, String value) {
		this.name = name;
		if (value != null) { this.value = value; } else { this.value = ""; }
	}
	
	@Override
	public String toString() {
		return name+"-"+value;
	}
}
