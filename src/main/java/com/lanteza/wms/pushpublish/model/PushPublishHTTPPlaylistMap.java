package com.lanteza.wms.pushpublish.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The playlists of one pushed stream by playlist key, shared across push sessions (a cross
 * session of the push publish context) so that a reconnect continues them; valid while an
 * output builder owns it.
 */
public class PushPublishHTTPPlaylistMap implements IPushPublishCrossSession
{
	public Map<Integer, PushPublishHTTPPlaylistList> map = new HashMap<Integer, PushPublishHTTPPlaylistList>();
	/**
	 * -1 until the first update.
	 */
	public long lastUpdate = -1;
	private IPushPublishHTTPOutputBuilder builder = null;

	public IPushPublishHTTPOutputBuilder getBuilder()
	{
		return builder;
	}

	public void setBuilder(IPushPublishHTTPOutputBuilder builder)
	{
		this.builder = builder;
	}

	/**
	 * Stale once its builder lets go. The next session's init still reuses the map and claims it.
	 */
	public boolean isSessionValid()
	{
		return builder != null;
	}
}
