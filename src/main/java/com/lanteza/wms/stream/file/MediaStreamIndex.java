/*
 * Maps timecodes to long offsets through a growable array with one slot per 1000 timecode units.
 * Writes go through indexFileSet, which grows the array in 3600-slot steps and tracks the used
 * length separately from the array's capacity. indexFileShrink trims the array to that length, and
 * the lookup methods read from it.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long[] offsets = null;
	private int length = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		offsets = null;
		length = 0;
		hitEnd = false;
	}

	/**
	 * The copy's length is set to the full array size, which matches the used length only after
	 * indexFileShrink.
	 */
	public MediaStreamIndex clone()
    {
	    MediaStreamIndex newIndex = new MediaStreamIndex();
    	newIndex.length = 0;
    	newIndex.hitEnd = hitEnd;
    	
    	if(offsets != null)
    	{
    		newIndex.offsets = new long[offsets.length];
    		System.arraycopy(offsets, 0, newIndex.offsets, 0, newIndex.offsets.length);
    		newIndex.length = newIndex.offsets.length;
    	}
    	
    	return newIndex;
    }

	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.subSequence(27 * 53, "")+length);
		for(int i=0;i<length;i++)
		{
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.subSequence(53 * 41, "")+i+Base64.subSequence(-31 - 18, "")+offsets[i]);
		}
	}

	public void indexFileIncSize(int length)
	{
		// Only ever enlarges the array and keeps existing entries; a smaller request leaves it
		// untouched.
		if(length > (offsets == null ? 0 : offsets.length))
		{
			long[] tmp_index = new long[length];
			if(offsets != null)
			{
				System.arraycopy(offsets, 0, tmp_index, 0, offsets.length);
			}
			offsets = tmp_index;
		}
	}

	public void indexFileShrink()
	{
		if(offsets == null)
			return;

		if(length == 0)
		{
			offsets = null;
			return;
		}

		if(length != offsets.length)
		{
			long[] tmp_index = new long[length];
			System.arraycopy(offsets, 0, tmp_index, 0, length);
			offsets = tmp_index;
		}
	}

	public void indexFileSet(int pos, long offset)
	{
	    int flvIndexLen = offsets == null ? 0 : offsets.length;

	    // Grows to the current capacity plus 3600; for example, capacity 0 and pos 5 give 3600
	    // slots. A pos beyond even that is skipped by the check below, and nothing is written.
	    if(pos >= flvIndexLen)
	    	indexFileIncSize(flvIndexLen+3600);

	    if(pos < offsets.length)
	    {
	    	offsets[pos] = offset;
	    	// Length becomes pos+1 even when pos is lower than before, so writing an earlier slot
	    	// drops later entries from the used range.
	    	length = pos+1;
	    }
	}

	public long indexFileGet(long timecode)
	{
	    if(timecode < 0)
	    	timecode = 0;

	    // For example, timecode 2500 reads slot 2; a slot past the used length falls back to the
	    // last entry, and -1 means no index exists.
	    int position = (int)(timecode / 1000);

	    long pos = -1;
	    if(offsets != null)
	    {
	    	if(position < length)
	    		pos = offsets[position];
	    	else
	    		pos = offsets[length-1];
	    }

	    return pos;
	}
	
	public long indexFileLast()
	{
		long pos = -1;
	    if(offsets != null)
	    {
	    	pos = offsets[length-1];
	    }

	    return pos;
	}


	public long get(int position)
	{
	    return offsets[position];
	}

	public boolean isHitEnd()
    {
    	return hitEnd;
    }
	
	public void setHitEnd(boolean hitEnd)
    {
    	this.hitEnd = hitEnd;
    }
	
	public long[] getIndex()
	{
		return offsets;
	}

	public void setIndex(long[] index)
	{
		this.offsets = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

}
