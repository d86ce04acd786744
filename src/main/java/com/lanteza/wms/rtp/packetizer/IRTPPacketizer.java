package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * The shown implementations let getDescribeInfo overwrite their timescale and channels. Those
 * values are then used for packetizing.
 */
public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);

	/**
	 * Returns the count from the RTCP sender plus what writePendingBlocks reports.
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode);

	/**
	 * Every shown implementation returns 0 here.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track);

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket configPacket);

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket packet, AMFPacket configPacket, int sampleType, int profileLevelId);

	public boolean isRTPWrapped();

	public void setRTPWrapped(boolean isRTPWrapped);

	public void resetSequence();

	public int getNextSequence();

	public long getPacketCount();

	public long getByteCount();

	public long getRTCPOctetCount();

	public int getSDPTypeId();

	public void setSDPTypeId(int sdpTypeId);
}
