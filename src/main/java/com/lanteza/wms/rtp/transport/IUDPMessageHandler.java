package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Session callbacks and incoming datagrams for one UDP binding.
 */
public interface IUDPMessageHandler
{
	public void sessionOpened(IUDPTransportSession session);

	public void sessionClosed(IUDPTransportSession session);

	/**
	 * message is an org.apache.mina.common.ByteBuffer whose array holds the datagram from position 0 to limit.
	 */
	public void handleMessage(SocketAddress socketAddress, Object message);
}
