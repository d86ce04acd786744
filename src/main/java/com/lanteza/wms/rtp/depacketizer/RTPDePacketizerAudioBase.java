/*
 * Base for audio depacketizers that adds sendPacket, which converts a packet's RTP timecode to
 * milliseconds through the shared rtcpHandler using the track's timescale, then writes it to the
 * track. Any exception from conversion or writing is logged and not rethrown. The conversion uses
 * whatever sync point the handler holds at the time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase {
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem) {
		super.init(rtpContext, depacketizerItem);
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean clearFragmentOnSend)
	{
		try
		{
			int timescale = track.getTimescale();    		
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
			if (debugLog)
				packet.setDebugLog(true);
			packet.write(track, adjTimecode, clearFragmentOnSend);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence(61 * 13, ""),e);
		}    	
	}
}
