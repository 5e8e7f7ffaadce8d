package de.dalrolia.aim.controller.master.tcontrol;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A from/to range with a state. Nodes order by their from value only, so a TreeSet of nodes keeps
 * at most one node per start value. Subclasses supply cloneNode and mergeContent.
 */
public abstract class AbstractRangeNode
       <GComparableRange extends Comparable<GComparableRange>,
       GComparableNode extends AbstractRangeNode<GComparableRange, GComparableNode>>
       implements Comparable<GComparableNode>, IRange<GComparableRange> {
	/**
	 * A new node starts NEUTRAL, the lowest state in intersectionMerge's precedence.
	 */
	private   RangeState			state			= RangeState.NEUTRAL;
	
	private	 GComparableRange		from;
	private	 GComparableRange		to;

    public AbstractRangeNode() {
    }

    /**
     * @return the state of this range
     */
	@Override
	public RangeState getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(RangeState state) {
		this.state = state;
	}
	
	/**
	 * @param relation relation of this range to the given range
	 * @param newDateRangeNode the range to intersect with
	 * @return the merged node from two different time ranges
	 */
	public GComparableNode intersectionMerge(Relation relation, GComparableNode newDateRangeNode) {
		GComparableRange from1 = this.getFrom();
		GComparableRange from2 = newDateRangeNode.getFrom();
		GComparableRange to1   = this.getTo();
		GComparableRange to2   = newDateRangeNode.getTo();

		GComparableRange from;
		GComparableRange to;
		// The overlap starts at the later of the two starts. Non-overlapping and touching
		// relations have no overlap and give null, so callers must handle those relations first.
		switch (relation) {
			case EQUAL:
			case RANGE1_IN_RANGE2:
			case RANGE1_ENDS_BEFORE_RANGE2:
			case RANGE1_ENDS_AFTER_RANGE2:
			case RANGE1_STARTS_AFTER_RANGE2:
			case RANGE2_ENDS_IN_RANGE1:
				from = from1; // take the latest of the from range
				break;
			case RANGE2_IN_RANGE1:
			case RANGE1_STARTS_BEFORE_RANGE2:
			case RANGE1_ENDS_IN_RANGE2:
				from = from2; // take the latest of the from range
				break;
			case RANGE1_AFTER_RANGE2:
			case RANGE1_FOLLOWS_RANGE2:
			case RANGE2_FOLLOWS_RANGE1:
			case RANGE2_AFTER_RANGE1:
			default:
				return null;
		}
		
		// The overlap ends at the earlier end. Example: [10,20] with [15,30]
		// (RANGE1_ENDS_IN_RANGE2) gives [15,20].
		switch (relation) {
			case EQUAL:
			case RANGE1_IN_RANGE2:
			case RANGE1_ENDS_BEFORE_RANGE2:
			case RANGE1_STARTS_AFTER_RANGE2:
			case RANGE1_STARTS_BEFORE_RANGE2:
			case RANGE1_ENDS_IN_RANGE2:
				to = to1; // take the earliest of the to range
				break;
			case RANGE1_ENDS_AFTER_RANGE2:
			case RANGE2_ENDS_IN_RANGE1:
			case RANGE2_IN_RANGE1:
				to = to2; // take the earliest of the to range
				break;
			case RANGE1_AFTER_RANGE2:
			case RANGE1_FOLLOWS_RANGE2:
			case RANGE2_FOLLOWS_RANGE1:
			case RANGE2_AFTER_RANGE1:
			default:
				return null;
		}

		// The result is a copy of this node, with this node's content as its base. Neither input
		// node is changed here.
		GComparableNode intersectionDateRangeNode = cloneNode();
		intersectionDateRangeNode.setFrom(from);
		intersectionDateRangeNode.setTo(to);
		
		// State precedence is DISABLED over ENABLED over INITIAL over NEUTRAL. getState may be
		// overridden, so a tree reports its effective state here.
		if (intersectionDateRangeNode.getState().equals(RangeState.DISABLED) || newDateRangeNode.getState().equals(RangeState.DISABLED))
		{
			intersectionDateRangeNode.setState(RangeState.DISABLED);
		}
		else if (intersectionDateRangeNode.getState().equals(RangeState.ENABLED) || newDateRangeNode.getState().equals(RangeState.ENABLED))
		{
			intersectionDateRangeNode.setState(RangeState.ENABLED);
		}
		else if ((intersectionDateRangeNode.getState().equals(RangeState.INITIAL)) || newDateRangeNode.getState().equals(RangeState.INITIAL))
		{
			intersectionDateRangeNode.setState(RangeState.INITIAL);
		}
		else {
			intersectionDateRangeNode.setState(RangeState.NEUTRAL);
		}
		
		intersectionDateRangeNode.mergeContent(newDateRangeNode.cloneNode());
		return intersectionDateRangeNode;
	}

	/**
	 * Make a copy of the instance. Instantiting subclasses MUST implement this
	 * @returns copy of this instance
	 */
	public abstract GComparableNode cloneNode();

	/************************************************************************
	 * @return the range start
	 */
	@Override
	public GComparableRange getFrom() {
		return from;
	}

	/************************************************************************
	 * @return the range end
	 */
	@Override
	public GComparableRange getTo() {
		return to;
	}

	/************************************************************************
	 * @param to the range end to set
	 */
	public void setTo(GComparableRange to) {
		this.to = to;
	}

	/************************************************************************
	 * @param from the range start to set
	 */
	public void setFrom(GComparableRange from) {
		this.from = from;
	}

	/************************************************************************
	 * Compare the from of this date range instance against the from of a given
	 * date range instance.
	 * 
	 * @param dateRangeNode the given date range node.
	 * @return the result of comparing both from values
	 */
	@Override
	public int compareTo(GComparableNode dateRangeNode) {
		// from must not be null on either node. A TreeSet treats two nodes with the same from as
		// duplicates, whatever their to.
		GComparableRange from1 = this.from;
		GComparableRange from2 = dateRangeNode.getFrom();
		int from1CompareToFrom2 = from1.compareTo(from2);
		return from1CompareToFrom2;
	}

	/**
	 * Merge the content specific to the instantiating class from a range node.
	 * @param newDateRangeNode node whose data should be taken over
	 */
	public abstract void mergeContent(GComparableNode newDateRangeNode);

	/**
	 * Calculate the date that is inside the range and lies nearest to the start of the range.
	 * @param calculationPeriode periode used for the calculation
	 * @param providedFrom start value for the calculation
	 * @param providedTo end value for the calculation
	 * @return the calculated date in range that lies nearest to the start of the range
	 */
	public abstract GComparableRange nearestValid(IPeriode calculationPeriode, GComparableRange providedFrom, GComparableRange providedTo);

	/**
	 * @param siblings the ranges on the level of this one
	 * @return false if disabled, or if initial while a sibling is enabled or neutral
	 */
	protected boolean isValidAmong(Iterable<GComparableNode> siblings) {
		// An INITIAL range only counts when no sibling is ENABLED or NEUTRAL. DISABLED siblings do
		// not block it.
		if (getState().equals(RangeState.DISABLED)) {
			return false;
		}
		if (getState().equals(RangeState.INITIAL)) {
			for (GComparableNode sibling : siblings) {
				if (sibling.getState().equals(RangeState.ENABLED) || sibling.getState().equals(RangeState.NEUTRAL)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Static date merger.
	 * @param baseDate base date
	 * @param overlayDate date from which to take the given fields
	 * @param takeoverFields array of Calendar constants to take over
	 */
	public static synchronized Date mergeDates(Date baseDate, Date overlayDate, int[] takeoverFields) {
		// Fields are read in the default time zone. All fields are read from overlayDate before
		// any is set on baseDate. Example: base 03.05.2021 10:00 and overlay 01.01.2020 14:30 with
		// HOUR_OF_DAY and MINUTE give 03.05.2021 14:30. An empty array returns baseDate's time.
		Calendar calendar = GregorianCalendar.getInstance();
	
		int fieldCount = takeoverFields.length;
		int mergeData[] = new int[fieldCount];
		calendar.setTime(overlayDate);
		for (int i = 0; i < fieldCount; i++) {
			mergeData[i] = calendar.get(takeoverFields[i]);
		}
		calendar.setTime(baseDate);
		for (int i = 0; i < fieldCount; i++) {
			calendar.set(takeoverFields[i], mergeData[i]);
		}
		return calendar.getTime();
	}

}
