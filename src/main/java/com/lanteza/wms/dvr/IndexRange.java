package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

/**
 * A class to represent an inclusive range of indices.
 * @see DvrChannelManifest
 */
public class IndexRange {
	private static final Class<IndexRange> logClass = IndexRange.class;
	
	private int startIndex = -1;
	private int endIndex = -1;
	
	/**
	 * Creates an empty IndexRange. 
	 */
	public IndexRange() {
		this.startIndex = -1;
		this.endIndex = -1;
	}
	
	/**
	 * Creates a new IndexRange, if startIndex > endIndex, then the range
	 * only holds startIndex.
	 * 
	 * @param startIndex starting index in range
	 * @param endIndex inclusive last index in range
	 */
	public IndexRange(int startIndex, int endIndex) {
		this.startIndex = startIndex;
		// An end before the start is clamped to the start
		if (endIndex < startIndex)
			endIndex = startIndex;
		this.endIndex = endIndex;
	}
	
	/**
	 * Get the intersection of two ranges.
	 * If one or both ranges are empty, or they do not overlap, return an empty range
	 * 
	 * @param r1 first range
	 * @param r2 second range
	 * @return intersection of two ranges
	 */
	public static IndexRange intersection(IndexRange r1, IndexRange r2) {
		if (!r1.isEmpty() && !r2.isEmpty()) {
			int newStart = Math.max(r1.getStartIndex(), r2.getStartIndex());
			int newEnd = Math.min(r1.getEndIndex(), r2.getEndIndex());
			if (newStart > newEnd)
				return new IndexRange();
			return new IndexRange(newStart, newEnd);
		}
		return new IndexRange();
	}
	
	/**
	 * Is this range empty.
	 * 
	 * @return true if this range is empty
	 */
	public boolean isEmpty() {
		return startIndex < 0 || startIndex > endIndex;
	}
	
	/**
	 * gets the inclusive starting index
	 * @return starting index
	 */
	public int getStartIndex() {
		return startIndex;
	}
	
	/**
	 * gets the inclusive ending index
	 * @return ending index
	 */
	public int getEndIndex() {
		return endIndex;
	}
	
	/**
	 * Determines if the specified index is inside the range
	 * @param index desired index value
	 * @return true if index is inside this range
	 */
	public boolean isInRange(int index) {
		if (isEmpty())
			return false;
		return index >= startIndex && index <= endIndex;
	}

	/**
	 * Composes a helpful description of this IndexRange. 
	 */
	@Override
	public String toString() {
		return String.format(Base64.subSequence(-33 - -36, ""), 
			Base64.subSequence(80 + 110, ""), 
			startIndex, endIndex);
	}
}
