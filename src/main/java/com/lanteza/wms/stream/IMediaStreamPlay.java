package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

/**
 * The part of a stream that plays it out to a client: file playlists, live streams, RTP,
 * media casters. Created per stream type by MediaStreamFactory and owned by its parent stream.
 */
public interface IMediaStreamPlay
{
	/**
	 * parent is the stream that owns this player; streams is that stream's map.
	 */
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public int play(OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts);
	public boolean play();
	public void startPlay();
	public void switchPlay();
	public void interruptPlay();
	public void resetNoLookup();
	public void reset(boolean playNext);
	public void close();
	public void shutdown();
	public void pause(int pauseOp, long timeOffset);
	public void pauseRaw(int pauseOp, long timeOffset);
	public void seek(int offset);
	/**
	 * MediaStream.setBufferTime passes every new value on here when a player is set.
	 */
	public void setBufferTime(int size);
	public int getBufferTime();
	/**
	 * MediaStream.setName, switchName and stopName forward their seven arguments here unchanged
	 * and in this order.
	 */
	public void setName(String streamName, String playName, String playlistName, String clipName, double playType, double playDuration, int playDynamicType);
	public void switchName(String streamName, String playName, String playlistName, String clipName, double playType, double playDuration, int playDynamicType);
	public void stopName(String streamName, String playName, String playlistName, String clipName, double playType, double playDuration, int playDynamicType);
	public void updateLoggingValues();
	/**
	 * MediaStream.length and size report 0 instead of calling these when there is no player.
	 */
	public double length();
	public long size();
	public long getLastTimecodeOffset();
	public long getLastSentVideoTC();
	public long getLastSentAudioTC();
	public long getLastSentDataTC();
	public int getLastVideoFilter();
}
