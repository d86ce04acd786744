package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Player that sends nothing: every operation is a no-op and play writes 0 bytes. Base of the
 * repeater players, which override play.
 */
public class NullLivePlayer implements ILivePlayer
{
	/**
	 * Own lock by default; setLock replaces it, and nothing in this class synchronises on it.
	 */
	protected Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Ignores both arguments, so a null stream is accepted.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
	}

	/**
	 * Returns 0 and leaves out and counts untouched.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		return 0;
	}

	public boolean play(IMediaStream stream)
	{
		// false: nothing was played.
		return false;
	}

	public boolean play()
	{
		return false;
	}

	public void close()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean paused)
	{
	}

	public void seek(int timecode)
	{
	}

	public void pause(int ptype, long timecode)
	{
	}

	public void pauseRaw(int ptype, long timecode)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void stopName(String name, String playName, String playlistName, String clipName, double offset, double length, int transition)
	{
	}

	public void switchName(String name, String playName, String playlistName, String clipName, double offset, double length, int transition)
	{
	}

	public void setName(String name, String playName, String playlistName, String clipName, double offset, double length, int transition)
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void updateLoggingValues()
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

	/**
	 * 0 here, while the last-sent timecodes below return -1.
	 */
	public long getLastTimecodeOffset()
	{
		return 0;
	}

	/**
	 * -1 means nothing sent, matching the ILivePlayer convention.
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

	public void shutdown()
	{
	}
}
