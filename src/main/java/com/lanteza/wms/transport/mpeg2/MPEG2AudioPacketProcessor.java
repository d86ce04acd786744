package com.lanteza.wms.transport.mpeg2;

/**
 * Hands the PES payload of one audio PID to the stream listener.
 */
public class MPEG2AudioPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2AudioPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int payloadLen, MPEG2PESPacket.PESHeader pesHeader)
	{
		// With no listener the payload is skipped, so the packet's read position still moves past
		// this PES data.
		if (listener != null)
			listener.audioAvailable(currentPacket, payloadLen, pesHeader);
		else
			currentPacket.payloadSkip(payloadLen);
	}
}
