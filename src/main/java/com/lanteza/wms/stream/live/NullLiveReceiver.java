/*
 * Implements ILiveReceiver as a receiver that keeps no packets, codec config or timecodes. Its
 * queries return 0, null or -1, and it reports a publish stream as ready for any track flags. Its
 * only state is one byte counter per track, which the add methods grow and the missing methods
 * subtract from the caller's size.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NullLiveReceiver implements ILiveReceiver
{
	/**
	 * Per-track byte counters; each wraps to 0 once it reaches the level passed to the matching
	 * add method.
	 */
	protected int videoLevel = 0;
	protected int audioLevel = 0;
	protected int dataLevel = 0;
	/**
	 * A raw list that nothing here fills; getPlayPackets returns this same instance on every call.
	 */
	protected List playPackets = new ArrayList();

	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioConfigPacket)
	{
	}

	/**
	 * For example, with level 1000, adding 400 and then 400 leaves 800. A further 300 makes 1100,
	 * which is at least 1000, so the counter resets to 0. A level of 0 with a non-negative size
	 * resets it on every call.
	 */
	public void addAudioData(byte[] buf, int offset, int size, int level, long ts)
	{
		audioLevel += size;
		if (audioLevel >= level)
			audioLevel = 0;
	}

	public void addDataData(byte[] buf, int offset, int size, int level, long ts)
	{
		dataLevel += size;
		if (dataLevel >= level)
			dataLevel = 0;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoConfigPacket)
	{
	}

	public void addVideoData(byte[] buf, int offset, int size, int level, long ts)
	{
		videoLevel += size;
		if (videoLevel >= level)
			videoLevel = 0;
	}

	public void close()
	{
	}

	public void flush()
	{
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	/**
	 * The result is the caller's size minus the bytes counted so far, for example 1000 - 800 =
	 * 200. It is negative when the counter exceeds the size.
	 */
	public int getAudioMissing(int size)
	{
		return size - audioLevel;
	}

	public int getDataMissing(int size)
	{
		return size - dataLevel;
	}

	public long getFirstPacketTC()
	{
		return 0;
	}

	public long getLastFlushAudioTC()
	{
		return 0;
	}

	public long getLastFlushDataTC()
	{
		return 0;
	}

	public long getLastFlushRTTimecode()
	{
		return 0;
	}

	public long getLastFlushTime()
	{
		return 0;
	}

	public long getLastFlushTimecode()
	{
		return 0;
	}

	public long getLastFlushVideoTC()
	{
		return 0;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}
	
	public AMFPacket getLastPacket()
	{
		return null;
	}
	
	public long getLastPacketTC()
	{
		return 0;
	}

	public long getLastReceivedAudioTC()
	{
		return 0;
	}
	
	public long getLastReceivedDataTC()
	{
		return 0;
	}
	
	public long getLastReceivedVideoTC()
	{
		return 0;
	}
	
	public long getLastSentAudioTC()
	{
		return 0;
	}
	
	public long getLastSentDataTC()
	{
		return 0;
	}
	
	public long getLastSentVideoTC()
	{
		return 0;
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}
	
	public int getMaximumLiveLatency()
	{
		return 0;
	}

	public long getMaxTimecode()
	{
		return 0;
	}

	public int getPacketCount()
	{
		return 0;
	}

	public List<AMFPacket> getPlayPackets()
	{
		return playPackets;
	}

	public int getSrc()
	{
		return 0;
	}

	public long getTimecodeOffset()
	{
		return 0;
	}
	
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}
	
	public int getVideoMissing(int size)
	{
		return size - videoLevel;
	}

	public void init(IMediaStream stream)
	{
	}

	public void onStreamStart(List playPackets, long timecode)
	{
	}

	public void resetTimecodes()
	{
	}

	public void setMaximumLiveLatency(int maxLatency)
	{
	}

	public void setSrc(int src)
	{
	}

	public void startAudioPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void trim()
	{
	}

	public void trim(List<AMFPacket> packetList)
	{
	}

	public void updateLoggingValues()
	{
	}

	/**
	 * Both codec id getters return -1, and the setters below ignore the value they are given.
	 */
	public int getVideoCodecId() 
	{
		return -1;
	}

	public int getAudioCodecId() 
	{
		return -1;
	}
	
	public void setVideoCodecId(int vidCodecId) 
	{
	}

	public void setAudioCodecId(int audCodecId) 
	{
	}

	/**
	 * Reports ready for any combination of track flags.
	 */
	public boolean isPublishStreamReady(boolean hasAudioTrack,boolean hasVideoTrack) 
	{
		return true;
	}

	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond) 
	{
	}

	public void shutdown() 
	{
	}
	
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData) 
	{
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData) 
	{
	}
	
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData) 
	{
	}
}
