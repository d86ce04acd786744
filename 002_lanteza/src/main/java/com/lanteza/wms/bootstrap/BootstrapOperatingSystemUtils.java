package com.lanteza.wms.bootstrap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

<<<<<<< HEAD
/**
 * Reads the operating system's figures from the platform MBean (java.lang:type=OperatingSystem).
 */
public class BootstrapOperatingSystemUtils
{
	private static long getAttribute(MBeanServer mBeanServer, String attribute, long defaultValue)
	{
		if (mBeanServer == null)
			return defaultValue;
		try
		{
			Object value = mBeanServer.getAttribute(new ObjectName("java.lang:type=OperatingSystem"), attribute);
			if (value instanceof Number)
				return ((Number)value).longValue();
		}
		catch (Exception e)
		{
		}
		return defaultValue;
=======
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
>>>>>>> main
	}

	public static long getTotalPhysicalMemorySize(MBeanServer mBeanServer, long defaultValue)
	{
<<<<<<< HEAD
		return getAttribute(mBeanServer, "TotalPhysicalMemorySize", defaultValue);
=======
		return longAttribute(mBeanServer, "TotalPhysicalMemorySize", defaultValue);
>>>>>>> main
	}

	public static long getFreePhysicalMemorySize(MBeanServer mBeanServer, long defaultValue)
	{
<<<<<<< HEAD
		return getAttribute(mBeanServer, "FreePhysicalMemorySize", defaultValue);
	}

	public static int getAvailableProcessors(MBeanServer mBeanServer, long defaultValue)
	{
		return (int)getAttribute(mBeanServer, "AvailableProcessors", defaultValue);
=======
		return longAttribute(mBeanServer, "FreePhysicalMemorySize", defaultValue);
>>>>>>> main
	}

	public static long getProcessCpuTime(MBeanServer mBeanServer, long defaultValue)
	{
<<<<<<< HEAD
		return getAttribute(mBeanServer, "ProcessCpuTime", defaultValue);
=======
		return longAttribute(mBeanServer, "ProcessCpuTime", defaultValue);
	}

	public static int getAvailableProcessors(MBeanServer mBeanServer, long defaultValue)
	{
		return (int)longAttribute(mBeanServer, "AvailableProcessors", defaultValue);
>>>>>>> main
	}
}
