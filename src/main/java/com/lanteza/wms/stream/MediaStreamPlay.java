package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

/**
 * Base of the players of a stream (IMediaStreamPlay): keeps the parent stream, its stream map
 * and the buffer time; every playback operation does nothing until a subclass fills it in.
 */
public class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected int bufferTime = 0;

	/**
	 * Both parent and streams stay null until this runs. Subclasses call it before any method that
	 * reads them.
	 */
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	/**
	 * Writes nothing to out, leaves counts unchanged and returns 0.
	 */
	public int play(OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		return 0;
	}

	public boolean play()
	{
		return false;
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean playNext)
	{
	}

	public void close()
	{
	}

	public void shutdown()
	{
	}

	public void pause(int pauseOp, long timeOffset)
	{
	}

	public void pauseRaw(int pauseOp, long timeOffset)
	{
	}

	public void seek(int offset)
	{
	}

	/**
	 * Stored as given, with no range check, so getBufferTime works even for players that override
	 * nothing else.
	 */
	public void setBufferTime(int size)
	{
		this.bufferTime = size;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setName(String streamName, String playName, String playlistName, String clipName, double playType, double playDuration, int playDynamicType)
	{
	}

	public void switchName(String streamName, String playName, String playlistName, String clipName, double playType, double playDuration, int playDynamicType)
	{
	}

	public void stopName(String streamName, String playName, String playlistName, String clipName, double playType, double playDuration, int playDynamicType)
	{
	}

	public void updateLoggingValues()
	{
	}

	public void initLiveStreamRepeating(String streamName, String liveStreamRepeater)
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public long getLastTimecodeOffset()
	{
		return 0;
	}

	/**
	 * These return -1 where the other getters return 0, because a sent timecode can itself be 0.
	 */
	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public int getLastVideoFilter()
	{
		return 0;
	}
}
