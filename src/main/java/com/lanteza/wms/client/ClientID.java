package com.lanteza.wms.client;

public class ClientID
{
	private int clientId = 0;

	public ClientID(int startId)
	{
		this.clientId = startId;
	}

	public synchronized int incClientID()
	{
		int id = clientId;
		clientId++;
		// Wraps to 1 rather than overflowing; later ids restart at 1, not 0.
		if (clientId >= Integer.MAX_VALUE)
			clientId = 1;
		return id;
	}

	public synchronized int getClientID()
	{
		return clientId;
	}
}
