package de.dalrolia.aim.controller.master.tcontrol;

/**
 * Read-only view of a half-open range [from, to) with its state, as used by
 * {@link CompareUtil} to relate two ranges.
 */
public interface IRange<GComparable extends Comparable<GComparable>> {

	/**
	 * @return the state of the range
	 */
	RangeState getState();

	/**
	 * @return the inclusive start of the range, never null
	 */
	GComparable getFrom();

	/**
	 * @return the exclusive end of the range, null for an open end
	 */
	GComparable getTo();
}
