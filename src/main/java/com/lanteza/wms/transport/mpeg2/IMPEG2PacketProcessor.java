package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;

public interface IMPEG2PacketProcessor
{
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException;

	/**
	 * Tells the processor whether to parse and report adaptation fields or just skip them.
	 */
	public void notifyAdaptationHeaders(boolean adaptationHeaderEnabled);
}
