package de.dalrolia.aim.controller.master.tcontrol;

/**
 * States of a range.
 */
public enum RangeState
{
	/**
	 * NormalizedTimewindow treats both INITIAL and ENABLED as valid.
	 */
	ENABLED, DISABLED, NEUTRAL, INITIAL;
}
