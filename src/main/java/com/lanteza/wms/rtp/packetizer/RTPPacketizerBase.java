/*
 * Shared RTP packetizing core: subclasses queue PendingBlock buffers with their first 12 bytes
 * left free. writePendingBlocks fills an RTP header into each, sends it through the RTPTrack and
 * updates the counters used for RTCP. sequence persists across batches, and init must run before
 * subclasses use rtcpSender.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;
	
	protected class PendingBlock
	{
		byte[] data = null;
		int len = 0;
		long timecode = 0;

		public PendingBlock(byte[] data, int len,long timecode)
		{
			this.data = data;
			this.len = len;
			this.timecode = timecode;
		}
	}

	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;
	protected String baseType = Base64.subSequence(225, "4)-");
	protected int sdpTypeId = 0;
	
	public RTPPacketizerBase()
	{

	}
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}

	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}

	/**
	 * 0x80 sets version 2 with no padding, extension or CSRCs; byte 1 is the marker bit (128) plus
	 * the payload type, followed by a 16-bit sequence, 32-bit timestamp and 32-bit SSRC.
	 */
	protected void fillHeader(byte[] buf, boolean marker, long sequence, long timecode, long ssrc, int sdpTypeId)
	{
		buf[0] = (byte) 0x80;
		buf[1] = (byte) ((marker ? 128 : 0) + sdpTypeId);
		BufferUtils.longToByteArray(sequence, buf, 2, 2);
		BufferUtils.longToByteArray(timecode, buf, 4, 4);
		BufferUtils.longToByteArray(ssrc, buf, 8, 4);
	}
	
	public long getPacketCount()
	{
		return packetCount.get();
	}
	
	public long getByteCount()
	{
		return byteCount.get();
	}
	
	/**
	 * Payload octets: total bytes minus 12 header bytes per packet, e.g. 10 packets of 500 bytes
	 * give 5000-120 = 4880.
	 */
	public long getRTCPOctetCount()
	{
		return (byteCount.get()-(packetCount.get()*(long)RTPHEADERSIZE));
	}

	/**
	 * The sequence is incremented before each block, so the first packet after resetSequence
	 * carries 1. Only the batch's last block gets the marker bit, the list is cleared afterwards,
	 * and the bytes sent in this call are returned.
	 */
	protected int writePendingBlocks(OutputStream outputStream, RTPTrack rtpTrack, int payloadType)
	{
		int byteCount = 0;
		int pendingCount = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();

		if (pendingCount > 0)
		{
			for (int i = 0; i < pendingCount; i++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(i);
        		sequence++;
				fillHeader(pendingBlock.data, ((i == pendingCount-1)?true:false), sequence, pendingBlock.timecode, ssrc , payloadType);
				rtpTrack.sendRTPMessage(outputStream, pendingBlock.data, 0, pendingBlock.len);
				byteCount += pendingBlock.len;
				
				packetCount.incrementAndGet();
				this.byteCount.addAndGet((long)pendingBlock.len);
				
			}
			pendingBlocks.clear();
		}

		return byteCount;
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	public void resetSequence()
    {
        sequence = 0;
    }
    
	public int getNextSequence()
    {
    	// Masked to the 16-bit header field, e.g. after sequence 65535 the next is 0.
    	return (int)(sequence+1) & 0x0000FFFF;
    }
	
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket metaDataPacket, AMFPacket audioSetupPacket)
	{
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

}
