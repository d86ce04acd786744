package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * A DASH segment entry of a pushed manifest: the segment, its media name and id (-1 for init
 * segments).
 */
public class PushPublishHTTPMPEGDashPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public MPEGDashDashChunk chunk = null;
	/**
	 * Stays -1 for init segments; chunk and media name start null until filled in.
	 */
	public long chunkListId = -1;
	public String playlistChunkMediaName = null;
}
