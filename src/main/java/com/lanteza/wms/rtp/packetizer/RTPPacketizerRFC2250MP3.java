/*
 * Splits FLV MP3 audio packets into RTP packets, each starting with a 4-byte header whose last two
 * bytes give the fragment's offset in the frame, and builds the SDP map line. handleAMFPacket
 * sends any RTCP report first and times packets with the track's timescale. getDescribeInfo fills
 * the timescale and channels fields by parsing the MP3 frame header at the start of a queued
 * packet.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limit for the 4-byte payload header plus MP3 data, so each packet carries up to 1356 data
	 * bytes.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerRFC2250MP3()
	{
		// 14 is the static RTP payload type for MPEG audio.
		sdpTypeId=14;
	}

	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long absTimecode) 
	{
		int packetsSent = 0;

		packetsSent+=rtcpSender.sendRTCP(outStream, this, stream, track, amfPacket, absTimecode);

		try
		{
			if (amfPacket.getSize() < 2)
				return packetsSent;

			int soundFormat = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

	        // FLV sound format 2 is MP3; other formats are ignored.
	        if (soundFormat != 2)
	            return packetsSent;

	        byte[] dataBuffer = amfPacket.getData();
	    	
	    	// MP3 data follows the single FLV audio tag byte.
	    	int dataOffset = 1;
	    	int dataLen = amfPacket.getSize()-dataOffset;
			
			// This local hides the field and comes from the track, so the value getDescribeInfo
			// sets is not used here.
			int timescale = track.getTimescale();
			long timecode =  absTimecode * timescale / 1000;

			int destPayloadMaxLength = maxPacketSize-4;
			int payloadOffset = 0;
			
			// E.g. a 3000-byte frame gives offsets 0, 1356 and 2712 with 1356, 1356 and 288 data
			// bytes, all with the same timecode.
			do
			{
				int payloadLen = destPayloadMaxLength;
				if (payloadLen > (dataLen-payloadOffset))
					payloadLen = (dataLen-payloadOffset);
				
				int pendingBufferLength = 12 + 4 + payloadLen;
				byte[] pendingBuffer = new byte[pendingBufferLength];
				// queue to send after RTCP packet is sent
				RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(pendingBuffer, pendingBufferLength, timecode);
				addPendingBlock(pendingBlock);

				int pos=12;
				
				// mbz (2 bytes) + frag_offset (2 bytes)
				pos+=2;
				// Offset of this fragment's first byte within the frame.
				BufferUtils.intToByteArray(payloadOffset, pendingBuffer, pos, 2);
				pos+=2;
				    
			    System.arraycopy(dataBuffer, dataOffset + payloadOffset, pendingBuffer, pos, payloadLen);

				payloadOffset += payloadLen;
			}
			while (payloadOffset < dataLen);

			packetsSent+=writePendingBlocks(outStream, track, sdpTypeId);
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.subSequence(-4 - 13, ""), e);
		}

		return packetsSent;
	}

	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket queuedAudioPacket, AMFPacket aacCodecConfigPacket, int segmentNumber, int newTimecodeSource)
	{
		StringBuffer sdpBuffer = new StringBuffer();

		channels = 0;
		timescale = newTimecodeSource;
		
		try
		{
			// Without a queued packet the timescale stays as passed in and channels stays 0.
			if (queuedAudioPacket != null)
			{
		        byte[] dataBuffer = queuedAudioPacket.getData();
		    	
		    	int dataOffset = 1;
		    	int dataLen = queuedAudioPacket.getSize()-dataOffset;
		    	// The four bytes after the FLV tag byte are read as the MP3 frame header; a packet
		    	// shorter than five bytes makes the copy throw, leaving the SDP string empty.
		    	byte[] bytes=new byte[4];
				System.arraycopy(dataBuffer, dataOffset, bytes, 0, bytes.length);
		    	MP3HeaderData mhdr = new MP3HeaderData();
		        // A zero result means no frame sync was found, leaving channels 0 and the
		        // timescale as passed in.
		        int h = MP3BufferedDecoder.syncHeader((byte)0x00, bytes, mhdr);
		        if (h != 0)
		        {
			        MP3BufferedDecoder.decodeHeader(h, 0, mhdr);
			        // The caller's rate wins; the header's sample frequency is used only if it is
			        // not positive.
			        if (timescale <= 0)
			        	timescale = MP3BufferedDecoder.frequency(mhdr);

			        // channel mode 3 is mono, the others are two-channel modes
			        channels = 0;
					switch (mhdr.h_mode)
					{
					case 0:
						channels = 2;
						break;
					case 1:
						channels = 2;
						break;
					case 2:
						channels = 2;
						break;
					case 3:
						channels = 1;
						break;
					}
			    }
			}

			sdpBuffer.append(JSON.replace("", 116 + 6) + sdpTypeId + JSON.replace("", 17 - 23) + timescale + "" + channels + Base64.subSequence(49 * 7, ""));
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(JSON.replace("", 40 + 82), e);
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
