package com.lanteza.wms.stream.file;

/**
 * What one write pass of a media reader did: packets per track, bytes, first and last
 * timecode and whether the end of the file was hit.
 */
public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	private int totalSize = 0;
	private long firstTC = -1;
	private long lastTC = -1;
	private boolean hitEnd = false;

	/**
	 * Restores every field to its initial value so one object can serve pass after pass.
	 */
	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		totalSize = 0;
		firstTC = -1;
		lastTC = -1;
		hitEnd = false;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public int getDataPackets()
	{
		return dataPackets;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	/**
	 * Replaces the byte count rather than adding to it.
	 */
	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public void setFirstTC(long firstTC)
	{
		this.firstTC = firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	/**
	 * The first timecode set is also kept as the first timecode of the pass.
	 */
	public void setLastTC(long lastTC)
	{
		// Only a negative firstTC is replaced, so later calls keep the first value; e.g.
		// setLastTC(100) then setLastTC(250) leaves first 100 and last 250.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
}
