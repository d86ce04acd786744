package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider
{
	void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
	void setProperties(WMSProperties properties);
	void onBind(IVHost vhost, HostPort hostPort);
	void onUnbind(IVHost vhost, HostPort hostPort);
}
