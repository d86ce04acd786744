package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a stream gets a packetizer of the given name.
 */
public interface ILiveStreamPacketizerControl
{
	/**
	 * Returning false keeps the named packetizer off this stream.
	 */
	public boolean isLiveStreamPacketize(String packetizerName, IMediaStream stream);
}
