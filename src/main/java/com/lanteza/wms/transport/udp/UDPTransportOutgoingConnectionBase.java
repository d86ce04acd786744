package com.lanteza.wms.transport.udp;

/**
 * Shared state of an outgoing UDP connection. isOpen starts true, and subclasses supply
 * sendMessage.
 */
public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isMulticast = false;
	public boolean isOpen = true;

	public IUDPTransportOutgoing getParent()
	{
		return parent;
	}

	public boolean isMulticast()
	{
		return isMulticast;
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public abstract void sendMessage(byte[] buf, int offset, int length);
}
