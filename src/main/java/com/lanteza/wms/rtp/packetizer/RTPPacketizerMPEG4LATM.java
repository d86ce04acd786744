/*
 * Packs AAC frames from FLV audio packets into RTP packets carrying LATM payloads, and builds the
 * SDP description for the track. handleAMFPacket sends any RTCP report first. It then learns the
 * sample rate and frame sample count from the stream's codec config and turns the millisecond
 * timecode into sample ticks, with a smoothing step. Finally it puts the LATM length bytes in
 * front of the frame and queues it for writing. getDescribeInfo resets and refills the timescale,
 * channels and sampleCount fields, so a positive timescale it leaves stops handleAMFPacket from
 * reading the codec config again.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Sample rate in ticks per second; -1 until learned from the codec config or set by
	 * getDescribeInfo, and handleAMFPacket sends nothing while it is not positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, the step used to predict the next RTP timecode; 1024 until the codec
	 * config says otherwise.
	 */
	protected int sampleCount = 1024;
	/**
	 * Rate and tick timecode of the previous frame, kept so each new timecode can be predicted as
	 * the last one plus sampleCount.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	public RTPPacketizerMPEG4LATM()
	{
		sdpTypeId=96;
	}

	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long absTimecode) 
	{
		int packetsSent = 0;

		packetsSent+=rtcpSender.sendRTCP(outStream, this, stream, track, amfPacket, absTimecode);

		try
		{
			// Packets under four bytes are dropped without sending any RTP data.
			if (amfPacket.getSize() < 4)
				return packetsSent;

			int aacPacketType = amfPacket.getFirstByte();
			int aacHeader = amfPacket.getSecondByte();
			// For FLV codec id 10 (AAC) only packet type 1, raw frame data, is sent; type 0 is the
			// codec config and is skipped here.
			if (FLVUtils.getAudioCodec(aacPacketType) == 10 && aacHeader != 0x01)
				return packetsSent; 

			if (timescale < 0)
			{
				AMFPacket aacCodecHeaderPacket = stream.getAudioCodecConfigPacket(absTimecode);   //make sure AAC codec config created
				if (aacCodecHeaderPacket != null && aacCodecHeaderPacket.getSize() >= 4)
				{
					// The config bytes start after the two FLV header bytes; since this runs while
					// timescale is negative, a missing or undecodable config is retried on later
					// packets.
					AACFrame frame = AACUtils.decodeAACCodecConfig(aacCodecHeaderPacket.getData(), 2);
					if (frame != null)
					{
						timescale = frame.getSampleRate();
						channels = frame.getChannels();
						sampleCount = frame.getSampleCount();
					}
				}
			}
			
			if (timescale <= 0)
				return packetsSent;
			
			// Millisecond time scaled to sample ticks, e.g. 1000 ms at 44100 Hz gives 44100.
			long timecode = Math.round(absTimecode * timescale / 1000.0);
			
			// audio timecode correction
			if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
			{
				// Predicts the next tick as last plus one frame; if that maps back within 1 ms of
				// the incoming time it is used, so ticks step by exactly sampleCount despite
				// millisecond rounding. E.g. at 44100 Hz, last tick 0 and 23 ms in: 1024 ticks is
				// round(23.22)=23 ms, diff 0, so 1024 is sent instead of round(23*44.1)=1014.
				long originalTimestamp = lastAACTimecode + sampleCount;
				int timecodeMSDiff = (int)Math.abs(Math.round(originalTimestamp * 1000.0 / lastAACSampleRate) - absTimecode);
				if (timecodeMSDiff <= 1)
				{
					timecode = originalTimestamp;
					lastAACTimecode = timecode;
				}
				else
				{
					// Too far from the prediction, e.g. after a gap: resync to the tick computed
					// from the incoming time, which is also the timecode sent.
					lastAACTimecode = Math.round(absTimecode * lastAACSampleRate / 1000.0);
				}
			}
			else
			{
				// First frame, or the rate changed: nothing to predict from, so tracking starts
				// from the computed tick.
				lastAACSampleRate = timescale;
				lastAACTimecode = Math.round(absTimecode * lastAACSampleRate / 1000.0);
			}

			// Frame data starts after the FLV audio tag byte and the AAC packet type byte.
			int audioFrameBufferOffset = 2;
			
			int audioFrameBufferLength = amfPacket.getSize() - audioFrameBufferOffset;
			// Six bytes fit frames up to 1529 bytes (five 0xFF plus 254); a longer frame overruns
			// this array and lands in the catch block, so that frame is not sent.
			byte[] aacAUHeaderBuffer = new byte[6];
			int aacAUHeaderByteCount = 0;

			// One 0xFF per full 255 and a last byte with the rest, e.g. 300 gives FF 2D; a rest of
			// exactly 255 needs FF 00 to end, so 255 gives FF 00 and 510 gives FF FF 00.
			int x = audioFrameBufferLength;
			
			// write length byte(s)
			while(x > 255)
			{
				aacAUHeaderBuffer[aacAUHeaderByteCount++] = (byte) 0xff;
				x = x - 255;
			}
			if(x == 255)
			{
				aacAUHeaderBuffer[aacAUHeaderByteCount++] = (byte) 0xff;
				aacAUHeaderBuffer[aacAUHeaderByteCount++] = (byte) 0x00;
			}
			else
			{
				aacAUHeaderBuffer[aacAUHeaderByteCount++] = (byte) x;
			}

			// Twelve bytes are left for the RTP header ahead of the length bytes and frame data.
			int pendingBufferLength = 12 + aacAUHeaderByteCount + audioFrameBufferLength;
			byte[] pendingBuffer = new byte[pendingBufferLength];
			// queue to send after RTCP packet is sent
			RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(pendingBuffer, pendingBufferLength, timecode);
			addPendingBlock(pendingBlock);
			
			System.arraycopy(aacAUHeaderBuffer, 0, pendingBuffer, 12, aacAUHeaderByteCount);
			System.arraycopy(amfPacket.getData(), audioFrameBufferOffset, pendingBuffer, 12+aacAUHeaderByteCount, audioFrameBufferLength);

			packetsSent += writePendingBlocks(outStream, track, sdpTypeId);
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.replace("", 9 - 35), e);
		}

		return packetsSent;
	}

	/**
	 * Returns 0: handleAMFPacket writes its queued blocks on each call, so no flush step is done
	 * here.
	 */
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}
	
	/**
	 * Values come from the stream's RTP audio track when its transport entry matches, then from
	 * the AAC codec config packet, with fixed defaults for the rest; an exception is logged and
	 * whatever SDP was built so far is returned.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket queuedAACPacket, AMFPacket aacCodecConfigPacket, int segmentNumber, int newTimecodeSource)
	{
		StringBuffer sdpBuffer = new StringBuffer();

		// Resets shared state: timescale starts from the caller's value and channels from 0, and
		// later handleAMFPacket calls see these.
		channels = 0;
		timescale = newTimecodeSource;
		
		try
		{
			long timecode = (queuedAACPacket == null) ? 0 : queuedAACPacket.getAbsTimecode();
			
	        String queuedAACConfig = null;
	        int queuedAACBitrate = 0;
	        int aacCoderProfile = -1;
	        // Defaults kept when no track info is read; a value of -1 drops that field from the
	        // fmtp string below.
	        int aacVersion = 15;
	        int aacCoderId = 2;
	        int trackTimescale = -1;
	        int trackChannelCount = -1;


	        if (stream != null)
			{
				// take DESCRIBE data from the stream's audio track when it is present
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						// Track info is read only when the transport entry matches; otherwise
						// every value keeps its default and the config is built locally.
						String transport = audioTrack.getTrackInfo(Base64.subSequence(690 / 208, ""));
						if (transport != null && transport.equalsIgnoreCase(JSON.replace("", -16 - 24)))
						{
							// A missing entry sets -1 so the field is omitted; an unparsable one
							// keeps the default, and the same holds for the entries below.
							String sampleRateStr = audioTrack.getTrackInfo(Base64.subSequence(59 + 100, ""));
							if (sampleRateStr != null)
							{
								try
								{
									queuedAACBitrate = Integer.parseInt(sampleRateStr);
								}
								catch (Exception e) {}
							}
							else
								queuedAACBitrate = -1;
							
							queuedAACConfig = audioTrack.getTrackInfo(Base64.subSequence(23 * 31, ""));
							
							String aacCoderProfileStr = audioTrack.getTrackInfo(JSON.replace("", 70 + 38));
							if (aacCoderProfileStr != null)
							{
								try
								{
									aacCoderProfile = Integer.parseInt(aacCoderProfileStr);
								}
								catch (Exception e) {}
							}
							else
								aacCoderProfile = -1;
							
							String aacVersionStr = audioTrack.getTrackInfo(JSON.replace("", 21 * 33));
							if (aacVersionStr != null)
							{
								try
								{
									aacVersion = Integer.parseInt(aacVersionStr);
								}
								catch (Exception e) {}
							}
							else
								aacVersion = -1;					

							String aacCoderIdStr = audioTrack.getTrackInfo(JSON.replace("", 63 - -46));
							if (aacCoderIdStr != null)
							{
								try
								{
									aacCoderId = Integer.parseInt(aacCoderIdStr);
								}
								catch (Exception e) {}
							}
							else
								aacCoderId = -1;
							
							// When positive, the track's timescale and channel count replace the
							// config values further down.
							trackTimescale = audioTrack.getTimescale();
							trackChannelCount = audioTrack.getChannelCount();
							
						}
					}
				}
			}

	        // Defaults for object type 2, rate index 4 and two channels, replaced by the codec
	        // config packet if it decodes.
	        int sampleRateIndex = 4;
	        int channelConfig = 2;
	        int profileObjectType = 2;
	        int frameLengthFlag = 0;
	        int muxSlotLengthCoded = 255;


	        byte[] codecConfigBuffer = new byte[1];
	        if (aacCodecConfigPacket != null && aacCodecConfigPacket.getSize() >= 4)
			{
				// Copies the config without the two FLV header bytes; the 1-byte default array
				// stays only when there is no usable packet.
				codecConfigBuffer = new byte[aacCodecConfigPacket.getSize() - 2];
				System.arraycopy(aacCodecConfigPacket.getData(), 2, codecConfigBuffer, 0, codecConfigBuffer.length);

				AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfigBuffer, 0);
				if (frame != null)
				{
					// The caller's timescale wins; the config rate is used only if it was not
					// positive.
					if (timescale <= 0)
						timescale = frame.getSampleRate();
					channels = frame.getChannels();
					
					profileObjectType = frame.getProfileObjectType();
			        sampleRateIndex = frame.getRateIndex();
			        channelConfig = frame.getChannelIndex();
			    }
			}
	        
	        // no config from the track: build a default LATM config
	        if (queuedAACConfig == null)
	        {
				// Packs 48 bits into six bytes: fixed leading fields, the 5-bit object type, 4-bit
				// rate index and 4-bit channel config, fixed flags, the 8-bit value 255 and 6 zero
				// bits, then hex-encodes them for the config field.
				byte[] latmConfig = new byte[6];
				BitWriter bw = new BitWriter(latmConfig);

				bw.putInt(1, 0);			            
				bw.putInt(1, 1);
						 
				bw.putInt(6, 0);
				bw.putInt(4, 0);						    
				bw.putInt(3, 0);
					
				
				bw.putInt(5, profileObjectType);
				bw.putInt(4, sampleRateIndex);
				bw.putInt(4, channelConfig);

				bw.putInt(3, frameLengthFlag);
				bw.putInt(1, 0);
				bw.putInt(1, 0);
						    
				bw.putInt(1, 0);
				bw.putInt(8, muxSlotLengthCoded);
						    
				bw.putInt(6, 0);
				queuedAACConfig = BufferUtils.encodeHexString(latmConfig);
	        }
	        		
	        if (trackTimescale > 0)
	        {
	        	// A track rate above the config rate doubles sampleCount, e.g. 1024 becomes 2048
	        	// for 48000 against 24000; the track rate and channel count then replace the
	        	// config ones.
	        	if (trackTimescale > timescale)
	        		sampleCount = sampleCount << 1;
	        	timescale = trackTimescale;
	        	channels = trackChannelCount;
	        }
						
			// The map line joins payload type, timescale and channel count.
			sdpBuffer.append(JSON.replace("", -7 - 46) + sdpTypeId + JSON.replace("", 26 + 93) + timescale + "" + channels + Base64.subSequence(21 * 49, ""));
			
			String fmtString = "";
			
			if (aacVersion >= 0)
				fmtString += Base64.subSequence(-60 - 32, "") + aacVersion;

			if (aacCoderId >= 0)
				fmtString += JSON.replace("", 17 * 15) + aacCoderId;

			if (queuedAACBitrate >= 0)
				fmtString += JSON.replace("", 425 / 76) + queuedAACBitrate;

			if (queuedAACConfig != null)
				fmtString += JSON.replace("", 55 * 3) + queuedAACConfig.toUpperCase();

			if (aacCoderProfile >= 0)
				fmtString += JSON.replace("", 6 + 23) + aacCoderProfile;

			// Drops the first character, the prefix of whichever part was added first.
			if (fmtString.length() > 0)
				fmtString = fmtString.substring(1);

			sdpBuffer.append(JSON.replace("", 810 / 205) + sdpTypeId + " " + fmtString + JSON.replace("", 81 + 19));
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.replace("", -1 - -32), e);
		}

		// Built even after an exception, so callers always get an object with the current
		// timescale and channels.
		RTPDescribeInfo describeinfo = new RTPDescribeInfo();
		describeinfo.setSDPStr(sdpBuffer.toString());
		describeinfo.setTimescale(timescale);
		describeinfo.setChannels(channels);
		describeinfo.setSDPTypeId(sdpTypeId);
		
		return describeinfo;
	}
}
