package com.lanteza.wms.vhost;

import com.lanteza.wms.server.RtmpRequestMessage;

public interface IVHostHTTPStreamerRequestValidator
{
	/**
	 * Return false to reject the request. VHost's own version checks path length and content.
	 */
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage request, HostPort hostPort, String fullRequestPath);
}
