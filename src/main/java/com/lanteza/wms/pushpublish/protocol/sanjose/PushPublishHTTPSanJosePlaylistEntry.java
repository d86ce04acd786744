package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * An HDS fragment entry of a pushed playlist: the fragment, its media name and id.
 */
public class PushPublishHTTPSanJosePlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public LiveStreamPacketizerSanJoseChunk chunk = null;
	/**
	 * -1 until an id is assigned; the chunk and media name likewise start as null.
	 */
	public long chunkListId = -1;
	public String playlistChunkMediaName = null;
}
