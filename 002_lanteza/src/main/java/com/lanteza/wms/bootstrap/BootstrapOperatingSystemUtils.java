package com.lanteza.wms.bootstrap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/** Reads the operating system figures (memory, CPU) from the platform's OperatingSystem MBean. */
public class BootstrapOperatingSystemUtils
{
	private static Object attribute(MBeanServer mBeanServer, String name)
	{
		try
		{
			return mBeanServer.getAttribute(new ObjectName("java.lang:type=OperatingSystem"), name);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static long longAttribute(MBeanServer mBeanServer, String name, long defaultValue)
	{
		Object value = mBeanServer == null ? null : attribute(mBeanServer, name);
		return value instanceof Number ? ((Number)value).longValue() : defaultValue;
	}

	public static long getTotalPhysicalMemorySize(MBeanServer mBeanServer, long defaultValue)
	{
		return longAttribute(mBeanServer, "TotalPhysicalMemorySize", defaultValue);
	}

	public static long getFreePhysicalMemorySize(MBeanServer mBeanServer, long defaultValue)
	{
		return longAttribute(mBeanServer, "FreePhysicalMemorySize", defaultValue);
	}

	public static long getProcessCpuTime(MBeanServer mBeanServer, long defaultValue)
	{
		return longAttribute(mBeanServer, "ProcessCpuTime", defaultValue);
	}

	public static int getAvailableProcessors(MBeanServer mBeanServer, long defaultValue)
	{
		return (int)longAttribute(mBeanServer, "AvailableProcessors", defaultValue);
	}
}
