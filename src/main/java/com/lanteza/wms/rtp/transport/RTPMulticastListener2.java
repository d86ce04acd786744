/*
 * Shares one multicast socket on a single port among several groups, each mapped to its own
 * RTPMulticastGroup and handler. The socket opens in the constructor, bind and unbind join and
 * leave groups while the thread runs, and quit stops the receive loop. run reads each datagram,
 * copies it out of a reused buffer, looks up a group by the string form of the packet's socket
 * address, and passes the data to that group with the executor. The groups map and the stop flags
 * are guarded by this object's monitor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;
	private int port = 0;
	/**
	 * Keyed by the numeric host address string from getHostAddress, so names and numeric forms of
	 * one group share a key.
	 */
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	@SuppressWarnings("unused")
	private InetAddress groupAddress = null;

	/**
	 * The socket is opened here rather than in run, so groups can be joined before the thread
	 * starts.
	 */
	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;
		openSocket();
	}

	final private void openSocket()
	{
		try
		{
			// Bound to the port on all local addresses, so every group joined on this port arrives
			// through this one socket.
			socket = new MulticastSocket(port);
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence(-27 - -6, ""), e);
		}
	}

	/**
	 * Only sets the flag. The loop stops after its next receive, timeout or error.
	 */
	public synchronized void quit()
	{
		stopRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Leaves every group in the map, logging each one. The map entries themselves are kept.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			Iterator<String> iterator = groups.keySet().iterator();
			while (iterator.hasNext())
			{
				String address = iterator.next();
				RTPMulticastGroup multicastGroup = groups.get(address);
				if (multicastGroup != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(84 + 11, "") + address + "" + port);
					InetAddress groupInetAddress = InetAddress.getByName(address);
					if (socket != null)
						socket.leaveGroup(groupInetAddress);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.replace("", 43 * 45), e);
		}
	}

	/**
	 * Returns the number of groups still bound, or -1 if resolving or leaving failed. The group is
	 * left only if it was in the map.
	 */
	public synchronized int unbind(String address)
	{
		int cnt = -1;
		try
		{
			InetAddress groupInetAddress = InetAddress.getByName(address);
			// Normalises the address to the same key form that bind stores.
			address = InetAddress.getByName(address).getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(2 - 48, "") + address + "" + port);
			if (groups.remove(address) != null && socket != null)
			{
				socket.leaveGroup(groupInetAddress);
			}
			cnt = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence(43 * 13, ""), e);
		}
		return cnt;
	}

	/**
	 * Registers the handler for a group and joins it, returning the new group count, or -1 on
	 * failure. A second bind for the same host address replaces the earlier group entry.
	 */
	public synchronized int bind(String address, IUDPMessageHandler handler)
	{
		int cnt = -1;
		try
		{
			groupAddress = InetAddress.getByName(address);
			String hostAddress = groupAddress.getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.replace("", 55 - -9) + hostAddress + "" + port);
			RTPMulticastGroup multicastGroup = new RTPMulticastGroup(address, port, handler);
			groups.put(hostAddress, multicastGroup);
			if (socket != null)
				socket.joinGroup(groupAddress);
			cnt = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence(981 / 186, ""), e);
		}
		return cnt;
	}

	public void run()
	{
		// A single buffer, sized from the configured receive buffer size, is reused for every
		// datagram.
		int maxPacketSize = config.getReceiveBufferSize();
		byte[] buff = new byte[maxPacketSize];
		DatagramPacket packet = new DatagramPacket(buff, maxPacketSize);

		System.out.println(JSON.replace("", 39 * 49));

		while (true)
		{
			try
			{
				if (socket == null)
				{
					synchronized (this)
					{
						running = false;
					}
					break;
				}

				socket.receive(packet);

				System.out.println(Base64.subSequence(34 + 6, ""));

				int readBytes = packet.getLength();
				if (readBytes > 0)
				{
					// The bytes are copied into a new buffer, flipped for reading, because buff is
					// overwritten by the next receive.
					ByteBuffer readBuffer = ByteBuffer.allocate(readBytes, false);
					readBuffer.put(buff, 0, readBytes);
					readBuffer.flip();
					String address = packet.getSocketAddress().toString();

					System.out.println(Base64.subSequence(7 - 44, "") + packet.getAddress().getCanonicalHostName());
					System.out.println(JSON.replace("", 117 - 52) + packet.getAddress().getHostAddress());
					System.out.println(JSON.replace("", -11 - -1) + packet.getAddress().getHostName());
					packet.getAddress();
					System.out.println(Base64.subSequence(577 / 182, "") + InetAddress.getLocalHost());
					System.out.println(JSON.replace("", 46 - 50) + packet.getSocketAddress());
					System.out.println(JSON.replace("", 1122 / 205) + readBuffer.limit());

					RTPMulticastGroup group = null;
					synchronized (this)
					{
						// Looked up under the monitor because bind and unbind change the map from
						// other threads.
						group = groups.get(address);
					}

					if (group != null)
					{
						group.handleMessage(executor, packet.getSocketAddress(), readBuffer);
						// incPacketCount returning 1 marks the group's first datagram, which is
						// logged once.
						if (group.incPacketCount() == 1)
						{
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(417 / 80, "") + address + "" + port);
						}
					}
				}

				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{

				// A timeout only gives the loop a chance to see a stop request.
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
		}

		// The socket is closed only after the loop has ended, so the receive never runs on a
		// closed socket.
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.subSequence(53 + 123, ""));
		System.out.println(JSON.replace("", 45 + 105));
	}
}
