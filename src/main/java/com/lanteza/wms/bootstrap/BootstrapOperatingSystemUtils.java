package com.lanteza.wms.bootstrap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Reads the operating system's figures from the platform MBean (java.lang:type=OperatingSystem).
 */
public class BootstrapOperatingSystemUtils
{
	private static long getAttribute(MBeanServer mBeanServer, String attribute, long defaultValue)
	{
		if (mBeanServer == null)
			return defaultValue;
		// Any failure, such as an attribute this JVM lacks or a bad object name, yields
		// defaultValue instead of an exception.
		try
		{
			Object value = mBeanServer.getAttribute(new ObjectName("java.lang:type=OperatingSystem"), attribute);
			// A non-numeric value also falls through to defaultValue.
			if (value instanceof Number)
				return ((Number)value).longValue();
		}
		catch (Exception e)
		{
		}
		return defaultValue;
	}

	public static long getTotalPhysicalMemorySize(MBeanServer mBeanServer, long defaultValue)
	{
		return getAttribute(mBeanServer, "TotalPhysicalMemorySize", defaultValue);
	}

	public static long getFreePhysicalMemorySize(MBeanServer mBeanServer, long defaultValue)
	{
		return getAttribute(mBeanServer, "FreePhysicalMemorySize", defaultValue);
	}

	public static int getAvailableProcessors(MBeanServer mBeanServer, long defaultValue)
	{
		// Narrowed to int; a long default beyond int range would be truncated.
		return (int)getAttribute(mBeanServer, "AvailableProcessors", defaultValue);
	}

	public static long getProcessCpuTime(MBeanServer mBeanServer, long defaultValue)
	{
		return getAttribute(mBeanServer, "ProcessCpuTime", defaultValue);
	}
}
