package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		// The arguments are ignored. Each call returns a new sender with its own report timer.
		return new RTPPacketizerRTCPSenderBasic();
	}
}
