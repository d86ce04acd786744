package com.lanteza.wms.rtp.model;

/**
 * Returns a metadata packet for an RTP stream.
 */
public interface IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream rtpStream);
}
