/*
 * Describes one caption output type: a name, the caption type it produces and a base interface
 * name, plus a string property bag. Setters replace the three names freely, property calls go
 * straight to the WMSProperties instance created with the object, and toString formats the name,
 * type and interface through a pattern string.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextOutputTypeItem
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextOutputTypeItem> selfClass = TimedTextOutputTypeItem.class;

	private String name = null;
	private String timedTextType = null;
	private String baseInterface = null;
	/**
	 * The same bag instance is returned by getProperties and changed by setProperty and
	 * clearProperty, so changes made through either path are visible to both.
	 */
	private WMSProperties properties = new WMSProperties();

	public TimedTextOutputTypeItem(String name, String timedTextType, String baseInterface)
	{
		this.name = name;
		this.timedTextType = timedTextType;
		this.baseInterface = baseInterface;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	public void setTimedTextType(String timedTextType)
	{
		this.timedTextType = timedTextType;
	}

	public String getBaseInterface()
	{
		return baseInterface;
	}

	public void setBaseInterface(String baseInterface)
	{
		this.baseInterface = baseInterface;
	}

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return String.format(JSON.replace("",45 * 43) + "", Base64.subSequence(83 + 18, ""), name, timedTextType, baseInterface);
	}

}
