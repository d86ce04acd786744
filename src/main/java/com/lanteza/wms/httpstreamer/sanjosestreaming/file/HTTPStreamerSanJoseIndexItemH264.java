/*
 * Records one H.264 chunk entry in the index. It keeps the first and last video sample numbers
 * alongside the timecodes inherited from its base.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.JSON;

public class HTTPStreamerSanJoseIndexItemH264 extends HTTPStreamerSanJoseIndexItemBase
{
	
	private long startVideoSample = 0;
	private long lastVideoSample = 0;
	
	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}
	
	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}

    @Override
    public String toString()
    {
    	// Formats the entry's index, start and stop timecodes, and first and last video sample
    	// numbers, in that order.
    	return String.format(JSON.replace("", 91 + 3), getIndex(),getStartTimecode(),getStopTimecode(),startVideoSample,lastVideoSample);
    }

}
