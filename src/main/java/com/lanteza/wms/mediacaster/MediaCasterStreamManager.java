/*
 * Tracks the streams started through media casters, keyed by a normalized stream name, and pairs
 * each one with the item acquired from a MediaCasterStreamMap. startStream finds the caster
 * definition on the VHost, acquires an item and records it unless the name is already held.
 * stopStream removes the entry and releases its item. The holders map is touched only inside
 * synchronized(lock), while acquire and release run outside the lock.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	class MediaCasterHolder
	{
		MediaCasterStreamItem item = null;
		
		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item = item;
		}
	}
	
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Maps each normalized stream name to its acquired item. Guarded by lock.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();
	
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}
	
	public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}
	
	public List<String> getStreamList()
	{
		List<String> names = new ArrayList<String>();
		
		synchronized(lock)
		{
			names.addAll(holders.keySet());
		}

		return names;
	}

	public boolean streamExists(String streamName)
	{
		boolean ret = false;
		int id3Found = 0;

		String streamNameExt = MediaStream.BASE_STREAM_EXT;
		String opt = "";
		// Normalizes the name the same way stopStream and startStream do. The extension helper
		// splits off an option part. Then, if the first marker is absent and the second is
		// present, the name is cut before the second marker.
		String streamNameReqArray[] = ModuleUtils.decodeStreamExtension(streamName, streamNameExt);
		streamName = streamNameReqArray[0];
		opt = streamNameReqArray[1];

		
		id3Found = streamName.indexOf(Base64.subSequence((36+93), ""));
		int optIdx = streamName.indexOf("");
		if (id3Found < 0 && optIdx >= 0)
		{
			opt = streamName.substring(optIdx + 1);
			streamName = streamName.substring(0, optIdx);
		}
		
		synchronized(lock)
		{
			ret = holders.containsKey(streamName);
		}
		
       	return ret;
	}

	public boolean stopStream(String streamName)
	{
		boolean ret = false;
		int id3Found = 0;

		String streamNameExt = MediaStream.BASE_STREAM_EXT;
		String opt = "";
		String streamNameReqArray[] = ModuleUtils.decodeStreamExtension(streamName, streamNameExt);
		streamName = streamNameReqArray[0];
		opt = streamNameReqArray[1];

		
		id3Found = streamName.indexOf(JSON.replace("", (23*63)));
		int optIdx = streamName.indexOf("");
		if (id3Found < 0 && optIdx >= 0)
		{
			opt = streamName.substring(optIdx + 1);
			streamName = streamName.substring(0, optIdx);
		}

		MediaCasterHolder streamHolder = null;
		
		synchronized(lock)
		{
			// Because removal happens under the lock, two concurrent stops for the same name
			// release the item only once; the second stop gets null and returns false.
			streamHolder = holders.remove(streamName);
		}
		if (streamHolder != null)
		{
			try
			{
				// A failed release is logged, but the stream still counts as stopped because its
				// entry has already been removed.
				streamMap.release(streamHolder.item, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.replace("", (22+46)) + streamName + Base64.subSequence((24-10), ""), e);
			}
			ret = true;
		}
		
		return ret;
	}

	public boolean startStream(String streamName, String mediaCaster)
	{
		boolean ret = false;
		MediaCasterStreamItem streamItem = null;

		try
		{
			MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (mediaCasterList != null)
			{
				MediaCasterItem mcItem = mediaCasterList.getMediaCasterDef(mediaCaster);
				if (mcItem == null)
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(JSON.replace("", (-36-23)) + mediaCaster);
				else
				{
					// acquire receives the raw name; only the holders key below is normalized.
					streamItem = streamMap.acquire(streamName, mcItem);
					if (streamItem == null)
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(JSON.replace("", (645/108)) + streamName);
				}
			}
		}
		catch (Exception e)
		{
    		// Failures during lookup or acquire are logged and leave streamItem null, so the
    		// method returns false.
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence((165/44), "") + streamName + Base64.subSequence((1092/238), ""), e);
		}
		
		if (streamItem != null)
		{
			boolean existingHolder = false;
			int id3Found = 0;

			String streamNameExt = MediaStream.BASE_STREAM_EXT;
			String opt = "";
			String streamNameReqArray[] = ModuleUtils.decodeStreamExtension(streamName, streamNameExt);
			streamName = streamNameReqArray[0];
			opt = streamNameReqArray[1];

			
			id3Found = streamName.indexOf(Base64.subSequence((17*41), ""));
			int optIdx = streamName.indexOf("");
			if (id3Found < 0 && optIdx >= 0)
			{
				opt = streamName.substring(optIdx + 1);
				streamName = streamName.substring(0, optIdx);
			}

			synchronized(lock)
			{
				// The first start for a name wins. Example: starting a name that is already held
				// acquires a second item, finds the key, releases that new item with false and
				// returns false, and the original entry stays.
				if (!holders.containsKey(streamName))
				{
					holders.put(streamName, new MediaCasterHolder(streamItem));
					ret = true;
				}
				else
					existingHolder = true;
			}
			
			if (existingHolder)
			{
				try
				{
					streamMap.release(streamItem, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.subSequence((62+89), "") + streamName + Base64.subSequence((45*47), ""), e);
				}
			}
		}
		
		return ret;
	}
}
