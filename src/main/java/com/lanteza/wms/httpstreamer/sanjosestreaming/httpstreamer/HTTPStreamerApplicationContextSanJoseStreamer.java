package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

/**
 * Application-level settings for this streamer, read from the application's properties when init
 * runs.
 */
public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	public final static String DEFAULT_CACHECONTROLPLAYLIST = "";
	public final static String DEFAULT_CACHECONTROLMEDIACHUNK = "";

	private String cacheControlPlaylist = DEFAULT_CACHECONTROLPLAYLIST;
	private String cacheControlMediaChunk = DEFAULT_CACHECONTROLMEDIACHUNK;
	private boolean sanjoseDebugFragmentRequestErrors = false;

	public HTTPStreamerApplicationContextSanJoseStreamer()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// The base init must run first, because the properties read below and the inherited
		// defaults they fall back to come from it.
		super.init(appInstance, httpStreamerItem);

		WMSProperties props = getProperties();
		// Each read passes the current value as its fallback, so a property that is not set leaves
		// the default in place.
		maxHTTPSessionsPerTCPSession = props.getPropertyInt("", maxHTTPSessionsPerTCPSession);

		cacheControlPlaylist = props.getPropertyStr("", cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr("", cacheControlMediaChunk);
		cacheControlStatus4xx = props.getPropertyStr("", cacheControlStatus4xx);
		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean("", sanjoseDebugFragmentRequestErrors);

		responseOnIncompleteChunk = super.properties.getPropertyInt("", responseOnIncompleteChunk);

		String userHTTPHeadersStr = props.getPropertyStr("", null);
		// Headers are merged into the inherited map, and a configured header replaces any existing
		// one with the same name.
		if (userHTTPHeadersStr != null)
		{
			Map<String, String> userHTTPHeaders = expandHTTPHeadersStr(userHTTPHeadersStr);
			super.userHTTPHeaders.putAll(userHTTPHeaders);
		}

		String queryStrRemoveParamsStr = props.getPropertyStr("", null);
		if (queryStrRemoveParamsStr != null)
			addQueryStrRemoveStr(queryStrRemoveParamsStr);
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}
}
