package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportOutgoing
{
	public void init(int connectorCount, IVHost vhost);

	/**
	 * Returns the connection to send through; hand it back with disconnect.
	 */
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig datagramConfig, String address, int port);

	public void disconnect(IUDPTransportOutgoingConnection connection);

	public long getConnectionCount();
}
