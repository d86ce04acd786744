package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

/** The host ports (acceptors) a vhost listens on, in the order VHost.xml names them. */
public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public synchronized void add(HostPort hostPort)
	{
		hostPorts.add(hostPort);
	}

	/**
	 * Throws IndexOutOfBoundsException outside 0 to size()-1.
	 */
	public synchronized HostPort get(int index)
	{
		return hostPorts.get(index);
	}

	public synchronized int size()
	{
		return hostPorts.size();
	}

	/**
	 * Returns a copy, so callers can iterate without holding this list's lock.
	 */
	public synchronized List<HostPort> getHostPorts()
	{
		return new ArrayList<HostPort>(hostPorts);
	}

	public synchronized void clear()
	{
		hostPorts.clear();
	}
}
