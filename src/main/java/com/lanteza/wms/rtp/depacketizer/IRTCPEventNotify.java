package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

/**
 * Receives RTCP events of a track. SDES items are passed as a map.
 */
public interface IRTCPEventNotify
{
	public void setTimecodeProvider(IRTPTimecodeProvider provider);

	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdesItems);
}
