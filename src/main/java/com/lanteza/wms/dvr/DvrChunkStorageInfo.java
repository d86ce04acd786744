package com.lanteza.wms.dvr;

/** What storing one chunk group produced: its index and, per video/audio/data, the dvr, packet and utc start times. */
public class DvrChunkStorageInfo
{
	/**
	 * -1 marks a value not set; the no-argument constructor leaves the index at -1 too.
	 */
	public int index = -1;
	public long vDvrStartTime = -1L;
	public long vPacketTime = -1L;
	public long vUtcTime = -1L;
	public long aDvrStartTime = -1L;
	public long aPacketTime = -1L;
	public long aUtcTime = -1L;
	public long dDvrStartTime = -1L;
	public long dPacketTime = -1L;
	public long dUtcTime = -1L;

	public DvrChunkStorageInfo()
	{
	}

	public DvrChunkStorageInfo(int index)
	{
		this.index = index;
	}
}
