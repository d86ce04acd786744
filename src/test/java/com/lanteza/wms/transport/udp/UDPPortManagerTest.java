package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.Test;

/**
 * RTP/RTCP port pairs: even ports from the starting port, never handed out twice, ports in use by
 * other sockets skipped, released pairs reused; socket addresses bound once.
 */
public class UDPPortManagerTest
{
	@Test
	public void portPairs() throws Exception
	{
		DatagramSocket taken = new DatagramSocket(0);
		int busy = taken.getLocalPort();
		int start = busy - (busy % 2);
		try
		{
			UDPPortManager manager = new UDPPortManager();
			manager.setDatagramStaringPort(start);
			assertEquals(start, manager.getDatagramStartingPort());

			int p1 = manager.acquireUDPPortPair();
			assertEquals(0, p1 % 2);
			assertNotEquals(start, p1);
			assertTrue(manager.isPortAutoAssigned(p1 + 1));
			int p2 = manager.acquireUDPPortPair();
			assertNotEquals(p1, p2);

			assertEquals(-1, manager.acquireUDPPortPair(p2 + 1));
			manager.releaseUDPPortPair(p2);
			assertEquals(p2 + 1, manager.acquireUDPPortPair(p2 + 1));
			assertFalse(manager.isPortAutoAssigned(p2));

			assertArrayEquals(new int[]{p1, p1 + 1}, manager.expandToPortPair(p1 + 1));

			InetSocketAddress a = new InetSocketAddress("127.0.0.1", p1);
			assertTrue(manager.acquireSocketAddress(a));
			assertFalse(manager.acquireSocketAddress(new InetSocketAddress("127.0.0.1", p1)));
			assertTrue(manager.releaseSocketAddress(a));
			assertTrue(manager.acquireSocketAddress(a));
		}
		finally
		{
			taken.close();
		}
	}
}
