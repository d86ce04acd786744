package com.lanteza.wms.client;

/**
 * One connection as the connection counters see it: counted once when accepted or rejected, released once.
 */
public class ConnectionHolder
{
	private IClient client = null;
	/**
	 * Stays 0 until setConnectionType is called; releaseConnection does not reset it.
	 */
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/** true the first time only: the connection is counted once */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/** {was counted, was accepted}; the holder can be counted again afterwards */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] vals = new boolean[] {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return vals;
	}

	/**
	 * True only between an accepted grab and the next release; a rejected grab leaves it false.
	 */
	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
