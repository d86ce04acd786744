package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequestContextBase;

/**
 * Per-request context for this streamer; it adds nothing to the base class.
 */
public class HTTPStreamerSanJoseRequestContext extends HTTPStreamerRequestContextBase
{
	public HTTPStreamerSanJoseRequestContext()
	{
	}
}
