/*
 * A thread that receives datagrams from one multicast group and passes each one to a message
 * handler. bind only stores the config, handler, group address and port; the socket is opened
 * inside run, so bind must come before start. run loops on receive until the socket could not be
 * opened or unbind has set the unbound flag, checked after every packet, timeout or error, then
 * closes the socket. running and unbound are read and written under the object's monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	/**
	 * Starts true and turns false only when run leaves its loop.
	 */
	private boolean running = true;
	private boolean unbound = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig datagramConfig = null;
	private IUDPMessageHandler messageHandler = null;
	private String address = null;
	private int port = 0;
	private AtomicLong packetCount = new AtomicLong();

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Only leaves the group and sets the flag; the receiving thread sees it on its next pass,
	 * after a packet, a timeout or a receive error, and closes the socket itself.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.subSequence(-5 - 28,""), ex);
		}
		finally
		{
			unbound = true;
		}
	}

	/**
	 * The executor argument is not kept.
	 */
	public synchronized void bind(RTPUDPDatagramConfig datagramConfig, Executor executor, IUDPMessageHandler messageHandler, String address, int port)
	{
		try
		{
			this.datagramConfig = datagramConfig;
			this.messageHandler = messageHandler;

			this.address = address;
			this.port = port;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.replace("",95 - 16),ex);
		}
	}

	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(75 + 23,"")+address+""+port);

			InetAddress ia = InetAddress.getByName(address);

			socket = null;

			// When configured, first binds to the group address itself; if that fails, the empty
			// catch lets the code fall back to a socket bound to the port alone.
			if (datagramConfig.isMulticastBindToAddress() && socket == null)
			{
				try
				{
					InetSocketAddress isa = new InetSocketAddress(ia, port);
					socket = new MulticastSocket(isa);
				}
				catch(Exception ex)
				{
				}
			}

			if (socket == null)
			{
				try
				{
					socket = new MulticastSocket(port);
				}
				catch(Exception ex)
				{
				}
			}

			// If both constructions failed, socket is null here, the call throws, the error is
			// logged below and run then stops because socket stays null.
			socket.setTrafficClass(datagramConfig.getTrafficClass());
			socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
			socket.setReuseAddress(datagramConfig.isReuseAddress());

			// The timeout makes receive return now and then, so the unbound flag gets checked even
			// when no traffic arrives.
			socket.setSoTimeout(datagramConfig.getMulticastTimeout());
			socket.joinGroup(ia);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.replace("",358 / 53), ex);
		}
	}

	public void run()
	{
		openSocket();

		// Datagrams longer than this size are cut to it by DatagramPacket.
		int readBufferSize = datagramConfig.getDatagramMaximumPacketSize();

		while (true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}

			try
			{
				// A fresh array per packet, since the wrapped buffer goes to the handler and is
				// not copied here.
				byte[] buf = new byte[readBufferSize];
				DatagramPacket dp = new DatagramPacket(buf, readBufferSize);

				socket.receive(dp);

				int messageBytesRead = dp.getLength();

				if (messageBytesRead > 0)
				{
					ByteBuffer b = ByteBuffer.wrap(buf, 0, messageBytesRead);

					messageHandler.handleMessage(dp.getSocketAddress(), b);

					// Logs only on the very first packet.
					if (packetCount.incrementAndGet()==1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(25 * 51,"")+address+""+port);
					}
				}

				synchronized(this)
				{
					if (unbound)
					{
						running = false;
						break;
					}
				}
			}
			catch(SocketTimeoutException ste)
			{
				synchronized(this)
				{
					if (unbound)
					{
						running = false;
						break;
					}
				}
			}
			catch(Exception ex)
			{
				synchronized(this)
				{
					if (unbound)
					{
						running = false;
						break;
					}
				}
			}
		}

		try
		{
			if (socket != null)
				socket.close();
		}
		catch(Exception ex)
		{
		}

		WMSLoggerFactory.getLogger(MulticastListener.class).info(JSON.replace("",-60 - 54));
	}

}
