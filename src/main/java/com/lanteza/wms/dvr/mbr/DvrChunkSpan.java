/*
 * A time-map record extended with a chunk index range and a duration. toString prints the span on
 * the packet, UTC and DVR time axes by adding the duration to each start time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord
{
	public long startIndex;
	public long endIndex;
	public long duration;
	
	public DvrChunkSpan()
	{
		super();
	}
	
	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTimecode, long utcTimecode)
	{
		super(dvrTime, packetTimecode, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}
	
	
	/**
	 * Copies only the three timecodes and the name; the index range and duration stay 0 until set.
	 */
	public static DvrChunkSpan create(TimeMapRecord tmr)
	{
		DvrChunkSpan cs = new DvrChunkSpan();
		cs.dvrTime = tmr.dvrTime;
		cs.packetTimecode = tmr.packetTimecode;
		cs.utcTimecode = tmr.utcTimecode;
		cs.name = tmr.name;
		return cs;
	}
	
	@Override
	public String toString()
	{
		long duration = this.duration;
		String utcStart = formatTime(utcTimecode);
		String utcEnd = formatTime(utcTimecode + duration);
		
		// Millisecond values are divided by 1000.0 to print seconds; for example, packetTimecode
		// 5000 with duration 2000 prints 5.0 to 7.0.
		return String.format(JSON.replace("", 51 - -41), startIndex, endIndex, duration, packetTimecode / 1000.0, (packetTimecode + duration) / 1000.0, utcStart, utcEnd, dvrTime / 1000.0, (dvrTime + duration) / 1000.0);
	}

	private final String formatTime(long val)
	{
		// The formatted text is cut to drop its first ten characters.
		return String.format(Base64.subSequence(40 - 45, ""), val / 1000.0).substring(10);
	}	
	
}
