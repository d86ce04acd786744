package com.lanteza.wms.pushpublish.model;

/**
 * One packetizer chunk of an output item, with the rendition it belongs to and its playlist
 * entry.
 */
public class PushPublishHTTPOutputItemChunk
{
	/**
	 * Held as Object so a chunk of any packetizer type fits.
	 */
	public Object chunk = null;
	public int renditionIndex = 0;
	public PushPublishHTTPPlaylistEntry playlistEntry = null;
}
