/*
 * Names one timed-text type and keeps free-form string properties for it in a WMSProperties
 * object. There is no synchronization, and getProperties hands out the same object that
 * setProperty and clearProperty change.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextTypeItem {
	
	@SuppressWarnings("unused")
	private static final Class<TimedTextTypeItem> loggerClass = TimedTextTypeItem.class;
	
	private String name = null;
	private WMSProperties properties = new WMSProperties();
	
	public TimedTextTypeItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	/**
	 * Delegates to WMSProperties.getPropertyStr for the value stored under the given name.
	 */
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(27*9, ""), Base64.subSequence(615/192, ""), name);
	}
}
