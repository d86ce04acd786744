package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * What the UDP transports share: the RTP context (socket bookkeeping, thread pool), TTL,
 * multicast interface and the logging context.
 */
public abstract class UDPTransportBase implements IUDPTransport
{
	private static ExecutorService defaultExecutor = null;

	protected RTPContext rtpContext = null;
	/**
	 * Multicast TTL default. copyContext replaces it with the source transport's value.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";
	protected Executor executor = null;
	private Object socketLock = new Object();

	/**
	 * Takes the context, TTL, interface and logging context of another transport. It takes the
	 * other's executor only when this one has none and the other is a UDPTransportBase.
	 */
	public void copyContext(IUDPTransport transport)
	{
		this.rtpContext = transport.getRTPContext();
		this.timeToLive = transport.getTimeToLive();
		this.multicastInterfaceAddress = transport.getMulticastInterfaceAddress();
		this.loggingContextStr = transport.getLoggingContextStr();
		if (this.executor == null && transport instanceof UDPTransportBase)
			this.executor = ((UDPTransportBase)transport).executor;
	}

	/**
	 * The base transport counts no packets, so both counts are always 0.
	 */
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		return 0;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		// Null is stored as the empty string, so this setter never leaves the logging context
		// null.
		this.loggingContextStr = loggingContextStr == null ? "" : loggingContextStr;
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	/**
	 * The handler thread pool of the vhost, else a shared pool of daemon threads.
	 */
	public Executor getExecutor()
	{
		if (executor != null)
			return executor;
		if (rtpContext != null)
		{
			IVHost vhost = rtpContext.getVHost();
			if (vhost != null && vhost.getHandlerThreadPool() != null)
				return vhost.getHandlerThreadPool().getExecutor();
		}
		return getDefaultExecutor();
	}

	/**
	 * Made on first use and shared by every transport. The cached pool makes threads as needed and
	 * reuses idle ones. Its threads are daemons, so they alone never keep the JVM running.
	 */
	public static synchronized Executor getDefaultExecutor()
	{
		if (defaultExecutor == null)
		{
			defaultExecutor = Executors.newCachedThreadPool(new ThreadFactory()
			{
				public Thread newThread(Runnable r)
				{
					Thread t = new Thread(r, "UDPTransport");
					t.setDaemon(true);
					return t;
				}
			});
		}
		return defaultExecutor;
	}

	/**
	 * Transports on the same context share the context's lock. Without a context each transport
	 * has its own.
	 */
	protected Object getSocketLock()
	{
		return rtpContext != null ? rtpContext.getLock() : socketLock;
	}

	/**
	 * Without a context every address counts as acquired, and every release as done.
	 */
	protected boolean acquireSocketAddress(InetSocketAddress socketAddress)
	{
		return rtpContext != null ? rtpContext.acquireSocketAddress(socketAddress) : true;
	}

	protected boolean releaseSocketAddress(InetSocketAddress socketAddress)
	{
		return rtpContext != null ? rtpContext.releaseSocketAddress(socketAddress) : true;
	}
}
