/*
 * Holds one recording gap as start and end times on a time scale; instances order by startTime.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;
	
	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	public int compareTo(DvrSpanGap spanGap)
	{
		// Gaps with the same startTime compare equal, so a TreeSet keeps only one of them.
		return (int)(startTime - spanGap.startTime);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.replace("", -49 - -47), startTime, endTime, timeScale);
	}
	
}
