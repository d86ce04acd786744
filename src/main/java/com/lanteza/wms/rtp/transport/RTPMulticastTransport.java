/*
 * Creates one RTPMulticastListener thread per bind call and keeps it in a map under the socket
 * address that bind returns. Mode 1 uses the inbound address and port, and any other mode uses the
 * outbound ones. unbind, unbindAll and the packet-count getters find listeners through that
 * returned address.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}

	/**
	 * Keyed by the socket address bind returns, so callers must pass that same address to unbind
	 * and to the count getters.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	public RTPMulticastTransport()
	{
	}

	/**
	 * Returns the key address, or null if a failure happened before it was built. A failure after
	 * that point still returns the address.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String inAddress, int inPort, String outAddress, int outPort, int mode)
	{
		InetSocketAddress udpAddress = null;

		try
		{
			String bindAddress = null;
			int bindPort = 0;

			// Mode 1 takes the inbound endpoint; every other mode, including mode 2 for sending,
			// takes the outbound one.
			if (mode == 1)
			{
				bindAddress = inAddress;
				bindPort = inPort;

				// A null address gives a wildcard key holding only the port, while the listener
				// itself receives the null address.
				if (inAddress == null)
					udpAddress = new InetSocketAddress(bindPort);
				else
					udpAddress = new InetSocketAddress(bindAddress, bindPort);
			}
			else
			{
				bindAddress = outAddress;
				bindPort = outPort;

				if (outAddress == null)
					udpAddress = new InetSocketAddress(bindPort);
				else
					udpAddress = new InetSocketAddress(bindAddress, bindPort);
			}

			RTPMulticastListener multicastListener = new RTPMulticastListener();
			Executor executor = getExecutor();
			multicastListener.setLoggingContextStr(loggingContextStr);
			multicastListener.bind(config, executor, handler, bindAddress, bindPort, mode);
			// The entry is stored before the thread starts, so unbind can find it straight away.
			listeners.put(udpAddress, new MulticastListener(udpAddress, multicastListener));

			// These must be set before start, because the listener reads them in openSocket on its
			// own thread.
			multicastListener.setTimeToLive(timeToLive);
			multicastListener.setInterfaceAddress(multicastInterfaceAddress);
			// As a daemon, the listener does not keep the JVM alive. Priority 10 equals
			// Thread.MAX_PRIORITY.
			multicastListener.setDaemon(true);
			multicastListener.setPriority(10);
			multicastListener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.replace("", 578 / 88), e);
		}

		return udpAddress;
	}

	/**
	 * Asks each listener to stop, then clears the map. The threads end on their own at their next
	 * stop check.
	 */
	public void unbindAll()
	{
		try
		{
			Iterator<InetSocketAddress> iterator = listeners.keySet().iterator();
			while (iterator.hasNext())
			{
				InetSocketAddress sockaddr = iterator.next();
				MulticastListener multicastListener = listeners.get(sockaddr);
				if (multicastListener != null)
				{
					multicastListener.listener.unbind();
				}
			}
			listeners.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.replace("", -42 - -20), e);
		}
	}

	public void unbind(InetSocketAddress udpAddress)
	{
		try
		{
			// The entry is removed whether or not the listener stops cleanly.
			MulticastListener multicastListener = listeners.remove(udpAddress);
			if (multicastListener != null)
			{
				multicastListener.listener.unbind();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.subSequence(853 / 135, ""), e);
		}
	}

	/**
	 * Returns 0 when no listener is bound at that address; the sent-count getter below works the
	 * same way.
	 */
	public long getReceivedPacketCount(InetSocketAddress sockaddr)
	{
		long recvPackets = 0;

		MulticastListener multicastListener = listeners.get(sockaddr);
		if (multicastListener != null)
		{
			recvPackets = multicastListener.listener.getReceivedPacketCount();
		}

		return recvPackets;
	}

	public long getSentPacketCount(InetSocketAddress sockaddr)
	{
		long sentPackets = 0;

		MulticastListener multicastListener = listeners.get(sockaddr);
		if (multicastListener != null)
		{
			sentPackets = multicastListener.listener.getSentPacketCount();
		}

		return sentPackets;
	}
}
