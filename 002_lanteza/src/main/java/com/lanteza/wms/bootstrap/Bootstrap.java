package com.lanteza.wms.bootstrap;

import java.io.File;

/**
 * What the start of the server knows: its home folder and, when the configuration is read from a
 * URL instead of the conf folder, that URL. Both come from system properties.
 */
public class Bootstrap
{
	public static final String PROP_SERVER_HOME = "com.lanteza.wms.ServerHome";
	public static final String PROP_CONFIG_URL = "com.lanteza.wms.ConfigURL";

	/** the server home (any type: the home and the home of its configuration are the same folder) */
	public static String getServerHome(int type)
	{
		String home = System.getProperty(PROP_SERVER_HOME);
		if (home == null || home.isEmpty())
			home = new File(System.getProperty("user.dir")).getAbsolutePath();
		return home;
	}

	/** the URL the configuration is read from, null when it is read from files */
	public static String getConfigURL()
	{
		String url = System.getProperty(PROP_CONFIG_URL);
		return url == null || url.isEmpty() ? null : url;
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getServerXMLURL()
	{
		return isServerURLConfig() ? getConfigURL() : new File(getServerHome(1), "conf/Server.xml").toURI().toString();
	}

	/** the log4j settings of the server, null when the conf folder has none */
	public static String getServerLog4jPropertiesURL()
	{
		File file = new File(getServerHome(1), "conf/log4j.properties");
		return file.exists() ? file.toURI().toString() : null;
	}

	public static String getVHostsXMLURL()
	{
		return isServerURLConfig() ? getConfigURL() : new File(getServerHome(1), "conf/VHosts.xml").toURI().toString();
	}
}
