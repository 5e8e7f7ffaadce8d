package de.dalrolia.aim.controller.master.tcontrol;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/************************************************************************************
 * Tree structure that stores date ranges. A date range uses from/to dates. This
 * indicates the time range that a date tree represents.
 * 
 * Time ranges within a date range are sorted in a tree set that is used for that
 * purpose.
 */

public abstract class AbstractRangeTree
       <GComparableRange extends Comparable<GComparableRange>,
        GRangeTree extends AbstractRangeTree<GComparableRange, GRangeTree, GChildRangeNode>,
        GChildRangeNode extends AbstractRangeNode<GComparableRange,GChildRangeNode>
       >
       extends AbstractRangeNode<GComparableRange,GRangeTree> {

	/**
	 * Children here do not overlap and are ascending by from. merge swaps in a new set instead of
	 * changing this one.
	 */
	private	 TreeSet<GChildRangeNode>		treeData	= new TreeSet<GChildRangeNode>();
	private CompareUtil<GChildRangeNode, GComparableRange> dateCompareUtil = new CompareUtil<GChildRangeNode, GComparableRange>();

    public AbstractRangeTree() {
    }

	/************************************************************************
	 * Merge the given date range into this DateRange. 
	 * 
	 * @param dateRangeNode is the node to merge
	 */
	public void merge(GChildRangeNode dateRangeNode) {
		// Children get new from/to values in place below. Collecting them into a fresh set keeps
		// the old set's ordering from being broken while it is iterated.
		TreeSet<GChildRangeNode> mergedTreeData = new TreeSet<GChildRangeNode>();

		// nodeToAdd holds the part of the incoming range not yet placed. Once it is null, all
		// remaining children are copied unchanged.
		GChildRangeNode nodeToAdd = dateRangeNode;
		Iterator<GChildRangeNode> iterator = treeData.iterator(); // just take the time range values
		while (iterator.hasNext()) {
			GChildRangeNode dateRangeNode1 = iterator.next(); // each range node

			if (nodeToAdd == null) {
				mergedTreeData.add(dateRangeNode1);
				continue;
			}

			Relation relation = dateCompareUtil.relation(dateRangeNode1, nodeToAdd);

			// first the 'not overlapping' cases
			if (relation.equals(Relation.RANGE1_AFTER_RANGE2) ||
			    relation.equals(Relation.RANGE1_FOLLOWS_RANGE2)
			   )
			{
				// range2 lies before range1: add it now, nothing is left to merge
				mergedTreeData.add(nodeToAdd);
				nodeToAdd = null; // hint to rest of loop

				mergedTreeData.add(dateRangeNode1);
				continue;
			}
			else
			if (relation.equals(Relation.RANGE2_AFTER_RANGE1) ||
			    relation.equals(Relation.RANGE2_FOLLOWS_RANGE1)
			   )
			{
				// range2 lies after range1: keep range1 and go on
				mergedTreeData.add(dateRangeNode1);
				continue;
			}
			
	        // the 'overlapping' cases
			GChildRangeNode intersectionDateRangeNode = dateRangeNode1.intersectionMerge(relation, nodeToAdd);
			switch (relation) { // the relation from a to b
				case EQUAL: {
					mergedTreeData.add(intersectionDateRangeNode);
					break;
				}
				// Example: child [10,20] and incoming [10,15] store [10,15] as the intersection,
				// then the child as [15,20].
				case RANGE1_ENDS_AFTER_RANGE2: {
					// range1 got intersectionRange => shrink node from range1 front part
					GComparableRange shrinkFrom = nodeToAdd.getTo();
					dateRangeNode1.setFrom(shrinkFrom);
	
					mergedTreeData.add(intersectionDateRangeNode);
					mergedTreeData.add(dateRangeNode1);
					break;
				}
				case RANGE1_STARTS_BEFORE_RANGE2: {
					// range a got intersectionRange => shrink node from range1 rear part
					GComparableRange shrinkTo = nodeToAdd.getFrom();
					dateRangeNode1.setTo(shrinkTo);
	
					mergedTreeData.add(dateRangeNode1);
					mergedTreeData.add(intersectionDateRangeNode);
					break;
				}
				case RANGE2_IN_RANGE1: {
					// split range1 into 3 parts: range1_front + intersectionRange + range1_rear and take nodes from there
					GChildRangeNode dateRangeNodeAfterIntersection = dateRangeNode1.cloneNode();
					GComparableRange shrinkFrom = nodeToAdd.getTo();
					dateRangeNodeAfterIntersection.setFrom(shrinkFrom);
	
					GComparableRange shrinkTo = nodeToAdd.getFrom();
					dateRangeNode1.setTo(shrinkTo);
	
					mergedTreeData.add(dateRangeNode1);
					mergedTreeData.add(intersectionDateRangeNode);
					mergedTreeData.add(dateRangeNodeAfterIntersection);
					nodeToAdd = null; // hint to rest of loop
					break;
				}
				// Example: child [10,15] and incoming [5,20] store [5,10] and [10,15], then go on
				// with [15,20] against the next children.
				case RANGE1_IN_RANGE2: {
					// split range2 into 3 parts: range2_front + intersectionRange + range2_rear, store front and
					// intersection and continue with range2_rear

					// save range2.rear
					GChildRangeNode dateRangeNodeAfterIntersection = nodeToAdd.cloneNode();
					GComparableRange shrinkFrom = dateRangeNode1.getTo();
					dateRangeNodeAfterIntersection.setFrom(shrinkFrom);

					// store range2.front
					GComparableRange shrinkTo = dateRangeNode1.getFrom();
					nodeToAdd.setTo(shrinkTo);
					mergedTreeData.add(nodeToAdd.cloneNode());
	
					// store range1_2.middle
					mergedTreeData.add(intersectionDateRangeNode);
					// continue with range2.rear and do the rest
					nodeToAdd = dateRangeNodeAfterIntersection;
					break;
				}
				// Example: child [10,15] and incoming [10,20] store [10,15], then go on with
				// [15,20].
				case RANGE1_ENDS_BEFORE_RANGE2: {
					// range a got intersectionRange => shrink b node from range1 rear part
					GComparableRange shrinkFrom = dateRangeNode1.getTo();
					nodeToAdd.setFrom(shrinkFrom);
	
					mergedTreeData.add(intersectionDateRangeNode);
					break;
				}
				case RANGE1_STARTS_AFTER_RANGE2: {
					// range a got intersectionRange => shrink b node from range1 front part
					GComparableRange shrinkTo = dateRangeNode1.getFrom();
					nodeToAdd.setTo(shrinkTo);
	
					mergedTreeData.add(nodeToAdd.cloneNode());
					mergedTreeData.add(intersectionDateRangeNode);
					break;
				}
				case RANGE2_ENDS_IN_RANGE1: {
					// store range2's front part, the intersection and range1's rear part
					GComparableRange abShrinkTo   = dateRangeNode1.getFrom();
					GComparableRange abShrinkFrom = nodeToAdd.getTo();
	
					nodeToAdd.setTo(abShrinkTo);
					dateRangeNode1.setFrom(abShrinkFrom);
	
					mergedTreeData.add(nodeToAdd.cloneNode());
					mergedTreeData.add(intersectionDateRangeNode);
					mergedTreeData.add(dateRangeNode1);
					break;
				}
				case RANGE1_ENDS_IN_RANGE2: {
					// store range1's front part and the intersection, continue with range2's rear part
					GComparableRange abShrinkTo   = nodeToAdd.getFrom();
					GComparableRange abShrinkFrom = dateRangeNode1.getTo();
	
					dateRangeNode1.setTo(abShrinkTo);
					nodeToAdd.setFrom(abShrinkFrom);
	
					mergedTreeData.add(dateRangeNode1);
					mergedTreeData.add(intersectionDateRangeNode);
					break;
				}
				default: 
					// Any relation not handled above ends the merge with TControlError.
					throw new TControlError("fatal error");
			}
		}
		// If nodeToAdd was already stored in the same shape, for example after EQUAL, this add is
		// dropped. The set already has a node with its from.
		if (nodeToAdd != null) {
			mergedTreeData.add(nodeToAdd);
		}

		treeData = mergedTreeData;
	}

	/************************************************************************
	 * @return the treeSet
	 */
	public Set<GChildRangeNode> getTreeData() {
		// This is the live set. A reference kept across a merge still shows the children from
		// before that merge.
		return treeData;
	}

	/**
	 * @return the earliest nearestValid of the child ranges, null if none has one
	 */
	protected GComparableRange nearestValidOfChildren(IPeriode periode, GComparableRange requestFrom, GComparableRange requestTo) {
		// Children that return null are skipped. On a tie, the first child in from order wins.
		GComparableRange nearestValid = null;
		for (GChildRangeNode child : treeData) {
			GComparableRange subNearestValid = child.nearestValid(periode, requestFrom, requestTo);
			if (subNearestValid != null && (nearestValid == null || subNearestValid.compareTo(nearestValid) < 0)) {
				nearestValid = subNearestValid;
			}
		}
		return nearestValid;
	}

	/**
	 * An ENABLED tree with children reports NEUTRAL, so its children decide. Without children, the
	 * stored state is returned.
	 */
	@Override
	public RangeState getState() {
		RangeState s = super.getState();
		if (s.equals(RangeState.ENABLED) && getTreeData().size()>0) {
			return RangeState.NEUTRAL;
		}
		return s;
	}

}
