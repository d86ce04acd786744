package com.lanteza.wms.transport.udp;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the server's RTP/RTCP UDP port pairs (an even port and the next one, counting up
 * from the datagram starting port) and keeps the socket addresses the transports have bound.
 */
public class UDPPortManager
{
	/**
	 * Highest even port handed out, so the pair's odd port is 65535, still a valid UDP port.
	 */
	public static final int MAXPORT = 65534;

	private Object lock = new Object();
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	/**
	 * -1 makes the next scan start at the starting port; reset whenever that port changes.
	 */
	private int nextPort = -1;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	/**
	 * Ports taken by the automatic scan, as opposed to explicit requests; releasing clears both
	 * sets.
	 */
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	/**
	 * Keys are host address plus port, so the same endpoint given by different InetSocketAddress
	 * objects counts once.
	 */
	private Set<String> socketAddresses = new HashSet<String>();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStartingPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			this.nextPort = -1;
		}
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		setDatagramStartingPort(datagramStartingPort);
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public int[] expandToPortPair(int portNum)
	{
		// Rounds down to even: 6971 gives the pair 6970 and 6971, and so does 6970.
		int even = portNum - (portNum % 2);
		return new int[]{even, even + 1};
	}

	/**
	 * Probes by opening and at once closing a socket on the port.
	 */
	private static boolean isPortFree(int port)
	{
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket(port);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}

	/**
	 * Takes the next free even/odd port pair; returns the even port or -1.
	 */
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			// An odd starting port moves up to the next even one; e.g. 6971 starts the scan at
			// 6972.
			int start = datagramStartingPort + (datagramStartingPort % 2);
			// The scan resumes where the last one stopped, so a pair just released is not handed
			// out again at once.
			if (nextPort < start || nextPort > MAXPORT - 1)
				nextPort = start;
			int span = MAXPORT - start;
			// At most one pass over the even ports up to MAXPORT, wrapping back to the start, so a
			// full range gives -1 rather than looping.
			for (int i = 0; i < span; i += 2)
			{
				int port = nextPort;
				nextPort += 2;
				if (nextPort > MAXPORT - 1)
					nextPort = start;
				if (usedPorts.contains(port) || usedPorts.contains(port + 1))
					continue;
				// Skips pairs the operating system already has in use, e.g. by another process.
				if (!isPortFree(port) || !isPortFree(port + 1))
					continue;
				usedPorts.add(port);
				usedPorts.add(port + 1);
				autoAssignedPorts.add(port);
				autoAssignedPorts.add(port + 1);
				return port;
			}
		}
		return -1;
	}

	/**
	 * Reserves the given port and the port after it; returns portNum, or -1 if one of them is taken.
	 */
	public int acquireUDPPortPair(int portNum)
	{
		// Explicit pairs are not probed against the operating system and are not marked
		// auto-assigned.
		if (portNum <= 0)
			return -1;
		synchronized(lock)
		{
			if (usedPorts.contains(portNum) || usedPorts.contains(portNum + 1))
				return -1;
			usedPorts.add(portNum);
			usedPorts.add(portNum + 1);
		}
		return portNum;
	}

	public void releaseUDPPortPair(int portNum)
	{
		synchronized(lock)
		{
			usedPorts.remove(portNum);
			autoAssignedPorts.remove(portNum);
			if (portNum % 2 == 0)
			{
				usedPorts.remove(portNum + 1);
				autoAssignedPorts.remove(portNum + 1);
			}
		}
	}

	public boolean isPortInUse(int portNum)
	{
		synchronized(lock)
		{
			return usedPorts.contains(portNum);
		}
	}

	public boolean isPortAutoAssigned(int portNum)
	{
		synchronized(lock)
		{
			return autoAssignedPorts.contains(portNum);
		}
	}

	private static String toKey(SocketAddress socketAddress)
	{
		if (socketAddress instanceof InetSocketAddress)
		{
			InetSocketAddress isa = (InetSocketAddress)socketAddress;
			// Uses the resolved address text when there is one, else the unresolved host name.
			return (isa.getAddress() == null ? isa.getHostString() : isa.getAddress().getHostAddress()) + ":" + isa.getPort();
		}
		return String.valueOf(socketAddress);
	}

	/**
	 * Marks a socket address as bound; false if it is bound already.
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			// Set.add returns false for a key already held, which is how a second bind of the same
			// address is refused.
			return socketAddresses.add(toKey(socketAddress));
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return socketAddresses.remove(toKey(socketAddress));
		}
	}
}
