package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessages;

/**
 * Told about the SEI messages of each H.264 video packet of a stream.
 */
public interface IMediaStreamH264SEINotify
{
	/**
	 * Registered through IMediaStream.addVideoH264SEIListener.
	 */
	public void onVideoH264Packet(IMediaStream stream, AMFPacket videoPacket, H264SEIMessages h264SEIMessages);
}
