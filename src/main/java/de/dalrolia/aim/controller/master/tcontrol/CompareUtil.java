/*
 * Classifies how two ranges lie against each other by comparing their from and to values. It
 * returns one of the Relation values that the range tree's merge switches on. A null to is treated
 * as open-ended, so it ends after any value.
 */
package de.dalrolia.aim.controller.master.tcontrol;

/************************************************************************************
 * Determines the relation between two ranges.
 */

public class CompareUtil<GRange extends IRange<GComparable>,
                         GComparable extends Comparable<GComparable>>{

	/**
	 * Both from values must be non-null. For example, [1,5] against [3,8] has from1<from2,
	 * to1>from2 and to1<to2, which gives RANGE1_ENDS_IN_RANGE2. [1,3] against [3,8] has
	 * to1==from2, which gives RANGE2_FOLLOWS_RANGE1.
	 */
	public Relation relation(GRange range1, GRange range2) {
		int from1ComparedToFrom2 = range1.getFrom().compareTo(range2.getFrom());
		int to1ComparedToTo2;
		int to1ComparedToFrom2;
		int to2ComparedToFrom1;
		// Identity comparison catches both-null ends. Each end is then counted as after the other
		// range's start, so neither range can precede the other.
		if (range1.getTo() ==          range2.getTo())
		{	// if both 'to' are the same instance, e.g. both null
			to1ComparedToTo2    = 0;
			to1ComparedToFrom2  = 1;
			to2ComparedToFrom1  = 1;
		}
		else
		if (range2.getTo() == null) {
			to1ComparedToTo2    = -1;
			to1ComparedToFrom2  = range1.getTo().compareTo(range2.getFrom());
			to2ComparedToFrom1  = 1;
		} 
		else
		if (range1.getTo() == null) {
			to1ComparedToTo2    = 1;
			to2ComparedToFrom1  = range2.getTo().compareTo(range1.getFrom());
			to1ComparedToFrom2  = 1;
		} 
		else {
			to1ComparedToTo2    = range1.getTo().compareTo(range2.getTo());
			to1ComparedToFrom2  = range1.getTo().compareTo(range2.getFrom());
			to2ComparedToFrom1  = range2.getTo().compareTo(range1.getFrom());
		}

		// With equal starts, only the ends decide.
		if (from1ComparedToFrom2 == 0) {
			if (to1ComparedToTo2 == 0) {
				return Relation.EQUAL; // bingo - range1 is equal to range2
			}
			else
			if (to1ComparedToTo2 < 0) {
				return Relation.RANGE1_ENDS_BEFORE_RANGE2; // range 1 in range 2
			}
			else {
				return Relation.RANGE1_ENDS_AFTER_RANGE2;
			}
		}
		else
		if (from1ComparedToFrom2 < 0) {
			if (to1ComparedToFrom2 == 0) {
				return Relation.RANGE2_FOLLOWS_RANGE1; // range1 followed directly by range2
			}
			else
			if (to1ComparedToFrom2 < 0) {
				return Relation.RANGE2_AFTER_RANGE1;
			}
			else
			if (to1ComparedToTo2 == 0) {
				return Relation.RANGE1_STARTS_BEFORE_RANGE2;
			}
			else
			if (to1ComparedToTo2 < 0) {
				return Relation.RANGE1_ENDS_IN_RANGE2;
			}
			else {
				return Relation.RANGE2_IN_RANGE1;
			}
		}
		else {
			if (to2ComparedToFrom1 == 0) {
				return Relation.RANGE1_FOLLOWS_RANGE2; // range2 followed directly by range1
			}
			else
			if (to2ComparedToFrom1 < 0) {
				return Relation.RANGE1_AFTER_RANGE2;
			}
			else
			if (to1ComparedToTo2 == 0) {
				return Relation.RANGE1_STARTS_AFTER_RANGE2;
			}
			else
			if (to1ComparedToTo2 < 0) {
				return Relation.RANGE1_IN_RANGE2;
			}
			else {
				return Relation.RANGE2_ENDS_IN_RANGE1;
			}
		}
	}

}
