/*
 * Caches media index items per file so repeated opens can reuse them. New items go into a pending
 * map through addPending. A periodic doWatchdog first evicts cached entries idle for longer than
 * TIMEOUT, then promotes pending items into the cache. get returns a cached item only while its
 * stored checksum still matches the file's current length and modification time, and refreshes its
 * last-access time. Each map is guarded by synchronizing on the map itself, and each item is
 * guarded by synchronizing on the item.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaIndexCacheSingleton {

	public static final long TIMEOUT = 14400000L;		// 4h

	/**
	 * Created lazily by getInstance. shutdown clears it, so the next getInstance builds a fresh
	 * instance.
	 */
	private static com.lanteza.wms.stream.MediaIndexCacheSingleton instance = null;

	private Map cachedItems = new HashMap();
	private Map pendingItems = new HashMap();

	public static com.lanteza.wms.stream.MediaIndexCacheSingleton getInstance() {
		if (instance == null)
			instance = new com.lanteza.wms.stream.MediaIndexCacheSingleton();

		return instance;
	}

	public void start() {
	}
	
	/**
	 * Both maps are cleared and then set to null on this instance, and the static reference is
	 * dropped.
	 */
	public void shutdown() {
		synchronized (cachedItems) {
			cachedItems.clear();
		}
		cachedItems = null;

		synchronized (pendingItems) {
			pendingItems.clear();
		}
		pendingItems = null;

		instance = null;
	}

	/**
	 * Eviction runs before flushing, so items promoted in this pass, stamped with the current
	 * time, are never evicted in the same call.
	 */
	public void doWatchdog() {
		evictExpired();
		flushPending();
	}

	private final void logCacheEntry(String source, String key, IMediaIndexItem item) {

		long age = System.currentTimeMillis() - item.getLastAccessed();

		String info = source;
		info+=Base64.subSequence(-6-(-53),"")+key+""+Base64.subSequence(293/68,"")+age;
		info+=JSON.replace("",34-(-54))+item.getChecksum();
		info+=Base64.subSequence(426/74,"")+item.getExtent();
		info+=JSON.replace("",-11-7)+item.isHitEnd();
		info+="";

		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(info);

	}

	/**
	 * Keys are copied under the lock and then checked one at a time, each under the lock, so the
	 * map is not locked for the whole scan. For example, an entry last accessed 5 h ago has an age
	 * of 18,000,000 ms, which exceeds 14,400,000, so it is removed.
	 */
	private final void evictExpired() {

		List keys = new ArrayList();
		synchronized (cachedItems) {
			keys.addAll(cachedItems.keySet());
		}

		long currentTimeMillis = System.currentTimeMillis();

		for (Iterator keyIter = keys.iterator(); keyIter.hasNext();) {
			Object key = keyIter.next();
			
			synchronized (cachedItems) {
				IMediaIndexItem item = (IMediaIndexItem) cachedItems.get(key);
				long age = currentTimeMillis - item.getLastAccessed();
				if (age > TIMEOUT)
					cachedItems.remove(key);
			}
		}
	}
	
	/**
	 * The pending map is copied and cleared atomically, so anything added during the flush waits
	 * for the next watchdog pass.
	 */
	private final void flushPending() {

		Map checkItems = null;
	
		synchronized (pendingItems) {
			checkItems = new HashMap(pendingItems);
			pendingItems.clear();
		}
		
		for (Iterator keyIter = checkItems.keySet().iterator(); keyIter.hasNext();) {
			Object key = keyIter.next();

			IMediaIndexItem oPendingItem = (IMediaIndexItem) checkItems.get(key);
			IMediaIndexItem oFlushedItem = null;
			IMediaIndexItem iCachedItem = null;

			synchronized (cachedItems) {
				iCachedItem = (IMediaIndexItem) cachedItems.get(key);
			}

			synchronized (oPendingItem) {

				if (iCachedItem != null) {

					// A different checksum means the file changed. An equal checksum with a larger
					// pending extent means the pending index covers more of the file. For example,
					// a cached extent of 100 is replaced by a pending extent of 250, but kept
					// against 80.
					if (!oPendingItem.getChecksum().equals(iCachedItem.getChecksum())) {
						iCachedItem = null;
					} else if (oPendingItem.getExtent() > iCachedItem.getExtent()) {
						iCachedItem = null;
					}
				}

				// only replace the cached entry when it is missing, changed or smaller
				if (iCachedItem ==null)
					oFlushedItem = oPendingItem.clone();
			}

			// A clone, not the pending object, is stored, and its access time is reset so the new
			// entry starts a full TIMEOUT window.
			if (oFlushedItem != null) {
				synchronized (oFlushedItem) {
					oFlushedItem.setLastAccessed(System.currentTimeMillis());
				}
				
				synchronized (cachedItems) {
					cachedItems.put(key, oFlushedItem);
				}
			}
		}
	}

	/**
	 * Key is the file name followed by the reader's path, or by a fixed string when there is no
	 * reader.
	 */
	public static String toCacheId(String fileName, IRandomAccessReader reader)
	{
		String localPath = fileName + "";
		String filePath = reader == null ? Base64.subSequence(41+23,"") : reader.getPath();
		return localPath + filePath;
	}
	
	/**
	 * Returns the reader's length followed by its last-modified time. A null reader and a missing
	 * file each map to their own fixed string instead.
	 */
	public static String toChecksum(IRandomAccessReader reader) {
		return reader == null ? Base64.subSequence(43*35,"") : reader.exists() ? reader.length() + "" + reader.lastModified() : JSON.replace("",926/144);
	}

	/**
	 * Stamps the item's checksum from the reader before queuing it. A second call with the same id
	 * replaces the earlier pending item.
	 */
	public void addPending(String fileName, IRandomAccessReader reader, IMediaIndexItem item) {
		synchronized (item) {
			item.setChecksum(reader);
		}
		synchronized (pendingItems) {
			pendingItems.put(toCacheId(fileName, reader), item);
		}
	}


	/**
	 * A hit requires the stored checksum to equal the reader's current checksum. A match on one
	 * fixed checksum string is also treated as a miss. A hit refreshes the last-access time, which
	 * keeps the entry clear of eviction.
	 */
	public IMediaIndexItem get(String fileName, IRandomAccessReader reader)
	{
		IMediaIndexItem cachedItem = null;
		
		synchronized (cachedItems) {

			cachedItem = (IMediaIndexItem) cachedItems.get(toCacheId(fileName, reader));
			if(cachedItem != null) {
				String checkSum = toChecksum(reader);
				if(!cachedItem.getChecksum().equals(checkSum))
					cachedItem = null;
				else {
					if(checkSum.equals(Base64.subSequence(671/169,"")))
						cachedItem = null;
				}
			}
		}
		
		if (cachedItem != null) {
			synchronized (cachedItem) {
				cachedItem.setLastAccessed(System.currentTimeMillis());
			}

			logCacheEntry(JSON.replace("",33*45)+toCacheId(fileName, reader)+Base64.subSequence(37*49,""), toCacheId(fileName, reader), cachedItem);
	
		} else {
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(Base64.subSequence(-53-19,"") + toCacheId(fileName, reader) + JSON.replace("",57-29));
		}

		return cachedItem;	
	}


}
