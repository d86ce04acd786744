package com.lanteza.wms.netconnection;

public class NetConnectionID
{
	private int netConnectionId = 0;

	public NetConnectionID(int startId)
	{
		this.netConnectionId = startId;
	}

	/**
	 * Returns the current id, then advances. When counting reaches Integer.MAX_VALUE it restarts
	 * at 1, so that value is skipped.
	 */
	public synchronized int incNetConnectionID()
	{
		int id = netConnectionId;
		netConnectionId++;
		if (netConnectionId >= Integer.MAX_VALUE)
			netConnectionId = 1;
		return id;
	}

	public synchronized int getNetConnectionID()
	{
		return netConnectionId;
	}
}
