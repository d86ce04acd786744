/*
 * Holds a start time and a duration as longs. toString prints the start time first, which is the
 * reverse of the constructor's order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDDurationData
{
	public long duration = 0; 
	public long startTime = 0;
	
	public UUIDDurationData(long duration, long startTime)
	{	
		this.duration = duration;
		this.startTime = startTime;
	}
	
	public String toString()
	{
		return String.format(Base64.subSequence(283/86, ""), startTime, duration);
	}
}
