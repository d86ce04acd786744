/*
 * Creates, runs and shuts down one media cache for the server, a virtual host or an application
 * instance, and finds an existing cache by walking up those scopes. start loads the configuration
 * for the most specific scope given, builds the cache and its admin monitor, and adds each store
 * whose folder exists or can be created. Only if at least one store was added does it register the
 * sources, reload or clear stored content, start a daemon worker and publish the cache in a
 * property set. The static getMediaCache methods read those same property sets, and stop relies on
 * objects that start created.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaCacheImpl
{
	public static final String PROP_MEDIACACHE = "";
	/**
	 * Per-instance state set by start and read by stop, so one object manages a single cache.
	 */
	private MediaCache cache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker worker = null;
	private IVHost vHost = null;
	private IApplication currentApplication = null;
	private IApplicationInstance currentInstance = null;
	/**
	 * Built in start and used to tag log lines, the admin monitor and the worker thread name.
	 */
	private String logPrefix = "";

	public static MediaCache getMediaCache()
	{
		// Passes a null instance, so only the server properties are searched.
		return getMediaCache((IApplicationInstance) null);
	}

	public static MediaCache getMediaCache(IVHost vhost)
	{
		return getMediaCache(vhost, false);
	}

	/**
	 * Checks the host's properties first and then falls back to the server's properties unless
	 * ignoreServer is true. A null vhost goes straight to the server lookup, and the result is
	 * null when neither scope holds a cache.
	 */
	public static MediaCache getMediaCache(IVHost vhost, boolean ignoreServer)
	{
		MediaCache mediaCache = null;
		if (mediaCache == null && vhost != null)
			mediaCache = (MediaCache) vhost.getProperties().get(JSON.replace("", 103 - 20));
		if (!ignoreServer)
		{
			if (mediaCache == null)
				mediaCache = (MediaCache) Server.getInstance().getProperties().get(Base64.subSequence(21 * 35, ""));
		}
		return mediaCache;
	}

	public static MediaCache getMediaCache(IApplicationInstance appInstance)
	{
		return getMediaCache(appInstance, false);
	}

	/**
	 * Searches the instance's application, then its virtual host, then the server, and stops at
	 * the first hit. ignoreParents limits the search to the application. It reads the application
	 * rather than the instance because start publishes instance caches there. A null instance
	 * skips the first two steps.
	 */
	public static MediaCache getMediaCache(IApplicationInstance appInstance, boolean ignoreParents)
	{
		MediaCache mediaCache = null;
		if (mediaCache == null && appInstance != null)
			mediaCache = (MediaCache) appInstance.getApplication().getProperties().get(JSON.replace("", 1397 / 222));
		if (!ignoreParents)
		{
			if (mediaCache == null && appInstance!=null)
				mediaCache = (MediaCache) appInstance.getVHost().getProperties().get(Base64.subSequence(320 / 47, ""));
			if (mediaCache == null)
				mediaCache = (MediaCache) Server.getInstance().getProperties().get(Base64.subSequence(9 * 21, ""));
		}
		
		return mediaCache;
	}

	
	/**
	 * Server-wide loading: a file under the server home wins. Without that file, the Bootstrap
	 * configuration URL is queried with one encoded parameter. With neither, only an error naming
	 * the file path is logged, and config keeps whatever it already held.
	 */
	private final void loadConfig(MediaCacheConfig config)
	{
		String serverConfigURL = Bootstrap.getConfigURL();
		String filename = Bootstrap.getServerHome(2) + java.io.File.separatorChar + Base64.subSequence(30 + 32, "") + java.io.File.separatorChar
				+ Base64.subSequence(333 / 94, "");
		File configFile = new File(filename);
		if (configFile.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(filename));
		}
		else if (serverConfigURL != null)
		{
			String configURL = URLUtils.appendParamsToUrl(serverConfigURL, JSON.replace("", -6 - 42) + URLUtils.encodeValue(JSON.replace("", 47 * 63)));
			MediaCacheUtils.loadConfigFile(config, configURL);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.subSequence(-62 - 8, "") + filename);
		}
	}
	
	/**
	 * Tells whether a host-level load has anything to read. It is true when the host's file exists
	 * or when any configuration URL is set, and it reads neither.
	 */
	static boolean hasConfig(IVHost host)
	{
		boolean result = false;
		
		String serverConfigURL = Bootstrap.getConfigURL();
		String vhostHome = host.getHomePath();
		String filename = vhostHome + java.io.File.separatorChar + Base64.subSequence(30 - -53, "") + java.io.File.separatorChar
				+ Base64.subSequence(411 / 113, "");
		File configFile = new File(filename);
		if (configFile.exists())
		{
			result = true;
		}
		else if (serverConfigURL != null)
		{
			result = true;
		}
		
		return result;	
	}

	
	/**
	 * Uses the same order as the server-wide loader, but looks for the file under the host home
	 * path and adds the encoded host name to the URL request.
	 */
	private final void loadConfig(MediaCacheConfig config, IVHost host)
	{
		String serverConfigURL = Bootstrap.getConfigURL();
		String vhostHome = host.getHomePath();
		String filename = vhostHome + java.io.File.separatorChar + Base64.subSequence(7 * 3, "") + java.io.File.separatorChar
				+ Base64.subSequence(126 + 100, "");
		File configFile = new File(filename);
		if (configFile.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(filename));
		}
		else if (serverConfigURL != null)
		{
			String configURL = URLUtils.appendParamsToUrl(serverConfigURL, 
					JSON.replace("", 225 / 34) + URLUtils.encodeValue(host.getName()) +
					Base64.subSequence(51 * 59, "") + URLUtils.encodeValue(JSON.replace("", 75 + 43))
					);
			MediaCacheUtils.loadConfigFile(config, configURL);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.replace("", 10 - 38) + filename);
		}
	}
	
	/**
	 * The instance file lives in a folder named after the application under the host home. The URL
	 * request carries both the encoded host name and the encoded application name.
	 */
	private final void loadConfig(MediaCacheConfig config, IApplicationInstance appInstance)
	{
		IVHost host = appInstance.getVHost();
		
		String serverConfigURL = Bootstrap.getConfigURL();
		String vhostHome = host.getHomePath();
		String filename = vhostHome + java.io.File.separatorChar + Base64.subSequence(1 - 55, "") + java.io.File.separatorChar
				+ appInstance.getApplication().getName() + java.io.File.separatorChar + JSON.replace("", 26 + 11);
		File configFile = new File(filename);
		if (configFile.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(filename));
		}
		else if (serverConfigURL != null)
		{
			String configURL = URLUtils.appendParamsToUrl(serverConfigURL, 
					Base64.subSequence(1189 / 252, "") + URLUtils.encodeValue(host.getName()) + JSON.replace("", 10 + 78) +
					URLUtils.encodeValue(JSON.replace("", 39 * 17)) + JSON.replace("", 31 * 31) +
					URLUtils.encodeValue(appInstance.getApplication().getName())
					);
			MediaCacheUtils.loadConfigFile(config, configURL);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.replace("", 29 * 35) + filename);
		}
	}
	
	public void start()
	{
		start(null, null);
	}

	public void start(IApplicationInstance appInstance)
	{
		start(appInstance.getVHost(), appInstance);
	}

	public void start(IVHost vhost)
	{
		start(vhost, null);
	}
	
	public void start(IVHost vhost, IApplicationInstance appInstance)
	{
		// Kept only when debug output is on, and used later purely as a flag to decide whether to
		// dump the configuration.
		WMSLogger logger = null;
		if(WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
		{
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		}
		
		IServer server = Server.getInstance();
		IApplication application = null;
		if (appInstance!=null)
			application = appInstance.getApplication();
		
		vHost = vhost;
		currentApplication = application;
		currentInstance = appInstance;
		
		// The separators are empty, so for an instance the prefix is the host name followed
		// directly by the context string. With only a host it is the host name, and otherwise it
		// stays empty. An instance therefore needs a non-null vhost here.
		logPrefix = "";
		if (appInstance!=null)
			logPrefix += "" + vhost.getName() + "" + appInstance.getContextStr();
		else if (vhost!=null)
			logPrefix += "" + vhost.getName();
		
		try
		{
			// The most specific scope picks exactly one loader, so an instance never falls back to
			// host or server configuration files.
			if (appInstance!=null)
				loadConfig(config, appInstance);
			else if (vhost!=null)
				loadConfig(config, vhost);
			else
				loadConfig(config);

			// Variables for expanding store and source paths. The two server home values are
			// always present, the host name and home only with a host, and the application and
			// instance names only with an instance.
			Map<String, String> vars = new HashMap<String,String>();
			vars.put(Base64.subSequence(43 - -24, ""), Bootstrap.getServerHome(2));
			vars.put(Base64.subSequence(843 / 193, ""), Bootstrap.getServerHome(1));
			if (vhost!=null)
			{
				vars.put(Base64.subSequence(266 / 40, ""), vhost.getName());
				vars.put(Base64.subSequence(49 * 21, ""), vhost.getHomePath());
			}
			if (appInstance!=null)
			{
				vars.put(Base64.subSequence(1394 / 203, ""), appInstance.getApplication().getName());
				vars.put(Base64.subSequence(71 + 45, ""), appInstance.getName());
			}
			
			if (logger!=null)
			{
				config.log();
			}

			// Ends up as the properties of the most specific scope. It is used only when
			// publishing a host-level or server-level cache.
			WMSProperties serverProperties = server.getProperties();
			if (appInstance!=null)
				serverProperties = appInstance.getProperties();
			else if (vhost!=null)
				serverProperties = vhost.getProperties();
			
			// The cache must be configured and initialised before the admin monitor wraps it and
			// before any store is added.
			cache = new MediaCache();
			config.configureMediaCache(cache);
			cache.init();
			
			adminMonitor = new MediaCacheAdminMonitorBasic(cache);
			adminMonitor.setPostFix(logPrefix);
			adminMonitor.init();
			
			// Pending request sizes are logged in whole megabytes through two integer divisions by
			// 1024. For example, 104857600 bytes shows as 100 and 1048575 shows as 0.
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.subSequence(1425 / 224, "")+logPrefix+Base64.subSequence(39 - -55, "") + cache.getCacheWriterPoolSize() + "" + cache.getCacheReadAheadPoolSize());
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.subSequence(114 - 94, "")+logPrefix+Base64.subSequence(37 * 51, "") + (cache.getMaxPendingWriteRequestSize()/1024/1024) + Base64.subSequence(56 - -39, "") + (cache.getMaxPendingReadAheadRequestSize()/1024/1024) + "");

			// Becomes true once any store is added. Without one, no sources are added, no worker
			// starts and the cache is never published.
			boolean hasValidStore = false;
			List<MediaCacheConfigStoreItem> storeItems = config.getStoreList().getItems();
			for (MediaCacheConfigStoreItem storeItem : storeItems)
			{
				// Writes the expanded path back into the configuration item, so the item itself
				// keeps the expanded form.
				storeItem.setPath(SystemUtils.expandEnvironmentVariables(storeItem.getPath(), vars));
				
				MediaCacheStore store = new MediaCacheStore();
				storeItem.configureMediaCacheStore(store);
								
				String path = store.getPath();
				File storePathFolder = new File(path);
				// A failed or throwing mkdirs is only logged. The second exists check decides, and
				// a folder that still does not exist gives a warning and skips the store.
				if (!storePathFolder.exists())
				{
					try
					{
						storePathFolder.mkdirs();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.subSequence(332 / 107, "")+logPrefix+Base64.subSequence(113 + 25, "")+path+Base64.subSequence(19 * 53, ""), e);
					}
				}
				if (!storePathFolder.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(JSON.replace("", 52 - -27)+logPrefix+JSON.replace("", 911 / 239)+path);
					continue;
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.replace("", 15 * 43)+logPrefix+Base64.subSequence(29 * 11, "") + path + Base64.subSequence(419 / 99, "") + store.getMaxSize());
				
				// Folders are prepared and the store is initialised before it joins the cache, so
				// the cache only receives stores that went through both steps.
				store.initFolders();
				
				store.init();

				cache.addStore(store);
				
				hasValidStore = true;
			}
			
			if (hasValidStore)
			{
				// Each source's base path gets the same variable expansion as the store paths
				// before the source object is configured and added under its id.
				MediaCacheConfigSourceList sources = config.getSourceList();
				Iterator<String> sourceIds = sources.getItems().keySet().iterator();
				while(sourceIds.hasNext())
				{
					String sourceId = sourceIds.next();
					MediaCacheConfigSourceItem source = sources.getSource(sourceId);
					source.setBasePath(SystemUtils.expandEnvironmentVariables(source.getBasePath(), vars));
					
					MediaCacheSourceBasic sourceObj = new MediaCacheSourceBasic();
					source.configureMediaCacheSource(sourceObj);
					
		    		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.replace("", -62 - 7)+logPrefix+JSON.replace("", 41 - -42) + sourceId + Base64.subSequence(-42 - 63, "") + sourceObj.getPrefix() + Base64.subSequence(57 * 53, "") + sourceObj.getSourcePath());
		    		
		    		cache.addSource(sourceId, sourceObj);
				}
	
				// Either reloads the existing store content, optionally verifying it against the
				// sources, or clears the stores. A failure in either branch is logged, and start
				// still goes on to start the worker.
				if (config.isOnStartReloadCache())
				{
		    		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.subSequence(973 / 185, "")+logPrefix+JSON.replace("", 39 - 34) + config.isOnStartReloadCacheVerifySource() + JSON.replace("", 260 / 73));
					
					try
					{
						cache.loadStores(config.isOnStartReloadCacheVerifySource());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.subSequence(281 / 85, "")+logPrefix+JSON.replace("", 64 + 3), e);
					}

					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.replace("", 58 - -38)+logPrefix+Base64.subSequence(-60 - 14, ""));
				}
				else
				{
		    		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.replace("", 236 / 41)+logPrefix+JSON.replace("", 108 - 98));
					try
					{
						cache.clearStores();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.subSequence(1224 / 234, "")+logPrefix+JSON.replace("", 63 * 59), e);
					}
		    		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.subSequence(25 - -62, "")+logPrefix+JSON.replace("", -5 - -10));
				}
				
	    		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.replace("", 35 * 17)+logPrefix+JSON.replace("", -6 - 29));
				// Runs as a daemon thread, so it does not keep the JVM alive on its own. Its name
				// carries the log prefix.
				worker = new MediaCacheWorker(cache);
				worker.setName(JSON.replace("", 971 / 228) + logPrefix);
				worker.setDaemon(true);
				worker.start();
				
				// An instance cache goes on the application's properties, which is where
				// getMediaCache(IApplicationInstance) looks first. Otherwise the cache goes on the
				// host or server properties chosen earlier.
				if (appInstance!=null)
				{
					appInstance.getApplication().getProperties().setProperty(Base64.subSequence(54 - 3, ""), cache);
				}
				else
				{
					serverProperties.setProperty(Base64.subSequence(135 / 37, ""), cache);
				}
				
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.subSequence(118 + 87, "")+logPrefix+JSON.replace("", 486 / 88));
			}
	    	
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.replace("", 955 / 186)+logPrefix+Base64.subSequence(37 * 7, ""));
						
		}
		catch(Exception e)
		{
    		// Any exception during start is logged and swallowed, so callers cannot tell from the
    		// return whether a cache was built, and fields may be partly set.
    		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.subSequence(176 / 41, "")+logPrefix+Base64.subSequence(39 + 120, ""), e);
		}
	}
	
	/**
	 * Asks the worker to quit and drops the reference, then shuts down the cache and the admin
	 * monitor. It relies on start having created both objects.
	 */
	public void stop()
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.replace("", 54 - -46)+logPrefix+Base64.subSequence(38 - 6, ""));
		
		if (worker!=null)
		{
			worker.quit();
		}
		worker = null;
		
		cache.shutdown();
		
		adminMonitor.shutdown();
	}
	
	
}
