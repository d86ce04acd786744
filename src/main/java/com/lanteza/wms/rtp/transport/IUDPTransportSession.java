package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	public void write(byte[] buf, int offset, int length, SocketAddress socketAddress);
}
