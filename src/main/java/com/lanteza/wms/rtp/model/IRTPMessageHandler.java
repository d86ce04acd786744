package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

/**
 * Handles one raw message received from inAddr.
 */
public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress inAddr, byte[] packet, int offset, int length);
}
