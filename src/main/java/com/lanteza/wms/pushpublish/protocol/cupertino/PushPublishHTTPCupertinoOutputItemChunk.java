package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * An HLS chunk of an output item, with its own playlist entry.
 */
public class PushPublishHTTPCupertinoOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	/**
	 * Each chunk gets a fresh Cupertino playlist entry of its own, tagged with the given rendition
	 * index.
	 */
	public PushPublishHTTPCupertinoOutputItemChunk(int renditionIndex)
	{
		this.renditionIndex = renditionIndex;
		this.playlistEntry = new PushPublishHTTPCupertinoPlaylistEntry();
	}
}
