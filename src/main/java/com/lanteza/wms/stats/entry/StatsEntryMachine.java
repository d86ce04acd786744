/*
 * Holds one machine stats sample: CPU, memory and disk usage as three int slots of the inherited
 * data array, indexed by the DATA_ constants. Both constructors call initData, so data always has
 * three zeroed slots before any setter runs, and toString prints dateTime then the three values.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

public class StatsEntryMachine extends StatsEntry
{
	static final public int DATA_CPU_USAGE = 0;
	static final public int DATA_MEMORY_USAGE = 1;
	static final public int DATA_DISK_USAGE = 2;
	
	private final void initData()
	{
		data = new int[3];
		for(int i=0; i<data.length; i++)
			data[i] = 0;
	}

	public StatsEntryMachine()
	{
		initData();
	}
	
	/**
	 * Hands dateTime to StatsEntry first, then allocates the slots.
	 */
	public StatsEntryMachine(DateTime dateTime)
	{
		super(dateTime);
		initData();
	}

	public void setCPUUsage(int val)
	{
		data[DATA_CPU_USAGE]=val;
	}
	
	public int getCPUUsage()
	{
		return data[DATA_CPU_USAGE];
	}
	
	public void setMemoryUsage(int val)
	{
		data[DATA_MEMORY_USAGE]=val;
	}
	
	public int getMemoryUsage()
	{
		return data[DATA_MEMORY_USAGE];
	}
	
	public void setDiskUsage(int val)
	{
		data[DATA_DISK_USAGE]=val;
	}
	
	public int getDiskUsage()
	{
		return data[DATA_DISK_USAGE];
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Utils.substring("",53+80)+dateTime);
		sb.append(Severity.valueOf(-15- -64, "")+getCPUUsage()+Severity.valueOf(7*45, "")+getMemoryUsage()+Utils.substring("",17- -31)+getDiskUsage());
		return sb.toString();
	}	
	
}
