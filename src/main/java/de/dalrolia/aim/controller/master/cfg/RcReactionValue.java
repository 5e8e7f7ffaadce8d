package de.dalrolia.aim.controller.master.cfg;

/**
 * Return code reaction of one job step: rc class name and action
 */

class RcReactionValue {
	String name;
	String value;
	
	RcReactionValue(String name, String value) {
		this.name = name;
		if (value != null) { this.value = value; } else { this.value = ""; }
	}
	
	@Override
	public String toString() {
		return name+"-"+value;
	}
}
