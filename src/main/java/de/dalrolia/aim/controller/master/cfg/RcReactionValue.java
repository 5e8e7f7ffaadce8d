package de.dalrolia.aim.controller.master.cfg;

/**
 * Return code reaction of one job step: rc class name and action
 */

class RcReactionValue extends ParameterValue {
	
	RcReactionValue(String name, String value) {
		super(name, value);
	}
}
