package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/** The values the main manifest file of a dvr recording holds (its version and typed properties). */
public class DvrManifestHolder
{
	private String version = null;
	private Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String version)
	{
		this.version = version;
	}

	public String getVersion()
	{
		return version;
	}

	/**
	 * A null value is stored, and getProperty then cannot tell it from an absent name.
	 */
	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	/**
	 * The typed getters return the default when the property is absent or of another type. Any
	 * Number converts, and the int getter keeps only the low 32 bits of a Long.
	 */
	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = properties.get(name);
		return value instanceof Boolean ? ((Boolean)value).booleanValue() : defaultValue;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = properties.get(name);
		return value instanceof Number ? ((Number)value).intValue() : defaultValue;
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		Object value = properties.get(name);
		return value instanceof Number ? ((Number)value).longValue() : defaultValue;
	}
}
