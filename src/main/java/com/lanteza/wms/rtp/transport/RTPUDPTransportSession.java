package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPUDPTransportSession implements IUDPTransportSession
{
	public RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void write(byte[] buf, int offset, int length, SocketAddress socketAddress)
	{
		// Writes made before init, or after init with null, are dropped without error.
		if (listener != null)
			listener.write(buf, offset, length, socketAddress);
	}
}
