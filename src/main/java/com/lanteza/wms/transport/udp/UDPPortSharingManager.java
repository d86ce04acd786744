package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.Server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

/**
 * When datagram port sharing is on, the incoming RTP ports of several streams are one socket:
 * every datagram that arrives on it goes to each handler bound there (the depacketizers
 * keep what matches their source address and SSRC).
 */
public class UDPPortSharingManager
{
	/**
	 * One shared socket and the handlers bound to it; its thread receives datagrams and passes
	 * each one to every handler.
	 */
	class SharedSocket extends Thread implements IUDPTransportSession
	{
		InetSocketAddress address = null;
		DatagramSocket socket = null;
		/**
		 * Owner and handler pairs; guarded by the manager's lock, since both the receive loop and
		 * bind/unbind use the list.
		 */
		List<Object[]> handlers = new ArrayList<Object[]>();
		UDPRunner runner = new UDPRunner();
		int maxPacketSize = 4096;
		/**
		 * volatile, so the stop request from unbind reaches the receive thread without locking.
		 */
		volatile boolean quit = false;

		SharedSocket(InetSocketAddress address, RTPUDPDatagramConfig config, Executor executor) throws Exception
		{
			this.address = address;
			// Created unbound so the options below, reuse address in particular, take effect
			// before bind.
			socket = new DatagramSocket(null);
			if (config != null)
			{
				socket.setReuseAddress(config.isReuseAddress());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				maxPacketSize = config.getDatagramMaximumPacketSize();
			}
			// The half-second timeout lets the loop check quit even when no datagram arrives.
			socket.setSoTimeout(500);
			socket.bind(address);
			runner.setExecutor(executor);
			setDaemon(true);
			setName("UDPPortSharing:" + address);
		}

		public void write(byte[] buf, int offset, int length, SocketAddress socketAddress)
		{
			// With no destination nothing is sent; send errors are dropped.
			if (socketAddress == null)
				return;
			try
			{
				socket.send(new DatagramPacket(buf, offset, length, socketAddress));
			}
			catch (Exception e)
			{
			}
		}

		public void run()
		{
			while (!quit)
			{
				try
				{
					// A fresh buffer for each datagram, because every handler gets a view of this
					// same array.
					byte[] buf = new byte[maxPacketSize];
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					socket.receive(packet);
					// Handlers are copied under the lock and called outside it, so bind and unbind
					// are not held up by message handling.
					List<IUDPMessageHandler> targets = new ArrayList<IUDPMessageHandler>();
					synchronized(lock)
					{
						for (Object[] h : handlers)
							targets.add((IUDPMessageHandler)h[1]);
					}
					for (IUDPMessageHandler handler : targets)
						runner.handleMessage(packet.getSocketAddress(), handler, ByteBuffer.wrap(buf, 0, packet.getLength()));
				}
				catch (SocketTimeoutException e)
				{
				}
				catch (Exception e)
				{
					// Once quit is set, the error from the closed socket is expected and not
					// logged.
					if (!quit)
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).warn("UDPPortSharingManager: " + e);
				}
			}
			socket.close();
		}
	}

	private UDPPortManager portManager = null;
	private Object lock = new Object();
	private Map<String, SharedSocket> sockets = new HashMap<String, SharedSocket>();

	public UDPPortSharingManager()
	{
	}

	public UDPPortSharingManager(UDPPortManager portManager)
	{
		this.portManager = portManager;
	}

	private UDPPortManager getPortManager()
	{
		if (portManager == null && Server.getInstance() != null)
			portManager = Server.getInstance().getUDPPortManager();
		return portManager;
	}

	/**
	 * The transport RTP streams use when port sharing is on, else null.
	 */
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPPortManager portManager = getPortManager();
		if (portManager == null || !portManager.isDatagramPortSharing())
			return null;
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, isMulticast);
		return transport;
	}

	public boolean isPortAutoAssigned(int port)
	{
		UDPPortManager portManager = getPortManager();
		return portManager != null && portManager.isPortAutoAssigned(port);
	}

	private static String key(InetSocketAddress address)
	{
		return (address.getAddress() == null ? address.getHostString() : address.getAddress().getHostAddress()) + ":" + address.getPort();
	}

	public void bind(UDPTransportShared owner, InetSocketAddress address, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedSocket shared = null;
		boolean opened = false;
		try
		{
			synchronized(lock)
			{
				// One socket per address key; later binds to the same address join its handler
				// list.
				shared = sockets.get(key(address));
				if (shared == null)
				{
					shared = new SharedSocket(address, config, executor);
					sockets.put(key(address), shared);
					opened = true;
				}
				shared.handlers.add(new Object[]{owner, handler});
			}
			// The thread is started outside the lock; the handler added above already gets its
			// first datagrams.
			if (opened)
				shared.start();
			// Every bind hands the shared socket to its handler as the session, whether the socket
			// is new or not.
			handler.sessionOpened(shared);
		}
		catch (Exception e)
		{
			// A failed bind is only logged; the handler is not told.
			WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error("UDPPortSharingManager.bind: " + address, e);
		}
	}

	public void unbind(UDPTransportShared owner, InetSocketAddress address)
	{
		SharedSocket shared = null;
		List<IUDPMessageHandler> closed = new ArrayList<IUDPMessageHandler>();
		synchronized(lock)
		{
			shared = sockets.get(key(address));
			if (shared == null)
				return;
			// Removes every pair of this owner, walking backwards so a removal does not shift
			// entries still to be checked.
			for (int i = shared.handlers.size() - 1; i >= 0; i--)
			{
				if (shared.handlers.get(i)[0] == owner)
					closed.add((IUDPMessageHandler)shared.handlers.remove(i)[1]);
			}
			// When the last handler is gone the socket is closed, which also ends a receive that
			// is blocked.
			if (shared.handlers.isEmpty())
			{
				sockets.remove(key(address));
				shared.quit = true;
				shared.socket.close();
			}
		}
		// Handlers are told outside the lock.
		for (IUDPMessageHandler handler : closed)
			handler.sessionClosed(shared);
		// the closed socket frees its port only once the receive thread has ended
		if (shared.quit && shared != Thread.currentThread())
		{
			try
			{
				shared.join();
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
