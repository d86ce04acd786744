package com.lanteza.wms.httpstreamer.smoothstreaming.file;

public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	/**
	 * Stays -1 until an end timecode is given.
	 */
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag()
	{
	}

	public SmoothStreamerIndexBaseFrag(long timecode, long endTimecode)
	{
		this.timecode = timecode;
		this.endTimecode = endTimecode;
	}
}
