package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Turns the RTP and RTCP packets of one track into media. canHandle picks a track, and startup and
 * shutdown bracket its packets.
 */
public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);

	public void setProperties(WMSProperties properties);

	public WMSProperties getProperties();

	public boolean canHandle(RTPTrack rtpTrack);

	public void startup(RTPTrack rtpTrack);

	public void shutdown(RTPTrack rtpTrack);

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buf, int offset, int length);

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buf, int offset, int length);

	public RTPReceiverReportHandler getReceiverReportHandler();
}
