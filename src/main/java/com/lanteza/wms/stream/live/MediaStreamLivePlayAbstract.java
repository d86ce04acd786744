/*
 * Wraps a MediaStreamPlay around a pluggable ILivePlayer. After init records the source stream's
 * context string and initializes the player, the playback, seek, pause, naming and timecode calls
 * go straight to the player. A subclass must set player before init, since init calls into it.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	/**
	 * The playback engine behind every delegated call, which stays null until a subclass supplies
	 * one.
	 */
	protected ILivePlayer player = null;
	/**
	 * The source stream's context, kept as an empty string rather than null when the stream is
	 * null or reports none.
	 */
	protected String contextStr = "";

	/**
	 * The player is initialized even when stream is null, so it has to handle a null source
	 * itself.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		
		if(stream != null)
		{
			this.contextStr = stream.getContextStr();
			if (this.contextStr == null)
				this.contextStr = "";
		}
		
		player.init(stream, streams);
	}

	protected int play(IMediaStream stream, OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		return player.play(stream, out, aObj, vObj, dObj, counts);
	}

	public int play(OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		return player.play(out, aObj, vObj, dObj, counts);
	}

	protected boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void close()
	{
		player.close();
	}

	public void reset(boolean playNext)
	{
		player.reset(playNext);
	}

	public void pause(int pauseOp, long timeOffset)
	{
		player.pause(pauseOp, timeOffset);
	}

	public void pauseRaw(int pauseOp, long timeOffset)
	{
		player.pauseRaw(pauseOp, timeOffset);
	}

	public void seek(int offset)
	{
		player.seek(offset);
	}

	/**
	 * This is the only override here that updates both the inherited buffer time and the player;
	 * the others reach the player alone.
	 */
	public void setBufferTime(int size)
	{
		super.setBufferTime(size);
		player.setBufferTime(size);
	}

	public void shutdown()
	{
		player.shutdown();
	}

	/**
	 * The stop, switch and set name operations pass the same seven arguments through unchanged,
	 * and the player decides how they differ.
	 */
	public void stopName(String streamName, String playName, String playlistName, String clipName, double playType, double playDuration, int playDynamicType)
	{
		player.stopName(streamName, playName, playlistName, clipName, playType, playDuration, playDynamicType);
	}

	public void switchName(String streamName, String playName, String playlistName, String clipName, double playType, double playDuration, int playDynamicType)
	{
		player.switchName(streamName, playName, playlistName ,clipName, playType, playDuration, playDynamicType);
	}

	public void setName(String streamName, String playName, String playlistName, String clipName, double playType, double playDuration, int playDynamicType)
	{
		player.setName(streamName, playName, playlistName, clipName, playType, playDuration, playDynamicType);
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	public long getLastTimecodeOffset()
	{
		return player.getLastTimecodeOffset();
	}

	public long getLastSentVideoTC()
	{
		return player.getLastSentVideoTC();
	}

	public long getLastSentAudioTC()
	{
		return player.getLastSentAudioTC();
	}

	public long getLastSentDataTC()
	{
		return player.getLastSentDataTC();
	}

	public int getLastVideoFilter() 
	{
		return player.getLastVideoFilter();
	}
}
