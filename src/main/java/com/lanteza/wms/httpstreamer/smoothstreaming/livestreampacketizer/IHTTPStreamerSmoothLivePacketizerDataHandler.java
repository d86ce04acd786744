package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

public interface IHTTPStreamerSmoothLivePacketizerDataHandler
{
	/**
	 * Called with one AMF packet per call; the packet is passed as AMFPacket.
	 */
	void onFillChunkDataPacket(AMFPacket packet);
}
