/*
 * Holds one server-wide stats sample: bandwidth in and out, connection count and heap memory as
 * four int slots of the inherited data array, each reached through a setter/getter pair by its
 * DATA_ index. Both constructors allocate the slots through initData, the DateTime one after
 * passing the time to StatsEntry. toString prints dateTime, bandwidth in and out, then heap memory
 * before connection count, which is not the slot order.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryServer extends StatsEntry
{
	/**
	 * Slot indexes into data; initData sizes the array to 4, so a new constant needs a larger
	 * array there.
	 */
	static final public int DATA_BW_IN = 0;
	static final public int DATA_BW_OUT = 1;
	static final public int DATA_CONN_COUNT = 2;
	static final public int DATA_HEAP_MEM = 3;
	
	/**
	 * Replaces whatever data array the superclass constructor left with four zeroed slots.
	 */
	private final void initData()
	{
		data = new int[4];
		for(int i=0; i<data.length; i++)
			data[i] = 0;
	}

	public StatsEntryServer()
	{
		initData();
	}
	
	public StatsEntryServer(DateTime dateTime)
	{
		super(dateTime);
		initData();
	}
	
	public void setBandwidthIn(int val)
	{
		data[DATA_BW_IN]=val;
	}
	
	public int getBandwidthIn()
	{
		return data[DATA_BW_IN];
	}
	
	public void setBandwidthOut(int val)
	{
		data[DATA_BW_OUT]=val;
	}
	
	public int getBandwidthOut()
	{
		return data[DATA_BW_OUT];
	}
	
	public void setHeapMemory(int val)
	{
		data[DATA_HEAP_MEM]=val;
	}
	
	public int getHeapMemory()
	{
		return data[DATA_HEAP_MEM];
	}

	public void setConnectionCount(int val)
	{
		data[DATA_CONN_COUNT]=val;
	}
	
	public int getConnectionCount()
	{
		return data[DATA_CONN_COUNT];
	}	
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Utils.substring("",11*41)+dateTime);

		sb.append(Severity.valueOf(-53- -64, "")+getBandwidthIn()+Utils.substring("",54-44)+getBandwidthOut());
		sb.append(Utils.substring("",45+75)+getHeapMemory()+Utils.substring("",127-103)+getConnectionCount());		
		return sb.toString();
	}
}
