package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

/**
 * The InetSocketAddress given to unbind and to the packet counters identifies one binding.
 */
public interface IUDPTransport
{
	/**
	 * direction: 1 incoming (bind and receive), 2 outgoing (connect to remoteAddress:remotePort).
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port, String remoteAddress, int remotePort, int direction);

	public void unbind(InetSocketAddress address);

	/**
	 * Releases every binding of this transport.
	 */
	public void unbindAll();

	public long getReceivedPacketCount(InetSocketAddress socketAddress);

	public long getSentPacketCount(InetSocketAddress socketAddress);

	/**
	 * Copies settings from another transport into this one.
	 */
	public void copyContext(IUDPTransport transport);

	public RTPContext getRTPContext();

	public void setRTPContext(RTPContext rtpContext);

	/**
	 * Time-to-live for outgoing multicast packets.
	 */
	public int getTimeToLive();

	public void setTimeToLive(int timeToLive);

	public InetAddress getMulticastInterfaceAddress();

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);

	public String getLoggingContextStr();

	public void setLoggingContextStr(String loggingContextStr);

	public Executor getExecutor();

	public void setExecutor(Executor executor);
}
