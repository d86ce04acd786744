package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	/**
	 * Sends length bytes of buf, starting at offset.
	 */
	public void sendMessage(byte[] buf, int offset, int length);

	public boolean isMulticast();

	public boolean isOpen();
}
