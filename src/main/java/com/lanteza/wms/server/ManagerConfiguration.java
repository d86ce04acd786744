package com.lanteza.wms.server;

/**
 * Settings of the web manager, read from the system properties "com.lanteza.wms.manager.NAME".
 */
public class ManagerConfiguration
{
	public static final String PROPERTY_PREFIX = "com.lanteza.wms.manager.";

	/**
	 * For NAME "x", reads system property "com.lanteza.wms.manager.x", giving null when unset.
	 */
	public static String getProperty(String name)
	{
		return System.getProperty(PROPERTY_PREFIX + name);
	}

	/** True when the setting is "true" (any case). */
	public static boolean getBoolean(String name)
	{
		// An unset property gives false.
		return Boolean.parseBoolean(getProperty(name));
	}
}
