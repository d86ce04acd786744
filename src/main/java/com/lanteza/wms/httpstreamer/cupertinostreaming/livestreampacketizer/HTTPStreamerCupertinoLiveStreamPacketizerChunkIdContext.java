/*
 * Holds a chunk index and a timecode as a mutable pair, each -1 until its setter is called.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext
{
	private long chunkIndex = -1;
	private long timecode = -1;
	
	public long getChunkIndex() 
	{
		return chunkIndex;
	}
	public void setChunkIndex(long chunkIndex) 
	{
		this.chunkIndex = chunkIndex;
	}
	public long getTimecode() 
	{
		return timecode;
	}
	public void setTimecode(long timecode) 
	{
		this.timecode = timecode;
	}
}
