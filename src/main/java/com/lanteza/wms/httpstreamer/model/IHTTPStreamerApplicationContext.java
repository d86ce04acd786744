package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import java.util.Map;

/**
 * Per-application settings of one HTTP streaming protocol.
 */
public interface IHTTPStreamerApplicationContext
{
	void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	WMSProperties getProperties();
	IApplicationInstance getAppInstance();
	HTTPStreamerItem getHTTPStreamerItem();
	IVHost getVHost();
	MediaCasterItem getRepeaterMediaCasterDef();
	void setRepeaterMediaCasterDef(MediaCasterItem mediaCasterItem);
	String getStreamTypeStr();
	void setStreamTypeStr(String streamTypeStr);
	boolean isStreamDomainProtectionActive();
	void setStreamDomainProtectionActive(boolean streamDomainProtectionActive);
	int getHTTPOriginMode();
	void setHTTPOriginMode(int mode);
	/**
	 * When on, the MPEG-DASH adapter runs its license check, skips its HTTP redirect and does not
	 * add the session id to chunk names.
	 */
	boolean isHTTPOriginOn();
	void setUserHTTPHeader(String key, String value);
	Map<String, String> getUserHTTPHeaders();
	void addQueryStrRemoveList(String queryParamName);
	/**
	 * The adapter passes the result to assembleQueryStr to build the query string copied into
	 * chunk URLs.
	 */
	Map<String, String> filterQueryStr(Map<String, String> queryStrMap);
	String getCacheControlStatus4xx();
	void setCacheControlStatus4xx(String cacheControlStatus4xx);
	/**
	 * Above zero, the status code sent for a chunk that was not filled completely. Zero or less
	 * serves the incomplete chunk anyway.
	 */
	int getResponseOnIncompleteChunk();
	void setResponseOnIncompleteChunk(int responseOnIncompleteChunk);
	int getMaxHTTPSessionsPerTCPSession();
	void setMaxHTTPSessionsPerTCPSession(int maxHTTPSessionsPerTCPSession);
}
