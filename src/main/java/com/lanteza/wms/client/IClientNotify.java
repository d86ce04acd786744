package com.lanteza.wms.client;

/**
 * Callbacks over a client's life: connect, then accept or reject, then disconnect.
 */
public interface IClientNotify
{
	public void onClientConnect(IClient client);
	public void onClientAccept(IClient client);
	public void onClientReject(IClient client);
	public void onClientDisconnect(IClient client);
}
