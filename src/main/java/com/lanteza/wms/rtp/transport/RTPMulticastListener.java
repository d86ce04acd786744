/*
 * Runs one thread per multicast group and port, either sending queued datagrams (mode 2) or
 * receiving and dispatching them (any other mode). The caller configures the listener with bind
 * and the setters, then starts the thread. run opens and joins the socket, opens a transport
 * session with the handler, and loops until unbind sets stopRequested. In receive mode each
 * datagram goes to udpRunner with the handler, and queued writes go out between receives. write
 * may be called from any thread: it appends to sendQueue, which the loop drains.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * One queued outgoing datagram: len bytes of buffer starting at offset. The destination is
	 * stored, but sendQueued addresses every packet to the group address and port.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

	/**
	 * Both flags are read and written only under this object's monitor. unbind sets stopRequested,
	 * and run clears running when its loop exits.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private String address = null;
	private int port = 0;
	/**
	 * These counters are atomic because the run thread updates them while other threads read them
	 * through the getters.
	 */
	private AtomicLong receivedPackets = new AtomicLong();
	private AtomicLong sentPackets = new AtomicLong();
	/**
	 * Applied to the socket in openSocket, so a change only takes effect if made before the thread
	 * starts.
	 */
	private int timeToLive = 63;
	/**
	 * Guarded by its own monitor, which also carries the wait/notify hand-off between write and
	 * the send-only loop.
	 */
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	private UDPRunner udpRunner = new UDPRunner();
	private int mode = 1;
	private InetAddress groupAddress = null;
	private InetAddress interfaceAddress = null;
	private String loggingContextStr = "";

	public RTPMulticastListener()
	{
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public long getReceivedPacketCount()
	{
		return receivedPackets.get();
	}

	public long getSentPacketCount()
	{
		return sentPackets.get();
	}

	/**
	 * Leaves the group and logs the final counts. The finally block sets stopRequested even if
	 * leaving fails, so the loop still stops at its next check. This method does not close the
	 * socket; run closes it on exit.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));
			long receivedCount = receivedPackets.get();
			long sentCount = sentPackets.get();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(3 * 53, "") + loggingContextStr + Base64.subSequence(53 * 27, "") + address + "" + port + JSON.replace("", 17 * 9) + sentCount + JSON.replace("", 576 / 165) + receivedCount);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence(69 + 29, ""), e);
		}
		finally
		{
			stopRequested = true;
		}
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	/**
	 * Only stores settings; it opens no socket. It must run before start, because run reads
	 * config, handler, address, port and mode.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String address, int port, int mode)
	{
		try
		{
			this.config = config;
			this.handler = handler;
			this.address = address;
			this.port = port;
			this.mode = mode;
			udpRunner.setExecutor(executor);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence(-53 - -31, ""), e);
		}
	}

	/**
	 * Resolves the group, builds the socket for the mode, applies the config options and joins the
	 * group. Any failure is logged and leaves socket as it stands.
	 */
	final private void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(715 / 228, "") + loggingContextStr + Base64.subSequence(27 * 21, "") + address + "" + port);

			groupAddress = InetAddress.getByName(address);
			socket = null;

			// mode 2 only sends, so the socket is not bound to the group port
			if (mode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch (Exception e)
					{

					}
				}

			}
			else
			{
				// Binding to the group address is tried only when the config asks for it. If that
				// fails, the next block binds to the port on all local addresses.
				if (config.isMulticastBindToAddress() && socket == null)
				{
					try
					{
						socket = new MulticastSocket(new InetSocketAddress(groupAddress, port));
					}
					catch (Exception e)
					{
					}
				}

				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch (Exception e)
					{
					}
				}
			}

			// If every constructor above failed, socket is null here. The resulting exception is
			// caught below and socket stays null, so run ends at once.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);

			// Sets the interface used for outgoing multicast, separately from the interface used
			// to join below.
			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(117 + 69, "") + interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}

			java.lang.String multicastInterfaceAddressStr = config.getMulticastInterfaceAddress();

			// A configured interface address selects the NetworkInterface for the join. Without
			// one, the system default interface is used.
			if (multicastInterfaceAddressStr != null)
			{
				InetAddress multicastInterfaceAddress = InetAddress.getByName(multicastInterfaceAddressStr);
				NetworkInterface multicastInterface = NetworkInterface.getByInetAddress(multicastInterfaceAddress);
				InetSocketAddress inetGroupAddress = new InetSocketAddress(groupAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.replace("", 50 - 36) + inetGroupAddress.toString() + "" + multicastInterface.toString());
				socket.joinGroup(inetGroupAddress, multicastInterface);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.replace("", 56 - 35) + groupAddress.toString());
				socket.joinGroup(groupAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.replace("", 81 + 84), e);
		}
	}

	/**
	 * The caller's array is queued as is, not copied, so it must not be changed until the loop has
	 * sent it.
	 */
	public void write(byte[] buff, int offset, int len, SocketAddress destination)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = buff;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = destination;

		synchronized (sendQueue)
		{
			sendQueue.add(sendMessage);
			// Wakes the send-only loop if it is waiting on an empty queue.
			sendQueue.notify();
		}
	}

	/**
	 * Moves the whole queue into a local list under the lock, then sends outside it, so write
	 * never blocks on network I/O.
	 */
	final private void sendQueued()
	{
		List<SendMessage> sendList = null;
		synchronized (sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				sendList = new ArrayList<SendMessage>();
				sendList.addAll(sendQueue);
				sendQueue.clear();
			}
		}

		if (sendList == null)
			return;

		Iterator<SendMessage> iterator = sendList.iterator();
		while (iterator.hasNext())
		{
			try
			{
				SendMessage sendMessage = iterator.next();
				// The count rises before the send, so a send that fails is still counted. A
				// failure only skips that one message.
				sentPackets.incrementAndGet();
				DatagramPacket packet = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len, groupAddress, port);
				socket.send(packet);
			}
			catch (Exception e)
			{
			}
		}
	}

	public void run()
	{
		openSocket();

		// The session is opened even when no socket could be made, so the handler always sees a
		// matching sessionClosed at the end.
		RTPMulticastTransportSession transportSession = new RTPMulticastTransportSession();
		transportSession.init(this);
		handler.sessionOpened(transportSession);

		if (socket != null)
		{
			if (mode == 2)
			{
				while (true)
				{
					try
					{
						// A bounded wait of 1000 ms means stopRequested is checked at least once a
						// second even when nothing is written.
						synchronized (sendQueue)
						{
							if (sendQueue.size() <= 0)
							{
								sendQueue.wait(1000);
							}
						}
					}
					catch (Exception e)
					{
						// An exception while waiting, such as an interrupt, ends the loop only if
						// a stop was requested; otherwise the queue is still drained.
						synchronized (this)
						{
							if (stopRequested)
							{
								running = false;
								break;
							}
						}
					}

					sendQueued();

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
			else
			{
				// A datagram longer than this size is cut to it by DatagramPacket.
				int maxPacketSize = config.getDatagramMaximumPacketSize();

				while (true)
				{
					try
					{
						// A new array is used for each datagram because readBuffer wraps it
						// without copying and is handed to udpRunner. Reusing one array could
						// overwrite data still being handled.
						byte[] buff = new byte[maxPacketSize];
						DatagramPacket packet = new DatagramPacket(buff, maxPacketSize);

						socket.receive(packet);

						int readBytes = packet.getLength();
						if (readBytes > 0)
						{
							ByteBuffer readBuffer = ByteBuffer.wrap(buff, 0, readBytes);

							udpRunner.handleMessage(packet.getSocketAddress(), handler, readBuffer);
							// incrementAndGet returns 1 only for the first datagram, so this line
							// is logged once per listener.
							if (receivedPackets.incrementAndGet() == 1)
							{
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(107 + 59, "") + address + "" + port);
							}
						}

						// In receive mode, queued writes are sent only here and after a timeout.
						sendQueued();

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
						sendQueued();

						// The socket timeout set from the config wakes receive periodically, so
						// queued writes and stop requests are handled even when no traffic
						// arrives.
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
			}
		}
		else
		{
			synchronized (this)
			{
				running = false;
			}
		}

		try
		{
			// Cleanup runs on every exit path of the loop: the handler is told the session closed,
			// and then the socket is released.
			if (transportSession != null)
			{
				handler.sessionClosed(transportSession);
				transportSession = null;
			}

			if (socket != null)
			{
				socket.close();
			}
		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.subSequence(7 * 41, ""));
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
