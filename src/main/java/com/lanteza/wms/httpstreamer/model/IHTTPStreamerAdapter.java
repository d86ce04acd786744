package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import org.apache.mina.common.IoSession;

/**
 * One HTTP streaming protocol handler of a virtual host: it decides which URIs it takes, resolves
 * stream names and sessions, and writes the responses.
 */
public interface IHTTPStreamerAdapter
{
	WMSProperties getProperties();
	void setProperties(WMSProperties properties);
	HTTPStreamerItem getHTTPStreamerItem();
	void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	IVHost getVHost();
	void setVHost(IVHost vhost);
	void init();
	String getAdapterName();
	String getID();
	void setID(String ID);
	boolean isLive(IApplicationInstance appInstance);
	boolean isRepeater(IApplicationInstance appInstance);
	boolean canHandle(String uri);
	int getIdleFrequency();
	String getRepeaterName(IApplicationInstance appInstance, String streamName);
	String extractResolvedName(IApplicationInstance appInstance, String streamName);
	IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String instanceName, String uri);
	IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String instanceName, String uri, boolean createContext);
	void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
	HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, boolean bSourceIsRepeater, String streamName);
	String getHTTPDate();
	String getStreamDomainStr(IApplicationInstance appInstance, String resolvedName);
	void setThreadContext(IApplicationInstance appInstance);
	/**
	 * The protocol id its sessions carry; the MPEG-DASH adapter sets 4 in init.
	 */
	int getSessionProtocol();
	void setSessionProtocol(int sessionProtocol);
	boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String streamName, String streamExt, String mediaName, IHTTPStreamerSession httpStreamerSession);
	void setHTTPResponseHeader4xx(IHTTPResponse httpResponse, IHTTPStreamerApplicationContext appContext);
	/**
	 * Entry point for every request on a TCP session. In the MPEG-DASH adapter this includes the
	 * repeated calls that retry a parked request.
	 */
	void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp);
}
