package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncomingConnection
{
	/**
	 * MulticastIncomingConnection reports true here until its isOpen flag is cleared.
	 */
	public boolean isOpen();
}
