/*
 * Names one live ingest caption source, records which caption type it carries and holds free-form
 * string properties for it. The property methods pass straight through to the WMSProperties bag,
 * and toString formats the name and type through a pattern string.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextLiveIngestTypeItem
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextLiveIngestTypeItem> selfClass = TimedTextLiveIngestTypeItem.class;

	private String name = null;
	private String timedTextType = null;
	/**
	 * Created at construction and never replaced, so the instance returned by getProperties is the
	 * same one that setProperty and clearProperty change.
	 */
	private WMSProperties properties = new WMSProperties();

	public TimedTextLiveIngestTypeItem(String name, String timedTextType)
	{
		this.name = name;
		this.timedTextType = timedTextType;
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
		// The lookup goes through getPropertyStr, so the value comes back as a string whatever
		// form it is stored in.
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return String.format(Base64.subSequence(39 * 3, "") + "", Base64.subSequence(974 / 219, ""), name, timedTextType);
	}
}
