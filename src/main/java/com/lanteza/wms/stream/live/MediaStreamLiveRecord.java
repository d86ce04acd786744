/*
 * Records a live stream through MediaStreamRecord while also feeding it to a LiveReceiver. Each
 * audio, video and data buffer first goes to the recording path in the superclass. The inherited
 * timecode and size are then read under the lock and passed with the buffer to the receiver.
 * Query, codec config and flush calls go to the receiver only, while shutdown, close, trim and
 * resetTimecodes act on both sides. A boolean property can leave data packets out of the
 * recording, but they still always reach the receiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{
	/**
	 * Created together with the object, so init can use it without a subclass setting it first.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	protected boolean recordDataPackets = true;
	
	public MediaStreamLiveRecord()
	{
	}
	
	public void init(MediaStreamMap streams, int streamIndex, WMSProperties properties)
	{
		super.init(streams, streamIndex, properties);
		// The receiver is bound to this stream right after the superclass init and before its
		// limits and source id are set.
		liveReceiver.init(this);
		
		// The key is built at runtime by JSON.replace. The receiver gets 8000 when the property is
		// absent, and the next lookup defaults to 200.
		int liveMaxLatency = this.getProperties().getPropertyInt(JSON.replace(",#;(,0\")<.\"#!/;5?1*", 33 * 33), 8000);
		liveReceiver.setMaximumLiveLatency(liveMaxLatency);

		int liveMaxPacketsPerSecond = this.getProperties().getPropertyInt(JSON.replace("kfpYkhghz|@t`@qvyy|", 1159 / 182), 200);
		liveReceiver.setMaximumPacketsPerSecond(liveMaxPacketsPerSecond);
		liveReceiver.setSrc(streamIndex);
		
		// The receiver also acts as this recorder's metadata provider.
		this.setMetaDataProvider(liveReceiver);
		// Reads a boolean property whose key comes from the Base64.subSequence helper, and keeps
		// true as the default when the property is not set.
		recordDataPackets = getProperties().getPropertyBoolean(Base64.subSequence(1072 / 203, "wcdg{nOmyo_qryv`f"), recordDataPackets);
	}
	
	/**
	 * The superclass call runs first, so the timecode and size snapshot is taken only after the
	 * buffer has gone through the recording path.
	 */
	public void addVideoData(byte[] buf, int offset, int size)
	{
		super.addVideoData(buf, offset, size);
		
		long ts = 0;
		int vsize;
		synchronized(lock)
		{
			ts = this.videoTC;
			vsize = this.videoSize;
		}

		liveReceiver.addVideoData(buf, offset, size, vsize, ts);
	}

	/**
	 * When recordDataPackets is false, the buffer skips the recording but is still forwarded to
	 * the receiver.
	 */
	public void addDataData(byte[] buf, int offset, int size)
	{
		if (recordDataPackets)
			super.addDataData(buf, offset, size);
		
		long ts = 0;
		int dsize;
		synchronized(lock)
		{
			ts = this.dataTC;
			dsize = this.dataSize;
		}

		liveReceiver.addDataData(buf, offset, size, dsize, ts);
	}
	
	public void addAudioData(byte[] buf, int offset, int size)
	{
		super.addAudioData(buf, offset, size);
		
		long ts = 0;
		int asize;
		synchronized(lock)
		{
			ts = this.audioTC;
			asize = this.audioSize;
		}

		liveReceiver.addAudioData(buf, offset, size, asize, ts);
	}

	public long getMaxTimecode()
	{
		return this.liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return this.liveReceiver.getPacketCount();
	}
	
	public AMFPacket getLastPacket()
	{
		return this.liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return this.liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return this.liveReceiver.getPlayPackets();
	}

	public void shutdown()
	{
		this.liveReceiver.shutdown();
		super.shutdown();
	}

	/**
	 * Unlike shutdown, this closes the recording side before the receiver.
	 */
	public void close()
	{
		super.close();
		this.liveReceiver.close();
	}

	/**
	 * Trims the recording side first, then the receiver.
	 */
	public void trim()
	{
		super.trim();
		
		this.liveReceiver.trim();
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!this.isPlay())
			liveReceiver.updateLoggingValues();
	}

	public long getTimecodeOffset()
	{
		return this.liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return this.liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return this.liveReceiver.getLastReceivedVideoTC();
	}
	
	public long getLastReceivedDataTC()
	{
		return this.liveReceiver.getLastReceivedDataTC();
	}
	
	public long getLastSentAudioTC()
	{
		return this.liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return this.liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return this.liveReceiver.getLastSentDataTC();
	}
	
	public long getLastFlushAudioTC()
	{
		return this.liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return this.liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return this.liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return this.liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return this.liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return this.liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return this.liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return this.liveReceiver.getFirstPacketTC();
	}
	
	/**
	 * Clears the recording state through resetRecord before resetting the receiver's timecodes.
	 */
	public void resetTimecodes()
	{
		super.resetRecord();
		this.liveReceiver.resetTimecodes();
	}
	
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return this.liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return this.liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioConfigPacket)
	{
		this.liveReceiver.addAudioCodecConfigPacket(timecode, audioConfigPacket);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoConfigPacket)
	{
		this.liveReceiver.addVideoCodecConfigPacket(timecode, videoConfigPacket);
	}
	
	public void flush()
	{
		this.liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		this.liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		this.liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		this.liveReceiver.startDataPacket();
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return this.liveReceiver.getLiveStreamPacketizer(name);
	}

	public int getPublishVideoCodecId() 
	{
		return this.liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId() 
	{
		return this.liveReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int vidCodecId) 
	{
		this.liveReceiver.setVideoCodecId(vidCodecId);
	}

	public void setPublishAudioCodecId(int audCodecId) 
	{
		this.liveReceiver.setAudioCodecId(audCodecId);
	}
	
	public boolean isPublishStreamReady(boolean hasAudioTrack,boolean hasVideoTrack) 
	{
		return liveReceiver.isPublishStreamReady(hasAudioTrack,hasVideoTrack);
	}
}
