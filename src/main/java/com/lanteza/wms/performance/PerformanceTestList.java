package com.lanteza.wms.performance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tests by name, kept in insertion order. Every access is synchronized, and getNames returns a
 * copy that is safe to iterate.
 */
public class PerformanceTestList
{
	private Map<String, PerformanceTest> performanceTests = new LinkedHashMap<String, PerformanceTest>();

	public synchronized void put(String name, PerformanceTest performanceTest)
	{
		performanceTests.put(name, performanceTest);
	}

	public synchronized PerformanceTest get(String name)
	{
		return performanceTests.get(name);
	}

	public synchronized List<String> getNames()
	{
		return new ArrayList<String>(performanceTests.keySet());
	}
}
