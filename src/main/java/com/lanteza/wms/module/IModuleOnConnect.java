package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * Client hooks: the connect request with its parameters, then accept, reject or disconnect.
 */
public interface IModuleOnConnect
{
	public void onConnect(IClient client, RequestFunction function, AMFDataList params);
	public void onDisconnect(IClient client);
	public void onConnectAccept(IClient client);
	public void onConnectReject(IClient client);
}
