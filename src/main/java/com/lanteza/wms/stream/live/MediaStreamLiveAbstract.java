/*
 * Adapts a live media stream to a pluggable ILiveReceiver. init configures the receiver from the
 * stream's properties. Each incoming audio, video and data buffer is passed on with a timecode and
 * size snapshot, and the other query and control calls are delegated to the receiver unchanged.
 * The only state this class reads itself is the timecode and size fields inherited from
 * MediaStream, which it copies under the shared lock before each hand-off. A subclass must assign
 * liveReceiver before init runs, because init is the first method that dereferences it.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * The receiver that does the live work is left null here, so a subclass has to set it; every
	 * delegating method below would throw NullPointerException otherwise.
	 */
	protected ILiveReceiver liveReceiver = null;

	public MediaStreamLiveAbstract()
	{
	}

	/**
	 * The superclass init runs first. The receiver is then bound to this stream before any of its
	 * limits or its source id are set.
	 */
	public void init(MediaStreamMap streams, int streamIndex, WMSProperties properties)
	{
		super.init(streams, streamIndex, properties);
		this.liveReceiver.init(this);

		// The property key is built at runtime by the JSON.replace helper. When the property is
		// absent, the receiver gets a limit of 8000.
		int liveMaxLatency = this.getProperties().getPropertyInt(JSON.replace("kfpec}il{ky~~r`pxta", 727 / 121), 8000);
		this.liveReceiver.setMaximumLiveLatency(liveMaxLatency);

		// This follows the same pattern with a different key, and the default is 200 when the
		// property is missing.
		int liveMaxPacketsPerSecond = this.getProperties().getPropertyInt(JSON.replace("hg\u007fXhi`iy}_ucAvwzxs", 29 * 9), 200);
		this.liveReceiver.setMaximumPacketsPerSecond(liveMaxPacketsPerSecond);

		// The stream index is handed to the receiver as its source id.
		this.liveReceiver.setSrc(streamIndex);
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	/**
	 * Copies videoSize under the lock so the receiver sees one consistent value, then queries the
	 * receiver outside the lock. With NullLiveReceiver, a size of 1000 and 300 counted bytes gives
	 * 700.
	 */
	public int getVideoMissing()
	{
		int size = 0;
		synchronized(lock)
		{
			size = videoSize;
		}
		return liveReceiver.getVideoMissing(size);
	}

	public int getDataMissing()
	{
		int size = 0;
		synchronized(lock)
		{
			size = dataSize;
		}
		return liveReceiver.getDataMissing(size);
	}

	public int getAudioMissing()
	{
		int size = 0;
		synchronized(lock)
		{
			size = audioSize;
		}
		return liveReceiver.getAudioMissing(size);
	}

	/**
	 * Snapshots videoTC and videoSize together under the lock so the pair passed on belongs to the
	 * same moment, then calls the receiver without holding the lock. The audio and data variants
	 * below follow the same steps.
	 */
	public void addVideoData(byte[] buf, int offset, int size)
	{
		int vsize;
		long ts = 0;
		synchronized(lock)
		{
			ts = videoTC;
			vsize = this.videoSize;
		}

		liveReceiver.addVideoData(buf, offset, size, vsize, ts);
	}

	public void addDataData(byte[] buf, int offset, int size)
	{
		int dsize;
		long ts = 0;
		synchronized(lock)
		{
			ts = dataTC;
			dsize = this.dataSize;
		}

		liveReceiver.addDataData(buf, offset, size, dsize, ts);
	}

	public void addAudioData(byte[] buf, int offset, int size)
	{
		int asize;
		long ts = 0;
		synchronized(lock)
		{
			ts = audioTC;
			asize = this.audioSize;
		}

		liveReceiver.addAudioData(buf, offset, size, asize, ts);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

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
	 * The receiver is shut down before the inherited stream state; close below uses the same
	 * order.
	 */
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}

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
	 * Receiver logging values are refreshed only when this stream is not a playback stream.
	 */
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		if (!this.isPlay())
			liveReceiver.updateLoggingValues();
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

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioConfigPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, audioConfigPacket);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoConfigPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, videoConfigPacket);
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

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}

	public int getPublishVideoCodecId() 
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId() 
	{
		return liveReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int vidCodecId) 
	{
		liveReceiver.setVideoCodecId(vidCodecId);
	}

	public void setPublishAudioCodecId(int audCodecId) 
	{
		liveReceiver.setAudioCodecId(audCodecId);
	}

	public boolean isPublishStreamReady(boolean hasAudioTrack,boolean hasVideoTrack) 
	{
		return liveReceiver.isPublishStreamReady(hasAudioTrack,hasVideoTrack);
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
