package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

public interface IMPEG2StreamListener
{
	public void patAvailable(ProgramAssociationTable PAT);

	public void pmtAvailable(ProgramMapTable PMT);

	public void adaptationFieldAvailable(AdaptationField adaptationField);

	public void sitAvailable(SpliceInformationTable sit);

	/**
	 * The packet is positioned at the PES payload and payloadLength bytes of it belong to this
	 * call; the processors skip them when no listener is set.
	 */
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLength, MPEG2PESPacket.PESHeader header);

	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLength, MPEG2PESPacket.PESHeader header);

	public boolean logThrottleDoLog();

	public void logFatal(String message);

	public void logError(String message);

	public void logError(String message, Exception e);

	public void logWarn(String message);

	public void logInfo(String message);

	public void logDebug(String message);
}
