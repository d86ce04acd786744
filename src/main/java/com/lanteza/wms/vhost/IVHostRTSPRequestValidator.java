package com.lanteza.wms.vhost;

import com.lanteza.wms.rtsp.RTSPRequestMessage;

public interface IVHostRTSPRequestValidator
{
	/**
	 * Return false to reject the request. VHost's default limits path and query length.
	 */
	public boolean validateRTSPRequest(RTSPRequestMessage request);
}
