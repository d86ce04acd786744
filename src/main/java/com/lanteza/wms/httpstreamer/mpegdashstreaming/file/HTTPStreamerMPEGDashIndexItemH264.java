/*
 * Adds the first and last video sample numbers of a chunk to the base index entry, for H.264
 * content, and prints them with its timecodes.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;

public class HTTPStreamerMPEGDashIndexItemH264 extends HTTPStreamerMPEGDashIndexItemBase
{
	private long startVideoSample = 0;
	private long lastVideoSample = 0;
	
	public long getStartVideoSample() {
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample) {
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample() {
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample) {
		this.lastVideoSample = lastVideoSample;
	}

	@Override
	public String toString()
	{
		// Formats the entry index, start and stop timecodes, then the first and last video sample
		// numbers, in that order.
		return String.format(Base64.subSequence(12 + 73, ""),getIndex(),getStartTimecode(),getStopTimecode(),startVideoSample, lastVideoSample);
	}	
}
