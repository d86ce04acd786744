/*
 * Holds one per-vhost stats sample: the vhost name plus bandwidth in, bandwidth out and connection
 * count in three slots of the inherited data array. Only a no-argument constructor exists, which
 * allocates and zeroes the slots, and toString prints dateTime followed by the three counters.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryVHost extends StatsEntry
{
	static final public int DATA_BW_IN = 0;
	static final public int DATA_BW_OUT = 1;
	static final public int DATA_CONN_COUNT = 2;
	
	/**
	 * Null until setVHost is called.
	 */
	protected String vhost = null;
	
	public StatsEntryVHost()
	{
		data = new int[3];
		for(int i=0; i<data.length; i++)
			data[i] = 0;
	}
	
	public void setVHost(String vhost)
	{
		this.vhost = vhost;
	}
	
	public String getVHost()
	{
		return vhost;
	}

	public void setBandWidthIn(int val)
	{
		data[DATA_BW_IN] = val;
	}
	
	public int getBandwidthIn()
	{
		return data[DATA_BW_IN];
	}

	public void setBandwidthOut(int val)
	{
		data[DATA_BW_OUT] = val;
	}

	public int getBandwidthOut()
	{
		return data[DATA_BW_OUT];
	}

	public void setConnectionCount(int val)
	{
		data[DATA_CONN_COUNT] = val;
	}
	
	public int getConnectionCount()
	{
		return data[DATA_CONN_COUNT];
	}
	
	/**
	 * The vhost name is not part of the output.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Utils.substring("",96+5)+dateTime);
		sb.append(Utils.substring("",12-62)+getBandwidthIn()+Severity.valueOf(29*51, "")+getBandwidthOut()+Utils.substring("",59+111)+getConnectionCount());
		return sb.toString();
	}

}
