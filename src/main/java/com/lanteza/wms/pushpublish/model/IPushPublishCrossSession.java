package com.lanteza.wms.pushpublish.model;

/**
 * A push publish session shared between publishers that may go stale.
 */
public interface IPushPublishCrossSession
{
	/**
	 * PushPublishHTTPPlaylistMap answers false while no builder owns it.
	 */
	public boolean isSessionValid();
}
