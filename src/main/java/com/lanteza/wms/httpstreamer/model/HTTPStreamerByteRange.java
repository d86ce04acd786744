package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerByteRange 
{
	protected long rangeStart = 0;
	protected long rangeLen = -1;
	
	public HTTPStreamerByteRange()
	{
	}

	@Override
	public String toString()
	{
		return Base64.subSequence(39 * 63, "{coyn#") + this.rangeStart + "-" + (this.rangeLen<0?"":(this.rangeStart+this.rangeLen-1));
	}
	
	public long getRangeStart()
	{
		return rangeStart;
	}
	
	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}
	
	public long getRangeLen()
	{
		return rangeLen;
	}
	
	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}
	
	/**
	 * Tests the given range to the this to see if they overlap/connect.  If they do then
	 * this range will be extended using the values from the given range.
	 * 
	 * <p>Note: if true is returned then the internals of this range object can change values.
	 *          However, if there is no overlap then nothing is changed in the given and this.</p>
	 * 
	 * @param range HTTPStreamerByteRange to be tested
	 * 
	 * @return true if the given range was combined with this range.
	 */
	public boolean testForOverlapAndExtend(HTTPStreamerByteRange range)
	{
		boolean consumedGivenRange = false;
		if (this == range)
			return false;
		
		HTTPStreamerByteRange leftRange = null;
		HTTPStreamerByteRange rightRange = null;
		
		if (this.rangeStart <= range.rangeStart)
		{
			leftRange = this;
			rightRange = range;
		}
		else
		{
			leftRange = range;
			rightRange = this;
		}
		
		long leftRangeEnd = (leftRange.rangeLen!=-1?leftRange.rangeStart + leftRange.rangeLen - 1:Long.MAX_VALUE);
		long rightRangeEnd = (rightRange.rangeLen!=-1?rightRange.rangeStart + rightRange.rangeLen - 1:Long.MAX_VALUE);
		
		// There is a hit if the rightRange start position either falls within or is directly after
		// the leftRange
		if (leftRangeEnd >= rightRange.rangeStart - 1)
		{
		    consumedGivenRange = true;
			
			// Adjust the position if moving left
			if (leftRange != this)
			    this.rangeStart = range.rangeStart;
			
			// Length runs from the (possibly moved) start to the farther of both ends
			long mergedRangeEnd = Math.max(leftRangeEnd, rightRangeEnd);
			if (mergedRangeEnd != Long.MAX_VALUE)
		    	this.rangeLen = mergedRangeEnd - this.rangeStart + 1;
			else
				this.rangeLen = -1;
		}
		
		return consumedGivenRange;
	}		
}
