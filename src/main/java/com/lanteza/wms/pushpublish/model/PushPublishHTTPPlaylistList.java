package com.lanteza.wms.pushpublish.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The chunk entries of one pushed playlist (a rendition), the id the next chunk gets, the
 * rendition's bitrate and whether the next entry starts after a discontinuity.
 */
public class PushPublishHTTPPlaylistList
{
	public List<PushPublishHTTPPlaylistEntry> entries = new ArrayList<PushPublishHTTPPlaylistEntry>();
	/**
	 * Starts at 0; because the list lives in the shared map, numbering carries on across
	 * reconnects.
	 */
	public long nextChunkId = 0;
	public long bitrate = 0;
	public boolean markEntryAsDiscontinuity = false;
}
