package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportIncoming
{
	public void init(int bindIndex, IVHost vhost);

	/**
	 * Returns the connection for the bound address and port; pass it to unbind to release it.
	 */
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String bindAddress, int port);

	public void unbind(IUDPTransportIncomingConnection connection);

	public long getConnectionCount();
}
