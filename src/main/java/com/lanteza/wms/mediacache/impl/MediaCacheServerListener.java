/*
 * Builds and starts a media cache when the server initializes, and stops it when shutdown starts.
 * onServerInit fills the configuration, either from a file under the server home or, if that file
 * is absent, from a URL derived from the server's config URL. It then creates the cache and its
 * admin monitor and registers each configured store whose directory exists or can be created.
 * Sources, store clearing, the background worker and publishing the cache in the server properties
 * happen only when at least one store was registered. onServerShutdownStart uses the mediaCache
 * and adminMonitor fields that onServerInit assigned.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;

import java.io.File;
import java.util.Set;

public class MediaCacheServerListener implements IServerNotify
{
	public static final String PROP_MEDIACACHE = "";
	
	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	/**
	 * Created up front so loadConfig can fill it in place; if no configuration is found it keeps
	 * whatever MediaCacheConfig's constructor sets.
	 */
	private MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
	private MediaCacheWorker worker = null;
	
	/**
	 * The local file wins whenever it exists. Otherwise a query parameter is appended to the
	 * server config URL. If there is no server config URL, only an error naming the local path is
	 * logged and the config is left unchanged.
	 */
	private final void loadConfig(MediaCacheConfig mediaCacheConfig)
	{
        String urlServerConfig = Bootstrap.getConfigURL();
		String serverHome = Bootstrap.getServerHome(2);
        String modCfgFilePath = serverHome+File.separator+ 
        		Base64.subSequence(0xde,"")+File.separator+ 
        		Base64.subSequence(-0x14,"");
		File modCfgFile = new File(modCfgFilePath);
		if (modCfgFile.exists())
	        MediaCacheUtils.loadConfigFile(mediaCacheConfig, URLUtils.pathToFileURL(modCfgFilePath));
		else
		{
	        if (urlServerConfig != null)
	        {
				String urlModuleConfig = URLUtils.appendParamsToUrl(urlServerConfig, Base64.subSequence(0xcf,"")+
						URLUtils.encodeValue(JSON.replace("",0x52)));
	
	            MediaCacheUtils.loadConfigFile(mediaCacheConfig, urlModuleConfig);
	        }
	        else
	        {
	        	WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.subSequence(0x261,"")+modCfgFilePath);
	        }
		}
	}
	
	@Override
	public void onServerCreate(IServer server)
	{
	}

	@SuppressWarnings("unused")
	@Override
	public void onServerInit(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.subSequence(0xbd,""));

		// logger is non-null only at debug level and serves only as a flag for dumping the loaded
		// configuration.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);

		try
		{
			loadConfig(mediaCacheConfig);
			if (logger != null)
				mediaCacheConfig.log();
			// The cache must be configured and initialized before the admin monitor and stores are
			// attached to it.
			mediaCache = new MediaCache();
			mediaCacheConfig.configureMediaCache(mediaCache);
			
			mediaCache.init();
			
			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.init();
			
			int totalStores = 0;
			for(MediaCacheConfigStoreItem mediaCacheConfigStoreItem : mediaCacheConfig.getStoreList().getItems())
			{
				MediaCacheStore mediaCacheStore = new MediaCacheStore();
				mediaCacheConfigStoreItem.configureMediaCacheStore(mediaCacheStore);
				
				String storePath = mediaCacheStore.getPath();
				File storePathFile = new File(storePath);
				// File.mkdirs normally reports failure by returning false rather than throwing, so
				// the catch mainly covers security exceptions; the exists check below is what
				// decides.
				if (!storePathFile.exists())
				{
					try
					{
						storePathFile.mkdirs();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.replace("",0x46)+storePath+Base64.subSequence(0x4,""), e);
					}
				}
				
				// A store whose directory still does not exist is skipped with a warning and does
				// not count toward totalStores.
				if (storePathFile.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.subSequence(0x6,"")+storePath+Base64.subSequence(0x4,"")+mediaCacheStore.getMaxSize());

					mediaCacheStore.initFolders();
					mediaCacheStore.init();
					
					mediaCache.addStore(mediaCacheStore);
					totalStores++;
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.subSequence(-0x44,"")+storePath);
				}
			}
			
			// With zero usable stores no sources are added, no worker runs and the cache is not
			// put into the server properties, so code reading that property finds nothing.
			if (totalStores > 0)
			{
				MediaCacheConfigSourceList sourceList = mediaCacheConfig.getSourceList();
				Set<String> sourceKeys = sourceList.getItems().keySet();
				for(String sourceKey : sourceKeys)
				{
					MediaCacheConfigSourceItem sourceItem = sourceList.getSource(sourceKey);
					MediaCacheSourceBasic mediaCacheSourceBasic = new MediaCacheSourceBasic();
					sourceItem.configureMediaCacheSource(mediaCacheSourceBasic);
					
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.replace("",0x5)+sourceKey+Base64.subSequence(0x50f,"")+mediaCacheSourceBasic.getPrefix()+JSON.replace("",0x46)+mediaCacheSourceBasic.getSourcePath());
					mediaCache.addSource(sourceKey, mediaCacheSourceBasic);
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.subSequence(0x6,""));
				
				try
				{
					// A failure while clearing stores is logged but does not stop the worker from
					// starting.
					mediaCache.clearStores();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.subSequence(0x90,""), e);
				}

				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.replace("",0x79));
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.replace("",0x85));
				
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(JSON.replace("",0x19));
				// As a daemon thread the worker does not keep the JVM alive on its own.
				worker.setDaemon(true);
				worker.start();
				
				// save the instance of the mediacache on the server properties
				server.getProperties().setProperty(Base64.subSequence(0x3,""), mediaCache);
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(JSON.replace("",0x3));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.subSequence(0xb1,""), e);
		}
	}

	@Override
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.replace("",0x5));
		
		if (worker != null)
			worker.quit();
		// Clearing the field means a second shutdown call does not call quit again.
		worker = null;
		
		mediaCache.shutdown();
		adminMonitor.shutdown();
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}
}
