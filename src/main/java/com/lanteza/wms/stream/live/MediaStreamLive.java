/*
 * A live stream whose received audio, video and data are handled by one LiveReceiver created with
 * the stream, and nearly every method simply delegates to it. init() binds the receiver to this
 * stream after the base init. It then applies two integer properties, with defaults of 8000 for
 * maximum live latency and 200 for maximum packets per second, sets the unique id as the packet
 * source and registers the receiver as metadata provider. The add*Data and get*Missing methods
 * read the base class's current size and timecode fields under the inherited lock, then call the
 * receiver outside it.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Created with each instance but usable only after init() has bound it to this stream.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();

	public MediaStreamLive()
	{

	}

	/**
	 * super.init must run first, because getProperties() is read right after it; the receiver is
	 * bound before any of its setters are called.
	 */
	public void init(MediaStreamMap streams, int uniqueId, WMSProperties properties)
	{
		super.init(streams, uniqueId, properties);
		liveReceiver.init(this);

		int videoBufferSize = 8000;
		// A configured property overrides the 8000 default and becomes the receiver's maximum live
		// latency.
		videoBufferSize = getProperties().getPropertyInt(Base64.subSequence(58 - -5, ""), videoBufferSize);
		liveReceiver.setMaximumLiveLatency(videoBufferSize);

		int maxPacketRate = 200;
		// Likewise overrides the default of 200 for the receiver's packets-per-second cap.
		maxPacketRate = getProperties().getPropertyInt(JSON.replace("", 44 - -53), maxPacketRate);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketRate);

		liveReceiver.setSrc(uniqueId);

		setMetaDataProvider(liveReceiver);
	}

	public void startPublishing()
	{

	}

	public void stopPublishing()
	{

	}

	/**
	 * videoSize is copied under lock, so the receiver gets a consistent value without the stream
	 * lock being held during its call.
	 */
	public int getVideoMissing()
	{
		int uniqueId = 0;
		int videoSize = 0;
		synchronized (lock)
		{
			videoSize = this.videoSize;
		}
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int uniqueId = 0;
		int dataSize = 0;
		synchronized (lock)
		{
			dataSize = this.dataSize;
		}
		return liveReceiver.getDataMissing(dataSize);
	}

	public int getAudioMissing()
	{
		int uniqueId = 0;
		int audioSize = 0;
		synchronized (lock)
		{
			audioSize = this.audioSize;
		}
		return liveReceiver.getAudioMissing(audioSize);
	}

	/**
	 * videoTC and videoSize are read together under one lock, so the pair comes from the same
	 * state. They are passed as the receiver's tc and src arguments.
	 */
	public void addVideoData(byte[] data, int offset, int size)
	{
		long tc = 0;
		int src = 0;
		synchronized (lock)
		{
			tc = videoTC;
			src = videoSize;
		}
		liveReceiver.addVideoData(data, offset, size, src, tc);
	}

	/**
	 * Same snapshot pattern as video, using dataTC and dataSize.
	 */
	public void addDataData(byte[] data, int offset, int size)
	{
		long tc = 0;
		int src = 0;
		synchronized (lock)
		{
			tc = dataTC;
			src = dataSize;
		}
		liveReceiver.addDataData(data, offset, size, src, tc);
	}

	/**
	 * Same snapshot pattern as video, using audioTC and audioSize.
	 */
	public void addAudioData(byte[] data, int offset, int size)
	{
		long tc = 0;
		int src = 0;
		synchronized (lock)
		{
			tc = audioTC;
			src = audioSize;
		}
		liveReceiver.addAudioData(data, offset, size, src, tc);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	@Override
	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	@Override
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	@Override
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
	}

	/**
	 * Shuts down the receiver first, then the base stream.
	 */
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}

	/**
	 * Closes the receiver first, then the base stream.
	 */
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	/**
	 * Receiver values are refreshed only for streams that are not playing, and RTP session values
	 * only when an RTP stream with a session exists.
	 */
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		if (!isPlay())
			liveReceiver.updateLoggingValues();

		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if(rtpSession != null)
				rtpSession.updateLoggingValues();
		}
	}
	
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * Looks up the config in effect at a given timecode. The transcoder runner calls this to
	 * inject config ahead of media packets.
	 */
	@Override
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	@Override
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket extraData)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, extraData);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket extraData)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, extraData);
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamPacketizerName)
	{
		return liveReceiver.getLiveStreamPacketizer(streamPacketizerName);
	}

	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}

	/**
	 * The flags choose whether readiness also waits on audio and on video.
	 */
	public boolean isPublishStreamReady(boolean waitForAudio, boolean waitForVideo)
	{
		return liveReceiver.isPublishStreamReady(waitForAudio, waitForVideo);
	}

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addAudioExtraData(extraData);
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addVideoExtraData(extraData);
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addDataExtraData(extraData);
	}
}
