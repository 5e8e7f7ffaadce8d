package de.dalrolia.aim.controller.master.tcontrol;

/**
 * The comparison of two ranges leads to only one value (also
 * RangeRelation.EQUAL) to describe the relation of the ranges to each other.
 *
 */
public enum Relation
{

	/* two DateRange are euals */
	EQUAL,

	/* Range2 is after Range1 with a gap */
	RANGE2_AFTER_RANGE1,

	/* Range1 is after Range2 with a gap */
	RANGE1_AFTER_RANGE2,
	
	/* Range2 follows Range1 without any gape */
	RANGE2_FOLLOWS_RANGE1,

	/* Range1 start after Range2* without any gape */
	RANGE1_FOLLOWS_RANGE2,
	
	/* Range2 lies within Range1 */
	RANGE2_IN_RANGE1,
	
	/* Range1 lies within Range2 */
	RANGE1_IN_RANGE2,
	
	/* Range1 ends without any gape in Range2 */
	RANGE1_ENDS_BEFORE_RANGE2,
	
	/* Range1 ends with a gape after Range2 */
	RANGE1_ENDS_AFTER_RANGE2,
	
	/* Range2 ends without any gape before Range1 */
	RANGE1_STARTS_BEFORE_RANGE2,
	
	/* Range1 starts with a gape after end of Range2 */
	RANGE1_STARTS_AFTER_RANGE2,
	
	/* Range1 ends in Range2 */
	RANGE1_ENDS_IN_RANGE2,
	
	/* Range2 ends in Range1 */
	RANGE2_ENDS_IN_RANGE1;
}
