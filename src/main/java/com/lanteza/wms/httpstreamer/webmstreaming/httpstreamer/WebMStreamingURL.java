package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.directstreaming.httpstreamer.DirectStreamingURL;

/**
 * A WebM streaming request URL: decoded like a direct streaming URL (application, instance, stream name, query).
 */
public class WebMStreamingURL extends DirectStreamingURL
{
	/**
	 * Passes both arguments unchanged to the direct streaming URL decoding.
	 */
	public WebMStreamingURL(String streamFilePath, boolean isDStreamRequest)
	{
		super(streamFilePath, isDStreamRequest);
	}
}
