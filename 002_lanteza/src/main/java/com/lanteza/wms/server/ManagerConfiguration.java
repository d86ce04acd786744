package com.lanteza.wms.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

// settings of the manager: system properties, else the file named by the system property
// "com.lanteza.wms.manager.config" (a Java properties file)
public class ManagerConfiguration
{
	private static Properties properties = null;

	private static synchronized Properties load()
	{
		if (properties == null)
		{
			properties = new Properties();
			String path = System.getProperty("com.lanteza.wms.manager.config");
			if (path != null && new File(path).exists())
			{
				try (InputStream in = new FileInputStream(path))
				{
					properties.load(in);
				}
				catch (Exception e)
				{
				}
			}
		}
		return properties;
	}

	public static String getString(String key)
	{
		String v = System.getProperty(key);
		return v != null ? v : load().getProperty(key);
	}

	public static boolean getBoolean(String key)
	{
		String v = getString(key);
		return v != null && Boolean.parseBoolean(v.trim());
	}
}
