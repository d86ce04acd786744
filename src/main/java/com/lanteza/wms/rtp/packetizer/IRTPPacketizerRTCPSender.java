package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * The interface holds one method.
 */
public interface IRTPPacketizerRTCPSender
{
	/**
	 * Sends an RTCP sender report for the track when one is due; returns the bytes written to the stream.
	 */
	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode);
}
