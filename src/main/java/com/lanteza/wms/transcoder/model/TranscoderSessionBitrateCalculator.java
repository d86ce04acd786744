/*
 * Estimates a stream's audio and video bitrates, from onMetaData datarates or from packet sizes
 * over timecode gaps. handlePacket routes type 18 packets to the metadata reader and 8 and 9 to
 * per-type accumulators, skipping codec config packets. Calculation ends once both metadata rates
 * are known or the wall-clock window since the first packet has passed. The getters prefer
 * metadata rates over measured ones, and init applies property overrides to the window and gap
 * limits.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator 
{
	/**
	 * Each packet's size is counted against the gap to the following packet, so the newest
	 * packet's bytes are not yet included.
	 */
	class CalculatorValues
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		long totalBytes = -1;
		long totalDuration = -1;
		int defaultDuration = 30;
		int maxDuration = 1000;
		String contextName = "";
		
		public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
		{
			long timecode = amfPacket.getAbsTimecode();
			int size = amfPacket.getSize();
			long duration = -1;

			if (firstTimecode < 0)
			{
				firstTimecode = timecode;
			}
			else
			{
				// Backward gaps and gaps above maxDuration count as defaultDuration, so a timecode
				// jump cannot stretch the total: with maxDuration 1000, a 5000 ms gap counts as
				// 30.
				duration = timecode - lastTimecode;
				if (duration < 0)
				{
					duration = defaultDuration;
				}
				else if (duration > maxDuration)
					duration = defaultDuration;
				
				totalDuration += duration;
				totalBytes += (long)lastSize;
			}
			
			lastTimecode = timecode;
			lastSize = size;
		}
		
		/**
		 * Bits per second from bytes and milliseconds, truncated: 37,500 bytes over 3,000 ms gives
		 * 37500*8*1000/3000 = 100,000. Returns 0 while totalDuration is not positive, as before
		 * the second packet.
		 */
		public long getBitrate()
		{
			long bitrate = 0;
			if (totalDuration > 0)
			{
				bitrate = (totalBytes * 8 * 1000) / totalDuration;
			}
			return bitrate;
		}
	}
	
	protected boolean calculating = true;
	protected long startTimecode = -1;
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;
	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;
	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;
	
	public TranscoderSessionBitrateCalculator()
	{
	}
	
	/**
	 * Each property read falls back to the current value, so unset properties keep the defaults
	 * above.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		WMSProperties props = liveStreamTranscoder.getProperties();
		bitrateCalculatorDuration = props.getPropertyInt(JSON.replace("", 61 - 41), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(Base64.subSequence(115 + 3, ""), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(JSON.replace("", 30 - -31), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration	= props.getPropertyInt(Base64.subSequence(3 * 21, ""), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration	= props.getPropertyInt(Base64.subSequence(105 + 111, ""), bitrateCalculatorMaxVideoDuration);

		String contextName = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
		
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.contextName = contextName+JSON.replace("", -15 - 40);
		
		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.contextName = contextName+Base64.subSequence(63 + 74, "");
	}
	
	/**
	 * Datarates are scaled by 1024 and cast to int, so 128 becomes 131072; a rate that is not
	 * positive leaves the earlier state unchanged.
	 */
	public void inspectOnMetaData(IMediaStream stream, AMFPacket packet)
	{
		OnMetadataBasic omd = FLVUtils.getOnMetadataData(packet);
		if (omd != null)
		{
			if (omd.audiodatarate > 0)
			{
				this.haveAudioDataRate = true;
				this.audioDataRate = (int)(omd.audiodatarate * 1024);
			}
			if (omd.videodatarate > 0)
			{
				this.haveVideoDataRate = true;
				this.videoDataRate = (int)(omd.videodatarate * 1024);
			}
		}
	}
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		long currentTime = System.currentTimeMillis();
		
		// startTimecode is the wall-clock time of the first packet, not a media timecode.
		if (startTimecode < 0)
			startTimecode = currentTime;
		
		switch(amfPacket.getType())
		{
			case 18:
				inspectOnMetaData(stream, amfPacket);
				break;
				
			case 8:
				if (FLVUtils.isAudioCodecConfig(amfPacket) == false)
					audioValues.handlePacket(stream, amfPacket);
				break;
				
			case 9:
				if (FLVUtils.isVideoCodecConfig(amfPacket) == false)
					videoValues.handlePacket(stream, amfPacket);
				break;
		}
		
		// && binds before ||, so calculating stops when both metadata rates are known, or when
		// more than bitrateCalculatorDuration ms have passed since the first packet, e.g. 3001 ms
		// against the default 3000. Nothing here sets it back to true, and packets are still
		// counted afterwards.
		if (haveAudioDataRate && haveVideoDataRate || (currentTime - startTimecode) > bitrateCalculatorDuration)
		{
			calculating = false;
		}
	}

	public boolean isCalculating()
	{
		return this.calculating;
	}
	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}
	
	public long getVideoBitrate()
	{
		if (haveVideoDataRate)
			return this.videoDataRate;
		return videoValues.getBitrate();
	}
	public long getAudioBitrate()
	{
		if (haveAudioDataRate)
			return this.audioDataRate;
		return audioValues.getBitrate();
	}
}
