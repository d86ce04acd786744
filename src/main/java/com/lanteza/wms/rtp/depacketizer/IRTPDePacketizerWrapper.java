package com.lanteza.wms.rtp.depacketizer;

/**
 * A depacketizer that forwards to another one set through setDePacketizer.
 */
public interface IRTPDePacketizerWrapper extends IRTPDePacketizer
{
	public void setDePacketizer(IRTPDePacketizer dePacketizer);
}
