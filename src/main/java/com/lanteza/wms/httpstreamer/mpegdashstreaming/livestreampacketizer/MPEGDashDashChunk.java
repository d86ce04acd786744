package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.Date;

/**
 * One MPEG-DASH segment (or init segment): its type (0 audio and video, 1 video, 2 audio), index, time
 * (in the track's timescale) and bytes.
 */
public class MPEGDashDashChunk
{
	private int chunkType = 0;
	/**
	 * The only constructor always sets the index, so -1 never survives construction.
	 */
	private long chunkIndex = -1;
	private long timecode = 0;
	private long duration = 0;
	/**
	 * Timecode and duration count in these units per second: at the default 1000, a timecode of
	 * 2500 is 2.5 seconds.
	 */
	private long timescale = 1000;
	/**
	 * A chunk counts as filled until something marks it otherwise.
	 */
	private boolean fillSuccessful = true;
	private Date creationDate = new Date();
	/**
	 * The getter returns this list itself, so bytes are appended in place.
	 */
	private PacketFragmentList fragments = new PacketFragmentList();

	public MPEGDashDashChunk(int chunkType, long chunkIndex)
	{
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}
}
