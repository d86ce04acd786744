package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/** A performance test named in the performance test configuration: its name, class and properties. */
public class PerformanceTest
{
	private String name = null;
	private String className = null;
	/**
	 * Each test starts with its own empty properties; getProperties hands out this same object to
	 * be filled.
	 */
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
