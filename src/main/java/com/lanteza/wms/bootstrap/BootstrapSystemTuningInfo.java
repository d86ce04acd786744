package com.lanteza.wms.bootstrap;

import java.lang.management.ManagementFactory;

/**
 * What the machine offers the server: its cores, its physical memory and the heap the JVM may use (megabytes).
 */
public class BootstrapSystemTuningInfo
{
	private int cores = 1;
	private long heapMemory = 0;
	private long physicalMemory = 0;

	/**
	 * Reads the machine afresh on each call; nothing is cached.
	 */
	public static BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		BootstrapSystemTuningInfo info = new BootstrapSystemTuningInfo();
		info.cores = Runtime.getRuntime().availableProcessors();
		// Bytes to megabytes: a 4294967296-byte max heap gives 4096.
		info.heapMemory = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
		// Stays 0 when the MBean lacks the attribute, since the default 0 divides to 0.
		info.physicalMemory = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(ManagementFactory.getPlatformMBeanServer(), 0L) / (1024L * 1024L);
		return info;
	}

	public int getCores()
	{
		return cores;
	}

	public long getHeapMemory()
	{
		return heapMemory;
	}

	public long getPhysicalMemory()
	{
		return physicalMemory;
	}
}
