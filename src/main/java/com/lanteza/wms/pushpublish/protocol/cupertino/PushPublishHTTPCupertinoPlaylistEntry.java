package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * An HLS chunk entry of a pushed playlist: its media name, duration and the tag lines that go
 * before it (key, discontinuity, map, byte range, description).
 */
public class PushPublishHTTPCupertinoPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	/**
	 * -1 marks a chunk list id not yet assigned; duration starts at zero and every tag line starts
	 * null.
	 */
	public long chunkListId = -1;
	public double playlistDuration = 0.0;
	public String playlistHeader = null;
	public String playlistChunkMediaName = null;
	public String playlistChunkDescription = null;
	public String playlistChunkKey = null;
	public String playlistChunkDiscontinuity = null;
	public String playlistChunkMap = null;
	public String playlistChunkByteRange = null;
}
