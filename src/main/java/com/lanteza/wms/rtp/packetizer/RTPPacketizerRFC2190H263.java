/*
 * Splits FLV video packets with codec id 9 into RTP packets, each with a 2-byte payload header,
 * and builds the SDP map line for the track. handleAMFPacket sends any RTCP report first, converts
 * the timecode with the track's timescale, then queues and writes every fragment of one frame with
 * the same timecode.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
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

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Limit for payload header plus frame data per packet, so each carries up to 1436 data bytes;
	 * the 12-byte RTP header comes on top.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;

	public RTPPacketizerRFC2190H263()
	{
		sdpTypeId=96;
	}

	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long absTimecode) 
	{
		int packetsSent = 0;

		packetsSent+=rtcpSender.sendRTCP(outStream, this, stream, track, amfPacket, absTimecode);

		try
		{
			if (amfPacket.getSize() < 2)
				return packetsSent;

			int h263Header = amfPacket.getFirstByte();
			amfPacket.getSecondByte();

	        if (FLVUtils.getVideoCodec(h263Header) != 9)
	            return packetsSent;

	        byte[] dataBuffer = amfPacket.getData();
	    	
	    	// Frame data starts after the first three bytes of the FLV packet.
	    	int dataOffset = 3;
	    	int dataLen = amfPacket.getSize()-dataOffset;
			
			int timescale = track.getTimescale();
			// Integer division truncates, e.g. 1001 ms at 90000 gives 90090 ticks.
			long timecode =  absTimecode * timescale / 1000;
			
			int destPayloadMaxLength = maxPacketSize-2;
			int payloadOffset = 0;
			
			// The do-while sends at least one packet, even when no frame data follows the three
			// header bytes. E.g. 3000 data bytes make packets of 1436, 1436 and 128 bytes.
			do
			{
				int payloadLen = destPayloadMaxLength;
				if (payloadLen > (dataLen-payloadOffset))
					payloadLen = (dataLen-payloadOffset);
				
				int pendingBufferLength = 12 + 2 + payloadLen; //rtp header + payload header + h263 payload
				byte[] pendingBuffer = new byte[pendingBufferLength];
				// queue to send after RTCP packet is sent
				RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(pendingBuffer, pendingBufferLength, timecode);
				addPendingBlock(pendingBlock);

				int pos=12;
				
				// 2-byte payload header; 0x04 in the first byte marks the first fragment of the frame
				pendingBuffer[pos] = (byte)(payloadOffset == 0 ? 4 : 0);
				pos+=2;
				    
			    System.arraycopy(dataBuffer, dataOffset + payloadOffset, pendingBuffer, pos, payloadLen);

				payloadOffset += payloadLen;
			}
			while (payloadOffset < dataLen);

			packetsSent+=writePendingBlocks(outStream, track, sdpTypeId);
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.replace("", 27 * 19), e);
		}

		return packetsSent;
	}

	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket queuedH263Packet, AMFPacket h263CodecConfigPacket, int segmentNumber, int newTimecodeSource)
	{
		StringBuffer sdpBuffer = new StringBuffer();

		// Falls back to 90000 ticks per second when the caller gives no positive rate.
		int timescale=newTimecodeSource;
		if (timescale <= 0)
			timescale=90000;

		try
		{
			sdpBuffer.append(Base64.subSequence(12 - 8, "") + sdpTypeId + JSON.replace("", 261 / 56) + timescale + JSON.replace("", -16 - -31));
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.replace("", 33 * 25), e);
		}

		RTPDescribeInfo describeinfo = new RTPDescribeInfo();
		describeinfo.setSDPStr(sdpBuffer.toString());
		describeinfo.setTimescale(timescale);
		describeinfo.setSDPTypeId(sdpTypeId);
		
		return describeinfo;
	}
	
}
