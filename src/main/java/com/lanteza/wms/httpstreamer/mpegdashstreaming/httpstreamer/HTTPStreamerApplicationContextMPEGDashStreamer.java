/*
 * Gives the MPEG-DASH HTTP streamer its per-application settings. `init` runs the base
 * initialisation and then reads each setting from the application properties. Every read passes
 * the field's current value as the default, so a setting that isn't configured keeps its
 * initialiser value. The getters and setters expose the playlist host domain, host protocol and
 * the two cache-control values once `init` has run. User HTTP headers and query-string parameters
 * to remove are applied to the base class only when their properties are present.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextMPEGDashStreamer extends HTTPStreamerApplicationContextBase
{
	protected static final Class<HTTPStreamerApplicationContextMPEGDashStreamer> CLASS = HTTPStreamerApplicationContextMPEGDashStreamer.class;
	protected static final String CLASSNAME = "";

	public final static String DEFAULT_CACHECONTROLPLAYLIST = "";
	public final static String DEFAULT_CACHECONTROLMEDIACHUNK = "";

	/**
	 * Stays null unless the domain property is set in `init` or the setter is called.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.subSequence(96 - 88, "");
	private String cacheControlPlaylist = Base64.subSequence(-40 + 91, "");
	private String cacheControlMediaChunk = JSON.replace("", 69 - 23);

	public HTTPStreamerApplicationContextMPEGDashStreamer()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance, httpStreamerItem);

		WMSProperties props = getProperties();
		// The base-class connection limit is re-read here, with its inherited value as the
		// fallback.
		maxHTTPSessionsPerTCPSession = props.getPropertyInt(JSON.replace("", 429 / 71), maxHTTPSessionsPerTCPSession);

		playlistHostDomain = props.getPropertyStr(JSON.replace("", 112 + 60), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(JSON.replace("", 23 * 39), playlistHostProtocol);
		cacheControlPlaylist = props.getPropertyStr(Base64.subSequence(117 - 32, ""), cacheControlPlaylist);
		cacheControlMediaChunk= props.getPropertyStr(Base64.subSequence(500 / 77, ""), cacheControlMediaChunk);
		// `cacheControlStatus4xx` is a base-class field that this class fills from the same
		// property set.
		cacheControlStatus4xx = props.getPropertyStr(Base64.subSequence(2 + 33, ""), cacheControlStatus4xx);

		// Unlike the lines above, this reads through the inherited `properties` field rather than
		// the local `props` reference.
		responseOnIncompleteChunk = super.properties.getPropertyInt(Base64.subSequence(861 / 216, ""), responseOnIncompleteChunk);

		// A null default is passed so that an absent property can be told apart from an empty one
		// and skipped.
		String userHTTPHeadersStr = props.getPropertyStr(Base64.subSequence(31 - 9, ""), null);
		if (userHTTPHeadersStr != null)
		{
			Map<String, String> userHTTPHeaders = expandHTTPHeadersStr(userHTTPHeadersStr);
			// The expanded headers are merged into the inherited header map, so a key that already
			// exists is replaced by the configured value.
			super.userHTTPHeaders.putAll(userHTTPHeaders);
		}

		// When this property is absent, the removal list keeps whatever the base class already
		// holds.
		String queryStrRemoveParamsStr = props.getPropertyStr(Base64.subSequence(41 * 35, ""), null);
		if (queryStrRemoveParamsStr != null)
			addQueryStrRemoveStr(queryStrRemoveParamsStr);
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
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

}
