package com.lanteza.wms.stream;

/**
 * Where a media reader's seek landed: the timecode searched for, the timecodes found (all
 * tracks and video) and the reader positions to continue from.
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	/**
	 * Stays -1 until a seek sets a video timecode. resultTimecode has no such marker.
	 */
	private long resultVideoTimecode = -1;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;
	/**
	 * Stays -1 until setResults gives the packet type.
	 */
	private int resultType = -1;
	private int resultFlags = 0;

	public PlaylistSeekResult()
	{
	}

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		// Until a seek lands, the result equals the search timecode.
		this.resultTimecode = searchTimecode;
	}

	public long getSearchTimecode()
	{
		return searchTimecode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public void setStreamPos(IMediaReaderStreamPosition streamPos)
	{
		this.streamPos = streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}

	/** The position to continue from, the timecode it lands on, the packet type that timecode is of and the reader's flags. */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int resultFlags)
	{
		// Leaves the video timecode and video position alone. Those have their own setters.
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultType = resultType;
		this.resultFlags = resultFlags;
	}
}
