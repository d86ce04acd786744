package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequestContextBase;

/**
 * Request context for MPEG-DASH requests; it adds nothing to the base context.
 */
public class HTTPStreamerMPEGDashRequestContext extends HTTPStreamerRequestContextBase
{
	public HTTPStreamerMPEGDashRequestContext()
	{
	}
}
