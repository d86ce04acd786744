package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequestContextBase;

/**
 * Adds nothing to the base request context.
 */
public class HTTPStreamerSmoothStreamingRequestContext extends HTTPStreamerRequestContextBase
{
	public HTTPStreamerSmoothStreamingRequestContext()
	{
	}
}
