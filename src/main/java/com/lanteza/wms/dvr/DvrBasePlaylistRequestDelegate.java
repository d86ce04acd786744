package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Turns the query of a dvr playlist request into the range of the recording to list; the base delegate
 * answers the whole recording up to the live point.
 */
public class DvrBasePlaylistRequestDelegate
{
	/**
	 * The query is not read here, so every request gets the default DVR_TIME request over the
	 * whole recording.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, Map<String, String> queryMap)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> dvrStreamStores, Map<String, String> queryMap)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStores);
	}

	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore dvrStreamStore)
	{
		return new DvrPlaylistRequest(timeScale);
	}

	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> dvrStreamStores)
	{
		return new DvrPlaylistRequest(timeScale);
	}

	/**
	 * Never returns null. When there is no context, no app instance or no dvr properties, an empty
	 * WMSProperties is returned so callers can read defaults.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpContext)
	{
		WMSProperties props = null;
		IApplicationInstance appInstance = httpContext == null ? null : httpContext.getAppInstance();
		if (appInstance != null)
			props = appInstance.getDvrProperties();
		return props == null ? new WMSProperties() : props;
	}
}
