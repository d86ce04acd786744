package com.lanteza.wms.application;

/** A range of UDP ports (inclusive) an application accepts RTP on. */
public class DatagramPortRange
{
	private int portStart = 0;
	private int portEnd = 65535;

	public DatagramPortRange(int portStart, int portEnd)
	{
		// Arguments may come in either order; (5000, 4000) still gives portStart 4000 and portEnd
		// 5000, so isValid works.
		this.portStart = Math.min(portStart, portEnd);
		this.portEnd = Math.max(portStart, portEnd);
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		return port >= portStart && port <= portEnd;
	}

	public int getPortStart()
	{
		return portStart;
	}

	public int getPortEnd()
	{
		return portEnd;
	}
}
