package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * What one pass of an HTTP push sends: the new chunks, the chunk lists per rendition and the
 * playlists built from them, taken from one live packetizer.
 */
public class PushPublishHTTPOutputItem
{
	public String[] chunkLists = null;
	public List<PushPublishHTTPOutputItemChunk> chunks = new ArrayList<PushPublishHTTPOutputItemChunk>();
	public ILiveStreamPacketizer liveStreamPacketizer = null;
	public String playlistStrA = null;
	public String playlistStrB = null;

	/**
	 * The array is kept as given, not copied. Chunks start empty and the playlist strings unset.
	 */
	public PushPublishHTTPOutputItem(String[] chunkLists)
	{
		this.chunkLists = chunkLists;
	}
}
