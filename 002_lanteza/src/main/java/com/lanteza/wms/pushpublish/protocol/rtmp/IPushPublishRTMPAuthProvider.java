package com.lanteza.wms.pushpublish.protocol.rtmp;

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
	public String addAuthQueryString(String queryStr);
}
