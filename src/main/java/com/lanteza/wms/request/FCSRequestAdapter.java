package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

// requests of type 5 (the administration protocol of other RTMP servers): not served, the connection is closed
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		WMSLoggerFactory.getLogger(FCSRequestAdapter.class).debug("FCSRequestAdapter.service: request type 5 not served");
		// Marks the response as closed, so the connection ends and no reply data is written.
		response.setDidClose(true);
	}
}
