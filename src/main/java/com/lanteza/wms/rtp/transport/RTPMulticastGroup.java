package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One multicast group joined on a shared RTPMulticastListener2 socket.
 */
public class RTPMulticastGroup
{
	private String address = null;
	private int port = 0;
	private IUDPMessageHandler handler = null;
	/**
	 * Atomic, so increments from different threads are not lost.
	 */
	private AtomicLong packetCount = new AtomicLong();
	private UDPRunner runner = new UDPRunner();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler handler)
	{
		this.address = address;
		this.port = port;
		this.handler = handler;
	}

	public void handleMessage(Executor executor, SocketAddress socketAddress, Object message)
	{
		// The runner follows whichever executor the listener passed last.
		if (runner.getExecutor() != executor)
			runner.setExecutor(executor);
		runner.handleMessage(socketAddress, handler, message);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}

	public String getAddress()
	{
		return address;
	}

	public int getPort()
	{
		return port;
	}

	public IUDPMessageHandler getHandler()
	{
		return handler;
	}
}
