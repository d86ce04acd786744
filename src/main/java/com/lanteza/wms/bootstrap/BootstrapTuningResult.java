package com.lanteza.wms.bootstrap;

/**
 * The heap size (megabytes) and garbage collector that a tuning configuration gives on this machine.
 */
public class BootstrapTuningResult
{
	private long heapSize = 0;
	private String gcStr = null;

	public static BootstrapTuningResult calculateTuning(BootstrapSystemTuningInfo systemTuningInfo, BootstrapTuningConfig tuningConfig)
	{
		BootstrapTuningResult result = new BootstrapTuningResult();
		result.heapSize = systemTuningInfo.getHeapMemory();
		String heapSize = tuningConfig.getHeapSize();
		// Non-digits are stripped, so "2g" or "2G" gives 2048 and "512m" gives 512; a null, empty
		// or "auto" value keeps the machine's heap size.
		if (heapSize != null && heapSize.length() > 0 && !heapSize.equalsIgnoreCase("auto"))
		{
			String digits = heapSize.replaceAll("[^0-9]", "");
			if (digits.length() > 0)
				result.heapSize = Long.parseLong(digits) * (heapSize.toUpperCase().endsWith("G") ? 1024L : 1L);
		}
		result.gcStr = tuningConfig.getGarbageCollector();
		return result;
	}

	public long getHeapSize()
	{
		return heapSize;
	}

	public String getGCStr()
	{
		return gcStr;
	}
}
