package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Sends the packets of a live stream to one player stream (MediaStreamLivePlayAbstract
 * forwards its playback operations here).
 */
public interface ILivePlayer
{
	/**
	 * The lock object can be swapped with setLock, so code should fetch it through getLock rather
	 * than keep its own reference.
	 */
	public Object getLock();
	public void setLock(Object lock);
	public void init(IMediaStream stream, MediaStreamMap streams);
	/**
	 * The OutputStream variants return an int; NullLivePlayer returns 0 and false from the boolean
	 * variants.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts);
	public int play(OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void close();
	public void resetNoLookup();
	public void reset(boolean paused);
	public void seek(int timecode);
	public void pause(int ptype, long timecode);
	public void pauseRaw(int ptype, long timecode);
	public void setBufferTime(int bufferTime);
	/**
	 * stopName, switchName and setName take the same arguments; MediaStreamLivePlayAbstract passes
	 * them through in the same order.
	 */
	public void stopName(String name, String playName, String playlistName, String clipName, double offset, double length, int transition);
	public void switchName(String name, String playName, String playlistName, String clipName, double offset, double length, int transition);
	public void setName(String name, String playName, String playlistName, String clipName, double offset, double length, int transition);
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
	public long getLastTimecodeOffset();
	public long getLastSentVideoTC();
	/**
	 * -1 means nothing has been sent yet, as NullLivePlayer returns.
	 */
	public long getLastSentAudioTC();
	public long getLastSentDataTC();
	public int getLastVideoFilter();
	public void shutdown();
}
