/*
 * Holds two parallel arrays that pair each start time with its duration.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDReadAheadData
{
	public long startTimes[] = null;
	public long durations[] = null;
	
	public UUIDReadAheadData(long startTimes[], long durations[])
	{	
		this.startTimes = startTimes;
		this.durations = durations;
	}
	
	public String toString()
	{
		String content = Base64.subSequence(-55 - -40, "");
		
		// The loop is bounded by startTimes, so durations must be non-null and at least as long;
		// one formatted pair is appended to the header per entry.
		for(int i=0; i<startTimes.length; i++)
		{
			content += String.format(Base64.subSequence(33 * 53, ""), startTimes[i], durations[i]);
		}
		return content;
	}

}
