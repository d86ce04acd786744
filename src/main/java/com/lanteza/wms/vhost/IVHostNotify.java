package com.lanteza.wms.vhost;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public interface IVHostNotify
{
	public void onVHostCreate(IVHost vhost);
	public void onVHostInit(IVHost vhost);
	public void onVHostShutdownStart(IVHost vhost);
	public void onVHostShutdownComplete(IVHost vhost);
	/**
	 * Receives the connect function and its AMF parameters along with the client.
	 */
	public void onVHostClientConnect(IVHost vhost, IClient inClient, RequestFunction function, AMFDataList params);
}
