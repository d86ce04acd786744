package com.lanteza.wms.pushpublish.model;

/**
 * One chunk listed in a pushed HTTP playlist; deleted entries have left the playlist window
 * and their chunks are removed from the ingest server.
 */
public class PushPublishHTTPPlaylistEntry
{
	/**
	 * Starts false: a new entry stays in the window until it is marked.
	 */
	public boolean delete = false;
}
