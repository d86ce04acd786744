package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;
/**
 * Adds the authentication a target RTMP server asks for to the connect of a push publisher.
 */
public interface IPushPublishRTMPAuthProvider
{
	public void init(PushPublishRTMP publisher);
	public String getUserName();
	public void setUserName(String userName);
	public String getPassword();
	public void setPassword(String password);
	/**
	 * Receives the query string callConnect has built so far and returns the one actually sent
	 * with connect.
	 */
	public String addAuthQueryString(String queryStr);
	public PushPublishRTMP getPublisher();
	/**
	 * Called from ConnectResult for each connect response carrying a status object, before its
	 * level is checked.
	 */
	public void handleConnectResponse(RequestFunction function, AMFDataList params);
}
