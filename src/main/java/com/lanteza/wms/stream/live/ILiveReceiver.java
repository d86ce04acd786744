/*
 * Declares the operations a live receiver offers for one media stream. It is bound with init and
 * takes audio, video and data payloads through paired start and add calls. It reports first, last,
 * received, sent and flushed timecodes, and keeps a packet list that can be read for playback or
 * trimmed. It also holds codec ids and timecoded codec config packets, and is ended with close or
 * shutdown.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void resetTimecodes();
	public int getVideoMissing(int expectedTimecode);
	public int getDataMissing(int expectedTimecode);
	public int getAudioMissing(int expectedTimecode);
	public void startVideoPacket();
	/**
	 * The payload is the slice of data starting at offset and spanning len bytes; flags and
	 * timecode travel with it, and the data and audio variants below take the same shape.
	 */
	public void addVideoData(byte[] data, int offset, int len, int flags, long timecode);
	public void startDataPacket();
	public void addDataData(byte[] data, int offset, int len, int flags, long timecode);
	public void startAudioPacket();
	public void addAudioData(byte[] data, int offset, int len, int flags, long timecode);
	public int getPacketCount();
	public long getLastPacketTC();
	public long getFirstPacketTC();
	public AMFPacket getLastPacket();
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getLastKeyFrame();
	public void trim(List<AMFPacket> trimPackets);
	public void trim();
	public int getMaximumLiveLatency();
	public void setMaximumLiveLatency(int maxSize);
	public int getSrc();
	public void setSrc(int src);
	public void close();
	public long getMaxTimecode();
	public long getTimecodeOffset();
	public void updateLoggingValues();
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();

	/**
	 * Codec config packets are stored and looked up by timecode, with one add and one get for
	 * audio and another pair for video.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	/**
	 * liveReceivers is a raw List, so the compiler does not check its element type; callers and
	 * implementations must agree on it.
	 */
	public void onStreamStart(List liveReceivers, long masterTimecode);
	public void flush();
	public ILiveStreamPacketizer getLiveStreamPacketizer(String tfName);
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int videoCodecId);
	public void setAudioCodecId(int audioCodecId);
	public boolean isPublishStreamReady(boolean waitForAudio, boolean waitForVideo);
	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond);
	public void shutdown();
    public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraDataMap);
    public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraDataMap);
    public void addDataExtraData(Map<String, IAMFPacketExtraData> extraDataMap);
}
