/*
 * Turns AAC frames from AMF packets into RTP packets with an AU-header section. Millisecond
 * timecodes are converted to sample-rate units, small frames are grouped into one packet, and
 * frames too large for a packet are split. handleAMFPacket sends any due RTCP, then queues the
 * frame in pendingFragments or flushes. writeAggregatedFragments turns the queue into one
 * PendingBlock, which the base writePendingBlocks sends. getDescribeInfo builds the SDP and can
 * preset the timescale used by later packets.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{

	/**
	 * Limit on AU headers plus audio, not counting the 12-byte RTP header.
	 */
	protected int maxPacketSize = 1360;
	
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int maxAudioGroupSize = 4;
	/**
	 * pendingCount, pendingSize and pendingTimecode describe the queued group, track
	 * pendingFragments, and are reset together after every flush.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;
	/**
	 * Stays -1 until set from codec config or getDescribeInfo; frames arriving while it is not
	 * positive are dropped.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;

	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean inited = false;
	
	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = 96;
	}
		
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket mediaPacket, long timecode)
	{
		int sendByteCount = 0;
		
		// The group size is read from stream properties once, on the first packet.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					maxAudioGroupSize = props.getPropertyInt(JSON.replace("", 5*39), maxAudioGroupSize);
				}
			}
			inited = true;
		}
		 

		int byteCount = rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, mediaPacket, timecode);
		sendByteCount += byteCount;
		
		try 
		{
			if (mediaPacket.getSize() >= 4)
			{
				int firstByte = mediaPacket.getFirstByte();
				mediaPacket.getSecondByte();
				FLVUtils.getAudioCodec(firstByte);
				boolean isConfigPacket = FLVUtils.isAudioCodecConfig(mediaPacket);
				
				if (!isConfigPacket)
				{
					// Sample rate, channels and samples per frame come from the stream's codec
					// config; decoding starts at offset 2 to skip the two leading bytes.
					if (timescale < 0)
					{
						AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(timecode);
						if (audioCodecConfigPacket != null && audioCodecConfigPacket.getSize() >= 4)
						{
							byte[] configData = audioCodecConfigPacket.getData();
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configData, 2);
							if (aacFrame != null)
							{
		    	    			timescale = aacFrame.getSampleRate();
		    	    			channels = aacFrame.getChannels();
		    	    			sampleCount = aacFrame.getSampleCount();
							}
						}
	    	    	}
					
					if (timescale > 0)
					{
						long timecodeTimescale = Math.round((double)timecode*timescale/1000);
						
						// convert timecode from timescale back to milliseconds and compare against the timecode passed in. if +- 1 millisecond we're ok
						if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
						{
							long expectedTimecodeTimescale = lastAACTimecode+sampleCount;
							long expectedTimecode = Math.round((double)expectedTimecodeTimescale*1000/(double)lastAACSampleRate);
							int diff = (int)Math.abs(expectedTimecode-timecode);
							if (diff <= 1)
							{
								timecodeTimescale = expectedTimecodeTimescale;
								lastAACTimecode = timecodeTimescale;
							}
							else
							{
								lastAACTimecode = Math.round((double)timecode*lastAACSampleRate/1000);
							}
						}
						else
						{
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round((double)timecode*lastAACSampleRate/1000);
						}
						
						byte[] buffer = mediaPacket.getData();
						int bufferOffset = 2;
						int bufferLen = mediaPacket.getSize()-bufferOffset;
						
						byte[] pendingBuf;
						
						int bufferLenBits = bufferLen << 3;
						
						// A frame that can't fit with its 4 bytes of AU headers is fragmented,
						// after any queued group is sent so order is kept.
						if (4 + bufferLen > maxPacketSize)
						{
							writeAggregatedFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
							sendByteCount += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
							
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;
							
							// fragment the packet
							int chunkSize = maxPacketSize-2-2;
							int packetCount = (bufferLen/chunkSize)+((bufferLen%chunkSize) > 0? 1 : 0);
							chunkSize = (bufferLen/packetCount)+((bufferLen%packetCount) > 0? 1 : 0);
							int packetNumber=0;
							int chunkOffset=0;
							int chunkLen;
							
							do  
							{
								chunkLen = chunkSize;
								if (chunkOffset+chunkLen > bufferLen)
									chunkLen = bufferLen-chunkOffset;
								
								// Each fragment has a 16-bit AU-headers-length and one AU header
								// holding the whole frame's bit length. All share a truncated,
								// unsmoothed timestamp, and only the last gets the marker.
								pendingBuf = new byte[RTPPacketizerBase.RTPHEADERSIZE + 4 + chunkLen];
								addPendingBlock(new RTPPacketizerBase.PendingBlock(pendingBuf, pendingBuf.length, (timecode*timescale)/1000));
								BufferUtils.intToByteArray(16, pendingBuf, RTPPacketizerBase.RTPHEADERSIZE+0, 2);
								BufferUtils.intToByteArray(bufferLenBits, pendingBuf, RTPPacketizerBase.RTPHEADERSIZE+2, 2);
								System.arraycopy(buffer, bufferOffset+chunkOffset, pendingBuf, RTPPacketizerBase.RTPHEADERSIZE+4, chunkLen);
								packetNumber++;
								chunkOffset+=chunkLen;
							}
							while (chunkOffset < bufferLen);

			    			sendByteCount += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
						}
						else
						{
							int estimatedPayloadSize;

							// if we're at our count limit 
							// or if adding the new buffer exceeds packet size, flush what we have outstanding.
							estimatedPayloadSize = 2 + (2 * (pendingCount+1)) + (pendingSize+bufferLen);
							if (pendingCount >= maxAudioGroupSize || estimatedPayloadSize > maxPacketSize)
							{
								writeAggregatedFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
				    			sendByteCount += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
								
							}
							

							pendingFragments.add(new PacketFragment(buffer, bufferOffset, bufferLen));
							pendingCount++;
							pendingSize+=bufferLen;
							if (pendingTimecode < 0)
								pendingTimecode = timecodeTimescale;
						}
					}
				}	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.subSequence(38+49, ""), e);
		}
		
		
		return sendByteCount;
	}

	/**
	 * Builds one PendingBlock without sending it; the header uses the caller's count, which
	 * matches the list because each add increments it.
	 */
	private final void writeAggregatedFragments(OutputStream outputStream, int pendingFragmentCount, int fragmentCumulativeSize,long baseTimecode)
    {
    	// aggregate frame
		byte[] pendingBuf;
		int pendingCount = pendingFragments.size();
		if (pendingCount > 0)
		{
			int fragmentOffset = RTPPacketizerBase.RTPHEADERSIZE;
			int pendingSize = fragmentOffset+2+(2*pendingFragmentCount)+fragmentCumulativeSize;
			pendingBuf = new byte[pendingSize];
			addPendingBlock(new PendingBlock(pendingBuf, pendingBuf.length, baseTimecode));
			
			// write AU headers length in bits
			BufferUtils.intToByteArray(2*pendingFragmentCount << 3, pendingBuf, fragmentOffset, 2);
			fragmentOffset+=2;
			
			int i=0;
			// write packet headers
			for(i=0;i<pendingCount;i++)
			{
				PacketFragment packetFragment = pendingFragments.get(i);
				// Shifting by 3 puts the length in the upper 13 bits of the 16-bit AU header, with
				// the low 3 bits zero.
				int fragmentLen = packetFragment.getLen() << 3;
				BufferUtils.intToByteArray(fragmentLen, pendingBuf, fragmentOffset, 2);
				fragmentOffset+=2;
			}
			
			// write packet payload
			for(i=0; i<pendingCount; i++)
			{
				PacketFragment packetFragment = pendingFragments.get(i);
				System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), pendingBuf, fragmentOffset, packetFragment.getLen());
				fragmentOffset+=packetFragment.getLen();
			}
			
			pendingFragments.clear();
		}
    }
	
	/**
	 * Returns the bytes sent, or 0 when nothing is queued; without this call the last group stays
	 * queued.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int packetCount = 0;
		if (this.pendingCount > 0)
		{
			writeAggregatedFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
			packetCount += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}

		return packetCount;
	}
	
	/**
	 * Channels are reset and the passed timescale taken; the config's rate applies only when that
	 * is not positive, and a positive value makes handleAMFPacket skip its config lookup.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket metaDataPacket, AMFPacket audioSetupPacket, int bitrate, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		channels = 0;
		this.timescale = timescale;
		
    	try
		{
    		long startTime = metaDataPacket == null ? 0 : metaDataPacket.getAbsTimecode();
    		// Without a usable setup packet, a single zero byte is hex-encoded into the SDP;
    		// otherwise the setup packet minus its first two bytes is used.
    		byte[] configData = new byte[1];

    		if (audioSetupPacket != null && audioSetupPacket.getSize() >= 4)
    		{
    			configData = new byte[audioSetupPacket.getSize()-2];
    			System.arraycopy(audioSetupPacket.getData(), 2, configData, 0, configData.length);
    			
    			AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configData, 0);
    			if (aacFrame != null)
    			{
	    			if (this.timescale <= 0)
		    			this.timescale = aacFrame.getSampleRate();
	    			channels = aacFrame.getChannels();
    			}
    		}
    		
    		// Even on error, whatever was appended is still returned.
    		sdpStr.append(Base64.subSequence(299/55, "") + sdpTypeId + Base64.subSequence(1066/215, "") + this.timescale + "" + channels + Base64.subSequence(337/74, ""));
    		sdpStr.append(Base64.subSequence(381/89, "") + sdpTypeId + JSON.replace("", 652/182) + BufferUtils.encodeHexString(configData) + JSON.replace("", 951/196));
 		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.replace("", 34+37), e);
		}
		
		RTPDescribeInfo rtpInfo = new RTPDescribeInfo();
		rtpInfo.setSDPStr(sdpStr.toString());
		rtpInfo.setTimescale(this.timescale);
		rtpInfo.setChannels(channels);
		rtpInfo.setSDPTypeId(sdpTypeId);
		
		return rtpInfo;
	}
	
	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
	
}
