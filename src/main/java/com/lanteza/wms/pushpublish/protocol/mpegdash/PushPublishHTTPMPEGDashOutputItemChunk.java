package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * A DASH segment of an output item: audio or video, init segment or media segment.
 */
public class PushPublishHTTPMPEGDashOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	/**
	 * Defaults describe a media segment; isInitSegment must be set for an init segment.
	 */
	public int type = 0;
	public boolean isInitSegment = false;
}
