package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * RTP over UDP on loopback: datagrams reach the port's message handler in order, and what the
 * handler writes back through its transport session reaches the sender.
 */
public class RTPUDPTransportTest
{
	/**
	 * Keeps each datagram as a copy of bytes 0 up to limit, plus the last sender address and the
	 * open session.
	 */
	static class Handler implements IUDPMessageHandler
	{
		BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
		volatile IUDPTransportSession session = null;
		volatile SocketAddress from = null;

		public void sessionOpened(IUDPTransportSession session)
		{
			this.session = session;
		}

		public void sessionClosed(IUDPTransportSession session)
		{
			this.session = null;
		}

		public void handleMessage(SocketAddress socketAddress, Object message)
		{
			ByteBuffer buffer = (ByteBuffer)message;
			from = socketAddress;
			received.add(Arrays.copyOfRange(buffer.array(), 0, buffer.limit()));
		}
	}

	/**
	 * Closes the socket again so the transport can bind the port.
	 */
	static int freePort() throws Exception
	{
		DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@Test
	public void datagramsInAndOut() throws Exception
	{
		RTPUDPTransport transport = new RTPUDPTransport();
		// There are four threads, yet the 20 datagrams are checked in send order.
		transport.setExecutor(Executors.newFixedThreadPool(4));
		Handler handler = new Handler();
		int port = freePort();
		InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", port, null, 0, 0);
		assertEquals(port, bound.getPort());
		// the listener opens its socket on its own thread and then opens the session: send only after that
		for (int wait = 0; handler.session == null && wait < 100; wait++)
			Thread.sleep(20);
		assertNotNull(handler.session);

		DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		client.setSoTimeout(3000);
		try
		{
			for (int i = 0; i < 20; i++)
			{
				byte[] rtp = new byte[]{(byte)0x80, 96, 0, (byte)i};
				client.send(new DatagramPacket(rtp, rtp.length, bound.getAddress(), port));
			}
			// Each poll waits up to 3 seconds. got[3] is the index i, sent in the fourth byte.
			for (int i = 0; i < 20; i++)
			{
				byte[] got = handler.received.poll(3, TimeUnit.SECONDS);
				assertNotNull(got);
				assertEquals(i, got[3]);
			}
			// The handler saw the client's own address, which the reply below is written to.
			assertEquals(client.getLocalSocketAddress(), handler.from);

			// An 8-byte RTCP packet of type 201, written back through the session.
			byte[] rr = new byte[]{(byte)0x80, (byte)201, 0, 1, 1, 2, 3, 4};
			handler.session.write(rr, 0, rr.length, handler.from);
			DatagramPacket reply = new DatagramPacket(new byte[64], 64);
			client.receive(reply);
			assertArrayEquals(rr, Arrays.copyOf(reply.getData(), reply.getLength()));
		}
		finally
		{
			client.close();
			// Unbound in finally so that a failed assert still frees the port.
			transport.unbindAll();
		}
		// the port is free again
		Thread.sleep(200);
		DatagramSocket again = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		assertTrue(again.isBound());
		again.close();
	}

	@Test
	public void sharedPortIsFreeAsSoonAsItsLastHandlerUnbinds() throws Exception
	{
		UDPPortSharingManager manager = new UDPPortSharingManager();
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", freePort());
		manager.bind(null, address, new Handler(), null, null);
		// The first handler was the port's only one, so this unbind frees the address for the next
		// bind.
		manager.unbind(null, address);
		Handler next = new Handler();
		manager.bind(null, address, next, null, null);
		// Checked with no wait, since here the session opens within bind.
		assertNotNull(next.session);
		manager.unbind(null, address);
	}
}
