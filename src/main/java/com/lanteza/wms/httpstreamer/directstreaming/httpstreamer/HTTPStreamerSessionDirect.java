package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

/**
 * HTTP streamer session of a direct streaming request.
 */
public class HTTPStreamerSessionDirect extends HTTPStreamerSessionBase
{
	public HTTPStreamerSessionDirect()
	{
		// Every direct session gets these fixed connection type and session protocol ids.
		super.connectionHolder.setConnectionType(8);
		setSessionProtocol(6);
	}
}
