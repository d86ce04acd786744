package com.lanteza.wms.amf;

// Data that travels with a media packet (by name in its extra data map).
public interface IAMFPacketExtraData
{
	/**
	 * AMFPacket calls this for every value when it copies its extra data map
	 */
	public IAMFPacketExtraData clone();
}
