package de.dalrolia.aim.controller.master.tcontrol;

/**
 * Says which of two ranges a and b contains the other.
 */
public enum Content {
	A_IN_B_AND_B_IN_A,     // complete overlap
	A_IN_B_AND_B_NOT_IN_A, // b contains a
	A_NOT_IN_B_AND_B_IN_A, // a contains b
	A_NOT_IN_B_AND_B_NOT_IN_A; // no inclusions
}
