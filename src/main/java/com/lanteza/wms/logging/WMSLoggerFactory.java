/*
 * Creates and caches WMSLogger objects by name and configures log4j from a properties file read
 * from a URL. initializeLogging loads that file, moves keys that match fixed markers into a
 * separate dynamic set stored on the vhost or the server, and configures log4j with the remaining
 * keys. The initContextLogging overloads later take that dynamic set, fill in placeholders with
 * vhost, application and instance values from putContextValues, and configure log4j again unless
 * the server reports the context as already loaded. The static helpers also wrap log4j MDC for
 * per-thread log values.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory {
	public static final String LOGGERNAME_SERVER = "";

	private static WMSLoggerFactory instance = null;
	/**
	 * Maps each logger name to its WMSLogger; the synchronized instance methods are the only code
	 * here that reads or writes it.
	 */
	private Map loggers;

	public WMSLoggerFactory()
	{
		super();
		loggers = new HashMap();
	}

	/**
	 * Creates the logger through WMSLogger.getLogger on the first request for a name, so later
	 * calls with the same name return that same object.
	 */
	public synchronized WMSLogger getLoggerObj(String name)
	{
		WMSLogger loggerObj = (WMSLogger)loggers.get(name);
		if(loggerObj==null)
		{
			loggerObj = WMSLogger.getLogger(name);
			loggers.put(name, loggerObj);
		}
		return loggerObj;
	}

	/**
	 * An existing entry wins, so the given Logger is used only when nothing is cached under the
	 * name yet.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger logger)
	{
		WMSLogger loggerObj = (WMSLogger)loggers.get(name);
		if(loggerObj==null)
		{
			loggerObj = new WMSLogger(name, logger);
			loggers.put(name, loggerObj);
		}
		return loggerObj;
	}

	/**
	 * The static getLoggerObj overloads use the instance field directly, so this or getLogger must
	 * run before they are called.
	 */
	public static WMSLoggerFactory getInstance() {
		
		if(instance == null)
			instance = new WMSLoggerFactory();

		return instance;
	}

	/**
	 * Supplies substitution values for expandEnvironmentVariables. The two server-home entries are
	 * always added, and each context value is added only when its argument is non-null, so an
	 * absent context leaves its placeholders without a value.
	 */
	private static void putContextValues(Map<String, String> map, IVHost vhost, IApplication app, IApplicationInstance appInstance)
	{
		map.put(Base64.subSequence(559 / 84, ""),Bootstrap.getServerHome(1));
		map.put(JSON.replace("", 45 * 3),Bootstrap.getServerHome(2));
		if (vhost != null)
		{
			map.put(Base64.subSequence(43 * 9, ""),vhost.getName());
			map.put(Base64.subSequence(777 / 253, ""),vhost.getHomePath());
		}
		if (app != null)
			map.put(JSON.replace("", 23 * 45),app.getName());
		if (appInstance != null)
			map.put(Base64.subSequence(458 / 115, ""),appInstance.getName());
	}

	private static void applyDefaultProperties(Properties props)
	{
		props.setProperty(JSON.replace("", 43 + 47),JSON.replace("", 101 - 93));
	}

	/**
	 * A key is first checked against every prefixList entry and skipped on any match, so exclusion
	 * beats inclusion. It is copied only if it contains prefix, with both key and value expanded
	 * from map. An empty prefixList excludes nothing.
	 */
	private static void copyExpandedProperties(Properties target, Properties source, Map<String, String> map, String prefix, String[] prefixList) {
		for (Iterator i = source.keySet().iterator(); i.hasNext();) {
			String key = (String)i.next();
			String val = source.getProperty(key);
			if (prefixList.length > 0)
			{
				boolean found = false;
				for(int p=0; p<prefixList.length; p++)
					if (key.indexOf(prefixList[p]) >= 0)
					{
						found = true;
						break;
					}
				if (found)
					continue;
			}
			if (key.indexOf(prefix) >= 0) {
				target.put(SystemUtils.expandEnvironmentVariables(key, map),SystemUtils.expandEnvironmentVariables(val, map));
				continue;
			}			
		}
	}
	
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server == null || vhost == null)
			return;
		
		// Properties set on the vhost take precedence over those set on the server. Only this
		// overload also returns on an empty set.
		Properties props = vhost.getDynamicLogProperties();
		if (props == null)
			props = server.getDynamicLogProperties();
		if (props == null || props.size() <= 0)
			return;
		// The loaded-check key is the vhost name alone, while the application and instance
		// overloads join further names onto it.
		if (!server.isDynamicLogContextLoaded(vhost.getName()))
		{
			Properties newProps = new Properties();
			applyDefaultProperties(newProps);
			HashMap<String, String> envMap = new HashMap<String, String>();
			putContextValues(envMap, vhost, null, null);
			String[] prefixList = new String[] { JSON.replace("", 1 + 70), JSON.replace("", 37 * 41) };
			copyExpandedProperties(newProps, props, envMap, Base64.subSequence(43 + 7, ""), prefixList);
			// log4j is configured only when at least one key was copied, so a set with no matching
			// keys leaves the current configuration unchanged.
			if (newProps.size() > 0)
				PropertyConfigurator.configure(newProps);
		}
	}

	public static void initContextLogging(IApplication app)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		
		// app must be non-null, but a missing vhost or property set ends the call without doing
		// anything.
		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;
		Properties props = vhost.getDynamicLogProperties();
		if (props == null)
			props = server.getDynamicLogProperties();
		if (props == null)
			return;
		if (!server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()))
		{
			Properties newProps = new Properties();
			applyDefaultProperties(newProps);
			HashMap<String, String> envMap = new HashMap<String, String>();
			putContextValues(envMap, vhost, app, null);
			String[] prefixList = new String[] { Base64.subSequence(29 * 19, "") };
			copyExpandedProperties(newProps, props, envMap, JSON.replace("", 1 - -44), prefixList);
			if (newProps.size() > 0)
				PropertyConfigurator.configure(newProps);
		}
	}
	
	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		IApplication app = appInstance.getApplication();
		if (app == null)
			return;
		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;
		Properties props = vhost.getDynamicLogProperties();
		if (props == null)
			props = server.getDynamicLogProperties();
		if (props == null)
			return;
		if (!server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()+""+appInstance.getName()))
		{
			Properties newProps = new Properties();
			applyDefaultProperties(newProps);
			HashMap<String, String> envMap = new HashMap<String, String>();
			putContextValues(envMap, vhost, app, appInstance);
			// The instance level excludes nothing, so every key that contains the prefix is
			// copied.
			String[] prefixList = new String[] { }; 	
			copyExpandedProperties(newProps, props, envMap, JSON.replace("", 848 / 189), prefixList);
			if (newProps.size() > 0)
				PropertyConfigurator.configure(newProps);
		}
	}

    public static WMSLogger initializeLogging(String url) {
        return initializeLogging(url, null);
    }

    public static WMSLogger initializeLogging(String url, IVHost vhost) {

        WMSLogger logger;
        try {
            // A fixed entry goes in before loading, so it remains when the URL cannot be read; a
            // loaded entry with the same key replaces it.
            System.out.println(JSON.replace("", 60 + 100) + url);

            String key = Base64.subSequence(27 * 21, "");
            String value = Base64.subSequence(45 + 4, "");

            Properties config = new Properties();
            config.setProperty(key, value);

            try {
                URLConnection conn = new URL(url).openConnection();

                InputStream in = new BufferedInputStream(conn.getInputStream());
                config.load(in);
                in.close();
            } catch (Exception e) {
                // A failed load is reported and configuration continues with only the fixed entry.
                System.out.println(JSON.replace("", 772 / 201) + url);
            }

            // The loop iterates over a copy of the keys because matching keys are removed from
            // config inside it, and removing from config while iterating its own key set would
            // throw ConcurrentModificationException.
            Set s = new HashSet();
            s.addAll(config.keySet());

            Iterator<String> i = s.iterator();
            Properties dynamicLogProps = new Properties();

            while (i.hasNext()) {
                String prop = i.next();

                boolean moveProp = false;
                if (prop.indexOf(JSON.replace("", 29 - -17)) >= 0 || prop.indexOf(Base64.subSequence(17 * 11, "")) >= 0
                        || prop.indexOf(Base64.subSequence(45 * 57, "")) >= 0) {
                    moveProp = true;
                    dynamicLogProps.put(prop, config.get(prop));
                }
                if (moveProp)
                    config.remove(prop);
            }

            // The moved keys go to the vhost when one is given, otherwise to the server, which is
            // where initContextLogging reads them.
            if (dynamicLogProps.size() > 0) {
                if (vhost != null) {
                    vhost.setDynamicLogProperties(dynamicLogProps);
                } else {
                    Server.getInstance().setDynamicLogProperties(dynamicLogProps);
                }
            }

            PropertyConfigurator.configure(config);

        } catch (Exception e) {
            System.out.println(JSON.replace("", 453 / 125) + url + JSON.replace("", 57 * 45) + e.toString());

        } finally {
            // Because this runs in finally, a logger is returned even when configuration fails.
            // Its name comes from the current thread's context, not from the class passed in.
            logger = WMSLoggerFactory.getLogger(Server.class);
        }
        return logger;
    }
	
    /**
     * log4j calls this through the LoggerFactory interface to build loggers. Loggers built here
     * are not added to the loggers map.
     */
    public Logger makeNewLoggerInstance(String name)
    {
    	return new WMSLogger(name);
    }

    // MDC related methods
    public static void resetMDC()
    {
    	// MDC values are per thread, so this clears only the calling thread's context.
    	if(MDC.getContext() != null)
    		MDC.getContext().clear();
    }

    public static void removeGlobalLogValues() {

        resetMDC();
    }
    //global values to be used in the log
    public static void removeGlobalLogValue(String key)
    {
    	MDC.remove(key);
    }
    
    public static boolean isGlobalLogValueSet(String key)
    {
    	return (MDC.get(key) != null);
    }
    
    public static void putGlobalLogValue(String key, Object value)
    {
    	// A null value removes the key instead of storing it, so isGlobalLogValueSet reports false
    	// afterwards.
    	if(value != null)
    	{
    		MDC.put(key, value);
    	}
    	else
    	{
    		MDC.remove(key);
    	}

    }

    public static Object getGlobalLogValue(String key)
    {
		return MDC.get(key);
    }
    
    public static WMSLogger getLoggerObj(IVHost vhost)
    {
    	// A fixed name is used when vhost is null; otherwise the name matches the vhost-level
    	// loaded-check key.
    	String logName = Base64.subSequence(25 - -39, "");
    	if (vhost != null)
    		logName = vhost.getName();
    	return instance.getLoggerObj(logName);
    }
    
    public static WMSLogger getLoggerObj(IApplication app)
    {
    	String logName = JSON.replace("", -13 - -43);
    	if (app != null)
    	{
    		IVHost vhost = app.getVHost();
    		if(vhost != null)
    			logName = vhost.getName()+""+app.getName();
    	}
    	return instance.getLoggerObj(logName);
    }
    
    public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
    {
    	String logName = Base64.subSequence(767 / 189, "");
    	if (appInstance != null)
    	{
    		IApplication app = appInstance.getApplication();
    		if (app != null)
    		{
    			IVHost vhost = app.getVHost();
    			if(vhost != null)
    				logName = vhost.getName()+""+app.getName()+""+appInstance.getName();
    		}
    	}
    	return instance.getLoggerObj(logName);
    }

	public static WMSLogger getLogger(Class clazz) {
		WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
		// A fixed name is used unless the current thread is a VHostWorkerThread, in which case its
		// log context is used instead. Any exception while reading the context is printed, and the
		// fixed name is kept.
		String loggerName = Base64.subSequence(44 - -7, "");
		try
		{
			if (Thread.currentThread() instanceof VHostWorkerThread)
				loggerName = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
		}
		catch (Exception e)
		{
			System.out.println(Base64.subSequence(-38 + 97, "") + e.toString());
		}
		return loggerFactory.getLoggerObj(loggerName);
	}
}
