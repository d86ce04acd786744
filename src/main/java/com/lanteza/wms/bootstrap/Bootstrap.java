package com.lanteza.wms.bootstrap;

import java.io.File;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

/**
 * Starts the server. The server home (its conf/ folder holds Server.xml, VHosts.xml, log4j.properties and Tune.xml)
 * is the first argument, else the system property com.lanteza.wms.ServerHome, else the working directory.
 */
public class Bootstrap
{
	public static final int HOME_APP = 1;
	public static final int HOME_CONFIG = 2;

	public static final String PROP_SERVERHOME = "com.lanteza.wms.ServerHome";
	public static final String PROP_APPHOME = "com.lanteza.wms.AppHome";
	public static final String PROP_CONFIGHOME = "com.lanteza.wms.ConfigHome";
	public static final String PROP_CONFIGURL = "com.lanteza.wms.ConfigURL";
	public static final String PROP_RUNMODE = "com.lanteza.wms.RunMode";

	private static BootstrapTuningConfig tuningConfig = null;

	public static void main(String[] args) throws InterruptedException
	{
		// The first argument overrides any ServerHome property, made absolute so every conf path
		// built from it is absolute.
		if (args.length > 0)
			System.setProperty(PROP_SERVERHOME, new File(args[0]).getAbsolutePath());

		String log4jURL = getServerLog4jPropertiesURL();
		// Without conf/log4j.properties, logging is not initialised here.
		if (log4jURL != null)
			WMSLoggerFactory.initializeLogging(log4jURL);

		// Read from the config home; a missing Tune.xml gives a config whose values are null.
		tuningConfig = BootstrapTuningConfig.load(new File(getServerHome(HOME_CONFIG), "conf" + File.separator + "Tune.xml"));

		Server server = Server.getInstance();
		server.startServer();
		// the server runs until it is stopped (the command interface's stop command or the shutdown hook)
		while (server.isRunning())
			Thread.sleep(1000);
	}

	public static String getServerHome(int which)
	{
		// ConfigHome or AppHome, chosen by which, wins over ServerHome; any value other than
		// HOME_CONFIG means AppHome.
		String home = System.getProperty(which == HOME_CONFIG ? PROP_CONFIGHOME : PROP_APPHOME);
		if (home == null)
			home = System.getProperty(PROP_SERVERHOME, System.getProperty("user.dir"));
		return home;
	}

	public static String getConfigURL()
	{
		return System.getProperty(PROP_CONFIGURL);
	}

	public static boolean isServerURLConfig()
	{
		// Any value of the ConfigURL property counts, even an empty one.
		return getConfigURL() != null;
	}

	private static String getConfFileURL(String fileName)
	{
		File file = new File(getServerHome(HOME_CONFIG), "conf" + File.separator + fileName);
		// A file: URI, or null when the file is absent, so callers must check.
		return file.exists() ? file.toURI().toString() : null;
	}

	public static String getServerXMLURL()
	{
		return getConfFileURL("Server.xml");
	}

	public static String getVHostsXMLURL()
	{
		return getConfFileURL("VHosts.xml");
	}

	public static String getServerLog4jPropertiesURL()
	{
		return getConfFileURL("log4j.properties");
	}

	public static BootstrapTuningConfig getTuningConfig()
	{
		return tuningConfig;
	}

	public static boolean isNativeWindows()
	{
		// With os.name unset the empty default makes this false.
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static String getNativeOS()
	{
		String osName = System.getProperty("os.name", "").toLowerCase();
		if (osName.startsWith("windows"))
			return "";
		if (osName.startsWith("mac"))
			return "";
		return "";
	}

	public static String getNativeArchitecture()
	{
		// sun.arch.data.model is not set on every JVM; where it is missing, 64 is assumed.
		return System.getProperty("sun.arch.data.model", "64");
	}

	public static String getNativeLibPath()
	{
		return getServerHome(HOME_APP) + File.separator + "" + File.separator + getNativeOS() + getNativeArchitecture();
	}

	public static boolean isRunModeService()
	{
		// Exact, case-sensitive match; any other value or none means not a service.
		return "service".equals(System.getProperty(PROP_RUNMODE));
	}
}
