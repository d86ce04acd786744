package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import java.util.HashMap;

/**
 * One push target of a source stream. ModulePushPublish creates it by class name, calls init,
 * createPushPublishSession and connect, and calls disconnect when the stream stops or changes.
 */
public interface IPushPublish
{
	public void connect();
	public void disconnect();
	public String getUserName();
	public void setUserName(String userName);
	public String getPassword();
	public void setPassword(String passwd);
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);
	public String getSrcStreamName();
	public void setSrcStreamName(String streamName);
	public String getDstStreamName();
	public void setDstStreamName(String streamName);
	public void setStreamName(String streamName);
	public void setHost(String hostname);
	public void setHostname(String hostname);
	public void setDebugLog(boolean debugLog);
	public int getPort();
	public void setPort(int port);
	public void setPort(String port);
	public void load(HashMap<String, String> pushPublishConfigMap);
	public String getImplementation();
	public void setImplementation(String implementation);
	public void setReconnectWaitTime(int reconnectWaitTime);
	public int getPushPublishType();
	public IPushPublishSession createPushPublishSession();
	public IMediaStream getSrcStream();
	/**
	 * Called once, before createPushPublishSession. ModulePushPublish passes the profile data, the
	 * map file entry and its debug flag.
	 */
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String, String> pushPublishConfigMap, HashMap<String, String> streamMap, boolean debugLog);
	public String getContextStr();
	public void resetConnection();
	public void setMapFileIndex(String mapFileIndex);
}

