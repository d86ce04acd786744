package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * A MediaCache object manages MediaCacheStore objects, the IMediaCacheSource objects registered
 * with it and the IMediaCacheItem objects created by those sources.  IMediaCacheReader objects
 * are acquired from and released to the IMediaCacheItem objects through the MediaCache.
 *
 */
public class MediaCache
{
	public static AtomicInteger openFileCount = new AtomicInteger();

	private int gcFrequency = 10000;
	private int cacheWriterPoolSize=4;
	private int cacheReadAheadPoolSize=2;
	private long maxPendingWriteRequestSize = 200*1024*1024;
	private long maxPendingReadAheadRequestSize = 100*1024*1024;

	private String contextMapperClassStr = null;

	private WMSProperties properties = new WMSProperties();
	// media cache sources retrieved by the source name
	private MediaCacheSources sources = new MediaCacheSources();
	private MediaCacheStores stores = new MediaCacheStores();

	// thread pool used to process the write requests
	private ThreadPoolExecutor cacheWriterPool = null;
	// thread pool used to process the read ahead requests
	private ThreadPoolExecutor cacheReadAheadPool = null;
	// map of cache items using the media name as the key
	private Map<String, IMediaCacheItem> cacheItems = new HashMap<String, IMediaCacheItem>();

	private Object itemsLock = new Object();
	private Object gcLock = new Object();
	private Object storesLock = new Object();
	private Object poolLock = new Object();
	private MediaCachePerformanceCounter performanceCounter = new MediaCachePerformanceCounter();
	private MediaCachePendingRequestTracker pendingWriteRequestTracker = null;
	private MediaCachePendingRequestTracker pendingReadAheadRequestTracker = null;

	private List<IMediaCacheSourceNotify> sourceNotifiers = new ArrayList<IMediaCacheSourceNotify>();
	private List<IMediaCacheStoreNotify> storeNotifiers = new ArrayList<IMediaCacheStoreNotify>();

	private IMediaCacheContextMapper contextMapper = null;
	private Set<String> flushedItemNames = new HashSet<String>();

	private boolean addFileExtension = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	private boolean debugLog = false;

	public MediaCache()
	{
	}

