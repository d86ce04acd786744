/*
 * Extends the base HTTP streamer request context with two independent boolean options, both true
 * unless a setter changes them, exposed through plain getters and setters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequestContextBase;

public class HTTPStreamerCupertinoRequestContext extends HTTPStreamerRequestContextBase
{
	boolean relativePlaylistItems = true;
	boolean relativePlaylistPlaylists = true;
	
	public HTTPStreamerCupertinoRequestContext()
	{
	}
	
	public boolean isRelativePlaylistItems()
	{
		return relativePlaylistItems;
	}
	
	public void setRelativePlaylistItems(boolean relativePlaylistItems)
	{
		this.relativePlaylistItems = relativePlaylistItems;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(
			boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}
	
}