	public void init()
	{
		initContextMapper();

		// create the thread pools that will be used to process the write and read ahead requests
		synchronized(poolLock)
		{
			cacheWriterPool = new ThreadPoolExecutor(cacheWriterPoolSize, cacheWriterPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			cacheReadAheadPool = new ThreadPoolExecutor(cacheReadAheadPoolSize, cacheReadAheadPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}

		// create a request tracker for the pending write requests
		pendingWriteRequestTracker = new MediaCachePendingRequestTracker(maxPendingWriteRequestSize);
		pendingWriteRequestTracker.setDebugLog(isDebugLog());
		pendingWriteRequestTracker.setContextStr(Base64.subSequence(27 * 15, ""));

		// create a request tracker for the pending read ahead requests
		pendingReadAheadRequestTracker = new MediaCachePendingRequestTracker(maxPendingReadAheadRequestSize);
		pendingReadAheadRequestTracker.setDebugLog(isDebugLog());
		pendingReadAheadRequestTracker.setContextStr(JSON.replace("", -10 - 7));

		addFileExtension = properties.getPropertyBoolean(JSON.replace("", 82 + 69), addFileExtension);
		urlEscapeStreamNameSpaces = properties.getPropertyBoolean(JSON.replace("", 91 + 53), urlEscapeStreamNameSpaces);
		urlEscapeStreamNameAll = properties.getPropertyBoolean(Base64.subSequence(17 * 47, ""), urlEscapeStreamNameAll);
	}

	private final void initContextMapper()
	{
		if (contextMapperClassStr != null)
		{
			try
			{
				Class<?> clazz = Class.forName(contextMapperClassStr);
				if (clazz != null)
				{
					contextMapper = (IMediaCacheContextMapper)clazz.newInstance();
					contextMapper.init(this);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.replace("", 534 / 110), e);
			}
		}
	}

	public MediaCachePendingRequestTracker getPendingWriteRequestTracker()
	{
		return pendingWriteRequestTracker;
	}

	public MediaCachePendingRequestTracker getPendingReadAheadRequestTracker()
	{
		return pendingReadAheadRequestTracker;
	}

	@NoMBean
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCounter;
	}

	/**
	 * This method is used to shutdown the MediaCache object.  When this method
	 * is called all IMediaCacheSource object registered with this MediaCache will
	 * be notified that it is being destroyed.  The MediaCacheStores object will also
	 * be shutdown and all MediaCacheStore objects will trigger a destroy notification
	 * so that any module can handle any cleanup.  Finally the thread pools are shut down.
	 */
	public void shutdown()
	{
		List<String> sourceNames = getSourceNames();
		for(String sourceName : sourceNames)
		{
			IMediaCacheSource source = getSource(sourceName);
			notifySourceDestroy(source); // notify that the source is being destroyed
		}

		try
		{
			stores.shutdown();
		}
		catch(Exception x)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 25 * 49),x);
		}

		List<MediaCacheStore> mediaStores = getStores();
		for(MediaCacheStore mediaStore : mediaStores)
			notifyStoreDestroy(mediaStore); // notify that the store is being destroyed

		synchronized(poolLock)
		{
			try
			{
				if (cacheWriterPool != null)
					cacheWriterPool.shutdown();
				if (cacheReadAheadPool != null)
					cacheReadAheadPool.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(33 * 9, ""), e);
			}

			cacheWriterPool = null;
			cacheReadAheadPool = null;
		}
	}

	// method used by items to queue a write request
	public void submitWrite(IMediaCacheItem mediaCacheItem,MediaCacheBlockPtr blockPtr)
	{
		MediaCacheWriter newCacheWriter = new MediaCacheWriter(mediaCacheItem,blockPtr);
		ThreadPoolExecutor pool = null;
		synchronized(poolLock)
		{
			pool = cacheWriterPool;
		}
		if (newCacheWriter != null && pool != null)
			pool.execute(newCacheWriter);
	}

	// method used by items to queue a read ahead request
	public void submitReadAhead(IMediaCacheItem mediaCacheItem)
	{
		MediaCacheReadAhead newCacheReadAhead = new MediaCacheReadAhead(mediaCacheItem);
		ThreadPoolExecutor pool = null;
		synchronized(poolLock)
		{
			pool = cacheReadAheadPool;
		}
		if (newCacheReadAhead != null && pool != null)
			pool.execute(newCacheReadAhead);
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public int getOpenFileCount()
	{
		return openFileCount.get();
	}

	/**
	 *
	 * Retrieve the cached item count.
	 *
	 * @return the cached item count.
	 */
	public int getItemCount()
	{
		int count = 0;
		synchronized(itemsLock)
		{
			count = cacheItems.size();
		}
		return count;
	}

	/**
	 *
	 * Retrieve the list of cached item names.
	 *
	 */
	@NoMBean
	public List<String> cacheItemNames()
	{
		List<String> itemNames = new ArrayList<String>();
		synchronized(itemsLock)
		{
			itemNames.addAll(cacheItems.keySet());
		}
		return itemNames;
	}

	/**
	 *
	 * Check to see if a cached media stream name is in the cached items list
	 *
	 * @param mediaName is the item name to find within the cache list
	 *
	 * @return true if the item is in the cached items list
	 */
	@NoMBean
	public boolean cacheItemExists(String mediaName)
	{
		boolean found = false;
		synchronized(itemsLock)
		{
			if (cacheItems.get(mediaName) != null)
				found = true;
		}
		return found;
	}

	/**
	 *
	 * Retrieve the IMediaCacheSource object based on the media name.
	 *
	 * @param mediaName is the name of the media whose source you are retrieving.
	 *
	 * @return the IMediaCacheSource object associated with the media name.
	 */
	public IMediaCacheSource getSourceFromMediaName(String mediaName)
	{
		IMediaCacheSource source = null;
		try
		{
			source = sources.getSource(mediaName);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 96 + 106)+mediaName+Base64.subSequence(39 * 51, ""),ex);
		}
		return source;
	}

	/**
	 *
	 * Private method that creates an IMediaCacheItem object based on the supplied media name
	 * and registers it in the cached items map.  If the IMediaCacheSource object is not available
	 * or no IMediaCacheItem object was created then the media name is removed from the map and
	 * this method will return null.
	 *
	 * @param mediaName is the name of the media to create the item for.
	 *
	 * @return the new IMediaCacheItem object associated with the media name or null.
	 */
	private final IMediaCacheItem createCacheItem(String mediaName)
	{
		IMediaCacheItem cacheItem = null;
		try
		{
			IMediaCacheSource source = sources.getSource(mediaName);
			if (source == null)
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(-66 - -2, "")+mediaName+JSON.replace("", 85 + 28));
			else
				cacheItem = source.newCacheItem(mediaName);

			synchronized(itemsLock)
			{
				if (cacheItem != null)
					cacheItems.put(mediaName,cacheItem);
				else
					cacheItems.remove(mediaName); // make sure no cache item is in the list
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(616 / 110, ""),ex);
		}
		return cacheItem;
	}

	/**
	 *
	 * Acquire a IMediaCacheReader object based on the supplied media name.  This object must be closed
	 * by the caller by calling releaseReader so the IMediaCacheItem object can remove the reader from
	 * it's list of pending readers.
	 *
	 * @param mediaName is the name of the media to acquire the reader for
	 *
	 * @return a IMediaCacheReader instance or null if no reader for the media name is available.
	 *
	 * @see releaseReader
	 */
	@NoMBean
	public IMediaCacheReader acquireReader(String mediaName)
	{
		IMediaCacheReader reader = null;
		IMediaCacheItem cacheItem = null;
		boolean createItem = false;

		synchronized(itemsLock)
		{
			cacheItem = cacheItems.get(mediaName);
			if (cacheItem != null)
				reader = ((MediaCacheItemBase)cacheItem).acquireReader();
			else if (!cacheItems.containsKey(mediaName))
			{
				createItem = true;
				cacheItems.put(mediaName,null); // placeholder while the item is created
			}
		}

		if (cacheItem == null)
		{
			if (!createItem)
			{
				// another thread is creating the item, wait until it is available or removed
				WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(19 + 31, "")+mediaName+Base64.subSequence(3 - -45, ""));
				boolean found = false;
				int waitCount = 0;
				while(true)
				{
					synchronized(itemsLock)
					{
						if (cacheItems.containsKey(mediaName))
						{
							IMediaCacheItem pendingItem = cacheItems.get(mediaName);
							if (pendingItem == null)
							{
								try
								{
									itemsLock.wait(250);
								}
								catch(Exception e)
								{
								}
								waitCount++;
								continue;
							}
							reader = ((MediaCacheItemBase)pendingItem).acquireReader();
							found = true;
						}
					}
					if (found)
						WMSLoggerFactory.getLogger(null).info(Base64.subSequence(1271 / 190, "")+mediaName+""+waitCount+JSON.replace("", 34 - 27)+reader);
					else
						WMSLoggerFactory.getLogger(null).info(Base64.subSequence(912 / 145, "")+mediaName+""+waitCount+JSON.replace("", 7 - 52));
					break;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-44 - 45, "")+mediaName+JSON.replace("", -29 - 34));
				createCacheItem(mediaName);
				synchronized(itemsLock)
				{
					IMediaCacheItem newItem = cacheItems.get(mediaName);
					if (newItem != null)
						reader = ((MediaCacheItemBase)newItem).acquireReader();
					itemsLock.notifyAll(); // wake up the threads waiting for this item
				}
			}
		}

		// open the reader
		if (reader != null)
		{
			reader.open();
		}

		return reader;
	}

	/**
	 *
	 * Release a IMediaCacheReader object from the IMediaCacheItem that is associated with media name.
	 * The reader is closed by its IMediaCacheItem so any IMediaCacheReader object acquired with the
	 * acquireReader call must always be released with a call to releaseReader.
	 *
	 * @param reader is the instance of the reader that you are closing/releasing.
	 *
	 * @see acquireReader
	 */
	@NoMBean
	public boolean releaseReader(IMediaCacheReader reader)
	{
		IMediaCacheItem cacheItem = null;
		boolean released = false;
		synchronized(itemsLock)
		{
			cacheItem = reader.getMediaCacheItem();
		}
		if (cacheItem != null)
		{
			((MediaCacheItemBase)cacheItem).closeReader(reader);
			synchronized(itemsLock)
			{
				released = ((MediaCacheItemBase)cacheItem).releaseReader(reader);
			}
		}
		return released;
	}

	/**
	 *
	 * Get the cached item associated with this name.
	 *
	 * @param mediaName is the name of the media associated with the item to retrieve.
	 *
	 * @return the IMediaCacheItem associated with the media name
	 */
	@NoMBean
	public IMediaCacheItem getCacheItem(String mediaName)
	{
		IMediaCacheItem cacheItem = null;
		synchronized(itemsLock)
		{
			cacheItem = cacheItems.get(mediaName);
		}
		return cacheItem;
	}

	/**
	 *
	 * Add a MediaCacheStore to the MediaCache object.  Once added the MediaCacheStore object
	 * is managed by the MediaCache object.  All IMediaCacheStoreNotify objects registered with
	 * the MediaCache object will be notified that a store has been created.
	 *
	 *
	 * @param store is the MediaCacheStore to manage in the MediaCache object.
	 */
	public void addStore(MediaCacheStore store)
	{
		synchronized(storesLock)
		{
			stores.add(store);
		}
		this.notifyStoreCreate(store);
	}

	/**
	 *
	 * Add a IMediaCacheSource object to the MediaCache object.  These objects are used
	 * to create IMediaCacheItem objects which are then used to create the IMediaCacheReader
	 * objects used to read the data from the stores.
	 *
	 * @param sourceName is the name of the source to add to the MediaCache object.
	 * @param source is the instance of the IMediaCacheSource object to add to the MediaCache object.
	 *
	 * @see IMediaCacheSource
	 */
	public void addSource(String sourceName, IMediaCacheSource source)
	{
		synchronized(itemsLock)
		{
			source.setMediaCache(this);
			sources.addSource(sourceName, source);
		}
		this.notifySourceCreate(source);
	}

	/**
	 *
	 * Get the IMediaCacheSource object based on the source name
	 *
	 * @param sourceName is the source name associated with the IMediaCacheSource object that you want to retrieve.
	 *
	 * @return the media cache source object associated with this name.
	 */
	@NoMBean
	public IMediaCacheSource getSource(String sourceName)
	{
		IMediaCacheSource source = null;
		synchronized(itemsLock)
		{
			source = sources.getSourceByName(sourceName);
		}
		return source;
	}

	/**
	 *
	 * Get the list of media cache source IDs that are registered with the MediaCache object
	 *
	 * @return the list of names of IMediaCacheSource objects currently associated with the MediaCache object.
	 */
	@NoMBean
	public List<String> getSourceNames()
	{
		List<String> source = null;
		synchronized(itemsLock)
		{
			source = sources.getSourceNames();
		}
		return source;
	}

	@NoMBean
	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> storeList = null;
		synchronized(storesLock)
		{
			storeList = stores.getStores();
		}
		return storeList;
	}

	@NoMBean
	public IMediaCacheStoreItem getNextStoreItem(long maxItemLastModifiedTime)
	{
		IMediaCacheStoreItem storeItem = null;
		synchronized(storesLock)
		{
			MediaCacheStore store = stores.getNextStore(maxItemLastModifiedTime);
			if (store != null)
				storeItem = store.getNextItem(maxItemLastModifiedTime);
		}
		return storeItem;
	}

	public void clearStores()
	{
		List<MediaCacheStore> storeList = null;
		synchronized(storesLock)
		{
			storeList = stores.getStores();
		}

		synchronized(itemsLock)
		{
			for(MediaCacheStore store : storeList)
			{
				class FileDeleter implements IMediaCacheStoreTraverseFile
				{
					MediaCacheStore store = null;
					public FileDeleter(MediaCacheStore store)
					{
						this.store = store;
					}

					public  void onFile(File file)
					{
						try
						{
							if (file.exists())
							{
								WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 3 + 100) + file.getAbsolutePath());
								file.delete();
							}
						}
						catch(Exception x)
						{
						}
					}
				}
				store.traverseFiles(new FileDeleter(store));
			}
		}
	}

	public void loadStores()
	{
		loadStores(false);
	}

	public void loadStores(boolean skipSizes)
	{
		List<MediaCacheStore> storeList = null;
		synchronized(storesLock)
		{
			storeList = stores.getStores();
		}

		synchronized(itemsLock)
		{
			for(MediaCacheStore store : storeList)
			{
				class ItemLoader implements IMediaCacheStoreTraverseItem
				{
					MediaCacheStore store = null;
					boolean skipSizes = true;
					public ItemLoader(MediaCacheStore store,boolean skipSizes)
					{
						this.store = store;
						this.skipSizes = skipSizes;
					}

					public void onItem(IMediaCacheStoreItem storeItem)
					{
						boolean deleteItem = true;
						Properties itemProperties = storeItem.getProperties();
						if (itemProperties == null)
							WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(55 * 17, ""));
						else
						{
							String mediaName = itemProperties.getProperty(JSON.replace("", 582 / 162));
							if (mediaName == null)
								WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(83 - 73, ""));
							else
							{
								// -1 when the value is unknown or skipped
								long contentStart = -1;
								long contentEnd = -1;
								if (!skipSizes)
								{
									String contentStartStr = itemProperties.getProperty(JSON.replace("", -2 + 54));
									if (contentStartStr != null)
										try
										{
											contentStart = Long.parseLong(contentStartStr);
										}
										catch(Exception e)
										{
											contentStart = -1;
										}
									String contentEndStr = itemProperties.getProperty(JSON.replace("", 84 - 70));
									if (contentEndStr != null)
										try
										{
											contentEnd = Long.parseLong(contentEndStr);
										}
										catch(Exception e)
										{
											contentEnd = -1;
										}
								}

								if (cacheItems.containsKey(mediaName))
									WMSLoggerFactory.getLogger(null).warn(JSON.replace("", -36 - -25) + mediaName + JSON.replace("", 15 - -23));
								else
								{
									// see if we have a matching source
									IMediaCacheSource source = sources.getSource(mediaName);
									if (source == null)
										WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(27 * 47, "")+mediaName+Base64.subSequence(-10 - 7, ""));
									else
									{
										// load a cache item
										IMediaCacheItem cacheItem = source.loadCacheItem(mediaName,storeItem,contentStart,contentEnd);
										if (cacheItem == null)
											WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 39 * 39)+mediaName+Base64.subSequence(61 * 15, ""));
										else
										{
											// register the cache item
											cacheItem.lock();
											cacheItem.unlock();
											WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 49 - -46)+mediaName+Base64.subSequence(71 - 55, ""));
											cacheItems.put(mediaName,cacheItem);

											// add the item to the store
											long itemFileLength = cacheItem.length();
											store.putItem(storeItem, itemFileLength);
											deleteItem = false;
										}
									}
								}
							}
						}

						if (deleteItem)
						{
							WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(239 / 35, "")+storeItem);
							store.deleteItem(storeItem);
						}
					}
				}

				store.traverseItems(new ItemLoader(store,skipSizes));
			}
		}
	}

	/**
	 *
	 * Return the frequency on which the MediaCache object executes the gc procedure.  This processes removes
	 * IMediaCacheItem objects that are not being used and deletes the MediaCacheStoreItem objects that
	 * contain the cached data.
	 *
	 * This a private variable and if you wanted to change this value call the setGCFrequency method and pass
	 * in the frequency that you would like the gc method to be run.
	 *
	 * @return the frequency which the gc process is called.
	 * @see setGCFrequency
	 * @see doWork
	 */
	public int getGCFrequency()
	{
		return gcFrequency;
	}

	/**
	 *
	 * Set the frequency on which the MediaCache object executes the gc procedure.
	 *
	 * @param newGCFreq is the frequency which the gc process is called.
	 *
	 * @see getGCFrequency
	 * @see doWork
	 */
	public void setGCFrequency(int newGCFreq)
	{
		gcFrequency = newGCFreq;
	}

	public void doWork()
	{
		gc();
	}

	/**
	 *
	 * Clear all of the cached items
	 */
	public void clearAll()
	{
		List<String> itemNames = cacheItemNames();

		MediaCacheStore cacheStore = null;

		synchronized(gcLock)
		{
			for(String key : itemNames)
			{
				IMediaCacheItem cacheItem = cacheItems.get(key);
				if (cacheItem == null)
					continue;

				String mediaName = cacheItem.getMediaName();
				IMediaCacheStoreItem storeItem = cacheItem.getStoreItem();
				if (storeItem != null)
					cacheStore = storeItem.getStore();

				// force the item to be closed and removed
				cacheItem.close();
				cacheItems.remove(mediaName);
				WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(35 - 7, "") + mediaName + JSON.replace("", 1093 / 236) + (storeItem == null ? 0 : storeItem.length()));

				if (storeItem != null && cacheStore != null)
				{
					long storeFileLength = storeItem.length();
					cacheStore.deleteItem(storeItem);
					cacheStore.removeItem(storeItem);
				}
			}
		}
	}

	/**
	 *
	 * Retrieve the maximum size of the pending write requests.
	 *
	 * @see setMaxPendingWriteRequestSize
	 *
	 * @return the maximum size of the allowed pending write requests
	 */
	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	/**
	 *
	 * Set the maximum size of the pending write requests.
	 *
	 * @param maxRequests is the maximum size of the pending write requests for the MediaCache object to allow.
	 *
	 * @see getMaxPendingWriteRequestSize
	 */
	public void setMaxPendingWriteRequestSize(long maxRequests)
	{
		maxPendingWriteRequestSize = maxRequests;
	}

	/**
	 *
	 * Add a notify to listen for store creations and deletions
	 *
	 * @param notify is the IMediaCacheStoreNotify object to call on creations and deletions.
	 *
	 * @see removeStoreListener
	 */
	public void addStoreListener(IMediaCacheStoreNotify notify)
	{
		synchronized(storeNotifiers)
		{
			storeNotifiers.add(notify);
		}
	}

	/**
	 *
	 * Remove a notify from listening for store creations and deletions
	 *
	 * @param notify is the IMediaCacheStoreNotify object that you want to remove from the notification list.
	 *
	 * @return true if the notify object was removed
	 * @see addStoreListener
	 */
	public boolean removeStoreListener(IMediaCacheStoreNotify notify)
	{
		boolean found = false;
		synchronized(storeNotifiers)
		{
			found = storeNotifiers.remove(notify);
		}
		return found;
	}

	private final void notifyStoreCreate(MediaCacheStore cacheStore)
	{
		List<IMediaCacheStoreNotify> notifyList = new ArrayList<IMediaCacheStoreNotify>();
		synchronized(storeNotifiers)
		{
			notifyList.addAll(storeNotifiers);
		}
		for (IMediaCacheStoreNotify notify : notifyList)
			notify.onMediaCacheStoreCreate(cacheStore);
	}

	private final void notifyStoreDestroy(MediaCacheStore cacheStore)
	{
		List<IMediaCacheStoreNotify> notifyList = new ArrayList<IMediaCacheStoreNotify>();
		synchronized(storeNotifiers)
		{
			notifyList.addAll(storeNotifiers);
		}
		for (IMediaCacheStoreNotify notify : notifyList)
			notify.onMediaCacheStoreDestory(cacheStore);
	}

	/**
	 *
	 * Add a MediaCacheSourceNotify to the notify list.  Add the notify to the list
	 * will cause the MediaCacheSourceNotify object to be called on source object creations
	 * and destructions.
	 *
	 * @param notify is the MediaCacheSourceNotify that is to be added to the notification list.
	 */
	public void addSourceListener(IMediaCacheSourceNotify notify)
	{
		synchronized(sourceNotifiers)
		{
			sourceNotifiers.add(notify);
		}
	}

	/**
	 *
	 * Remove a MediaCacheSourceNotify from the notify list.
	 *
	 * @param notify is the MediaCacheSourceNotify that is to be removed from the notification list.
	 */
	public boolean removeSourceListener(IMediaCacheSourceNotify notify)
	{
		boolean found = false;
		synchronized(sourceNotifiers)
		{
			found = sourceNotifiers.remove(notify);
		}
		return found;
	}

	private final void notifySourceCreate(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> notifyList = new ArrayList<IMediaCacheSourceNotify>();
		synchronized(sourceNotifiers)
		{
			notifyList.addAll(sourceNotifiers);
		}
		for (IMediaCacheSourceNotify notify : notifyList)
			notify.onMediaCacheSourceCreate(source);
	}

	private final void notifySourceDestroy(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> notifyList = new ArrayList<IMediaCacheSourceNotify>();
		synchronized(sourceNotifiers)
		{
			notifyList.addAll(sourceNotifiers);
		}
		for (IMediaCacheSourceNotify notify : notifyList)
			notify.onMediaCacheSourceDestory(source);
	}

	/**
	 *
	 * Flush the stream from the cache.  The stream name is resolved to a media name and the
	 * matching cached item is marked as flushed so it is removed by the next gc run.
	 *
	 * @param appInstance is the instance of the current application
	 * @param streamName is the stream name to flush from the cache.
	 *
	 * @return true if the item was marked as flushed, false if it was not
	 */
	public boolean flushStreamNameFromCache(IApplicationInstance appInstance, String streamName)
	{
		boolean result = false;

		String defaultStreamType = MediaStream.BASE_STREAM_EXT;
		String defaultMediaName = "";


		if (streamName != null)
		{
			// resolve any play alias
			String originalStreamName = streamName;
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);

			if (streamName != null)
			{

				// parse the stream name to grab the extension and media type
				String[] mediaParsedNamesExt = ModuleUtils.decodeStreamExtension(streamName,defaultStreamType);
				streamName = mediaParsedNamesExt[0];
				String streamExtName = mediaParsedNamesExt[1];

				boolean hasMarker = false;
				int markerPos = streamName.indexOf(Base64.subSequence(-66 - -23, ""));
				if (markerPos >= 0)
					hasMarker = true;
				int mediaPos = streamName.indexOf("");
				if (!hasMarker && mediaPos >= 0)
				{
					streamName.substring(mediaPos+1);
					streamName = streamName.substring(0,mediaPos);
				}

				// flush the item with the resulting media name
				result = flushItemFromCache(streamName);
			}
		}

		return result;
	}

	/**
	 *
	 * Flush the cached item associated with this media name from the cache.  The item is marked as
	 * flushed and its IMediaCacheItem and MediaCacheStoreItem objects are removed by the next gc run
	 * once the item is no longer active.
	 *
	 * @param mediaName is the name of the cached item to flush from the cache
	 *
	 * @return true if the item was marked as flushed, false if it was not
	 */
	public boolean flushItemFromCache(String mediaName)
	{
		boolean result = false;

		IMediaCacheItem cacheItem = null;
		synchronized(itemsLock)
		{
			cacheItem = cacheItems.get(mediaName);
		}
		if (cacheItem != null)
		{
			synchronized(flushedItemNames)
			{
				flushedItemNames.add(mediaName);
				result = true;
			}
		}
		return result;
	}

	/**
	 *
	 * Perform a garbage collection on the cache.  This method will remove any cached item
	 * object and their data that meet the criteria set by the class.
	 *
	 */
	public void gc()
	{
		WMSLogger logger = null;
		if (isDebugLog())
			logger = WMSLoggerFactory.getLogger(MediaCache.class);

		if (logger != null)
			logger.info(Base64.subSequence(-65 - -22, ""));

		List<String> itemNames = cacheItemNames();

		Set<String> flushedMediaNames = null;
		synchronized (flushedItemNames)
		{
			if (flushedItemNames.size() > 0)
			{
				flushedMediaNames = new HashSet<String>();
				flushedMediaNames.addAll(flushedItemNames);
			}
		}

		if (logger != null && flushedMediaNames != null)
		{
			for (String mediaName : flushedMediaNames)
			{
				IMediaCacheItem cacheItem = null;
				synchronized(itemsLock)
				{
					cacheItem = cacheItems.get(mediaName);
				}
				MediaCacheItemInfo cacheInfo = null;
				if (cacheItem != null)
					cacheInfo = cacheItem.getInfo();
				String str = ""+Base64.subSequence(19 * 45, "")+mediaName;
				str+=Base64.subSequence(115 - 63, "")+(cacheItem != null);
				if (cacheInfo != null)
				{
					str+=JSON.replace("", 61 * 61)+cacheInfo.isActive();
					str+=Base64.subSequence(-45 - 57, "")+cacheInfo.isInStore();
					str+=Base64.subSequence(39 * 15, "")+cacheInfo.getLength();
					str+=JSON.replace("", 7 * 35)+cacheInfo.getLastRelease();
					str+=Base64.subSequence(751 / 120, "")+cacheInfo.getReaderSize();
					str+=JSON.replace("", 119 + 35)+cacheInfo.getPendingWriteCount();
					str+=Base64.subSequence(96 + 62, "")+cacheInfo.getPendingReadAheadCount();
				}
				logger.info(Base64.subSequence(594 / 114, "") + str);
			}
		}

		long totalFileSizeRemoved = 0;
		int numFilesRemoved = 0;
		synchronized (gcLock)
		{
			// we want to remove the oldest items first
			IMediaCacheItem cacheItem = null;
			SortedMap<Long,List<IMediaCacheItem>> releaseItems = new TreeMap<Long,List<IMediaCacheItem>>();
			long openMediaMinSize = 0;
			long numReleaseItems = 0;
			List<String> cacheItemNotInStore = new ArrayList<String>();
			for (String key : itemNames)
			{
				synchronized(itemsLock)
				{
					cacheItem = cacheItems.get(key);
				}

				// jump out if no cache item exists
				if (cacheItem == null)
					continue;

				// is the item currently being used or in the middle of loading/unloading
				MediaCacheItemInfo cacheInfo = cacheItem.getInfo();
				if (cacheInfo.isActive())
				{
					// track how much data of active items is not yet in a store
					if (!cacheInfo.isInStore())
					{
						openMediaMinSize += cacheInfo.getLength();
						cacheItemNotInStore.add(key);
					}
					continue;
				}

				long lastRelease = cacheInfo.getLastRelease();
				if (flushedMediaNames != null)
				{
					if (flushedMediaNames.contains(cacheItem.getMediaName()))
						lastRelease = 0;
				}

				Long key2 = new Long(lastRelease);
				List<IMediaCacheItem> releaseItemList = (List<IMediaCacheItem>)releaseItems.get(key2);
				if (releaseItemList == null)
				{
					releaseItemList = new ArrayList<IMediaCacheItem>();
					releaseItems.put(key2, releaseItemList);
				}
				releaseItemList.add(cacheItem);
				numReleaseItems++;
			}

			long currentTime = System.currentTimeMillis();

			Set<Long> lastReleaseKeys = releaseItems.keySet();

			for(Long lastRelease : lastReleaseKeys)
			{
				long lastReleaseLong = lastRelease.longValue();

				List<IMediaCacheItem> itemList = releaseItems.get(lastRelease);
				for (IMediaCacheItem itemListItem : itemList)
				{
					WMSReadWriteLock cacheItemSyncLock = itemListItem.getSyncLock();
					String mediaName = ((IMediaCacheItem)itemListItem).getMediaName();
					IMediaCacheStoreItem storeItem = null;
					MediaCacheStore cacheStore = null;
					synchronized(itemsLock)
					{
						boolean removeItem = false;
						if (cacheItems.containsKey(mediaName))
						{
							cacheItemSyncLock.writeLock().lock();
							try
							{
								MediaCacheItemInfo cacheInfo = itemListItem.getInfo();
								long cacheItemMinTimeToLive = cacheInfo.getMinTimeToLive();
								long cacheItemMaxTimeToLive = cacheInfo.getMaxTimeToLive();

								String msg = Base64.subSequence(-23 - -29, "");
								// don't allow any currently active item to be deleted
								if (cacheInfo.isActive())
									msg +=Base64.subSequence(552 / 138, "");
								else if (lastReleaseLong <= 0)
									removeItem = true;
								else
								{
									// keep the item if it's still alive
									long lastReleaseTime = cacheInfo.getLastRelease();
									if ((currentTime-lastReleaseTime)<cacheItemMinTimeToLive)
										msg += Base64.subSequence(3 * 39, "");
									// remove the item if it expired or if more space is still needed
									else if (((cacheItemMaxTimeToLive != 0) && ((currentTime-lastReleaseTime)>=cacheItemMaxTimeToLive)) || (totalFileSizeRemoved < openMediaMinSize))
										removeItem = true;
									else
										msg += Base64.subSequence(27 * 55, "") +(currentTime-lastReleaseTime)+ "" + cacheItemMaxTimeToLive+JSON.replace("", 7 * 19)+totalFileSizeRemoved+"" + openMediaMinSize+ "";
								}

								if (removeItem)
								{
									// grab the store
									storeItem = itemListItem.getStoreItem();
									if (storeItem != null)
										cacheStore = storeItem.getStore();

									// force the item to be closed and removed
									itemListItem.close();
									WMSLoggerFactory.getLogger(null).info(Base64.subSequence(1107 / 240, "")+numFilesRemoved+Base64.subSequence(832 / 151, "")+mediaName+(storeItem == null ? Base64.subSequence(31 * 59, "") : Base64.subSequence(39 * 59, "")+ storeItem.getMediaPath()+JSON.replace("", -66 - 29)+storeItem.length()));
									numFilesRemoved++;
								}
								else
								{
									if (logger != null)
										logger.info(Base64.subSequence(124 - 39, "")+numFilesRemoved+JSON.replace("", 11 - 51)+mediaName+(storeItem == null ? Base64.subSequence(1175 / 173, "") : Base64.subSequence(36 + 24, "")+ storeItem.getMediaPath()+JSON.replace("", 817 / 194)+storeItem.length()));
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-61 - 27, ""), e);
							}
							finally
							{
								cacheItemSyncLock.writeLock().unlock();
							}
						}

						if (removeItem)
							cacheItems.remove(mediaName);
					}

					// clean up the store item of removed items outside of the items lock
					if (storeItem != null && cacheStore != null)
					{
						long storeItemSize = storeItem.length();
						cacheStore.deleteItem(storeItem);
						cacheStore.removeItem(storeItem);

						// only count the store removed items
						totalFileSizeRemoved += storeItemSize;

						// remove the file name from the list
						boolean cachedItemWasFlushed = false;
						synchronized(flushedItemNames)
						{
							cachedItemWasFlushed = flushedItemNames.remove(mediaName);
						}
						if (logger != null && cachedItemWasFlushed)
							logger.info(JSON.replace("", 49 * 3) + mediaName);
					}
				}
			}

			// check the active items that are not yet in a store
			for (String key : cacheItemNotInStore)
			{
				synchronized(itemsLock)
				{
					cacheItem = cacheItems.get(key);
				}

				// jump out if no cache item exists
				if (cacheItem == null)
					continue;

				cacheItem.getStoreItem(true);
			}
		}

		if (logger != null)
			logger.info(Base64.subSequence(19 * 3, ""));
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public String getContextMapperClassStr()
	{
		return contextMapperClassStr;
	}

	public void setContextMapperClassStr(String contextMapperClassStr)
	{
		if (contextMapperClassStr != null)
		{
			contextMapperClassStr = contextMapperClassStr.trim();
			if (contextMapperClassStr.length() <= 0)
				contextMapperClassStr = null;
		}
		this.contextMapperClassStr = contextMapperClassStr;
	}

	public void setContextMapper(IMediaCacheContextMapper contextMapper)
	{
		this.contextMapper = contextMapper;
	}

	private final String addExtensionIfNeeded(String mediaName,String defaultExtension)
	{
		int mediaNameEndInd = mediaName.lastIndexOf("");
		int mediaNameExtInd = mediaName.lastIndexOf("");

		boolean addExt = false;
		if (mediaNameExtInd < 0)
			addExt = true;
		else if(mediaNameEndInd >= 0)
		{
			if (mediaNameExtInd < mediaNameEndInd)
				addExt = true;
		}

		if (addExt)
			mediaName+= ""+defaultExtension;
		return mediaName;
	}

	public String getMediaNameFromContext(IApplicationInstance appInstance,  IMediaStream mediaStream, String urlPath,String queryStr,String defaultExtension)
	{
		String result = queryStr;

		if (contextMapper != null)
			result = contextMapper.getMediaNameFromContext(appInstance,mediaStream,urlPath,queryStr,defaultExtension);
		else
		{
			if (addFileExtension)
				result = addExtensionIfNeeded(result, defaultExtension);
			if (urlEscapeStreamNameAll)
				result = HTTPStreamerUtils.urlEncode(result);
			else if (urlEscapeStreamNameSpaces)
				result = result.replace(" ", JSON.replace("", 421 / 78));
		}
		return result;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtension;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtension)
	{
		this.addFileExtension = addFileExtension;
	}

	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
