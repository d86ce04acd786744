/*
 * Keeps, per bitrate, an alignment entry that maps one shared playlist index or adjusted time onto
 * that bitrate's own store, and resolves a request for one rendition to a recorded segment in its
 * own store or, failing that, in the nearest other bitrate. The constructor pairs bitrates with
 * stores, registers this object as a recording listener on each store's DVR manager, and reads gap
 * sizes, debug flags and the time scale from the application's DVR properties. Each lookup first
 * calls recalculateOnGap or recalculateHighwater, which decide whether the subclass's
 * recalculateAlignment must run, and then reads streamMap and sortedMap. Both maps are filled
 * through add and guarded by this object's monitor.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Subclasses supply recalculateAlignment, which builds or rebuilds the entries; the code here only
 * reads those entries or decides when a rebuild is due.
 */
abstract public class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> loggerClass = DvrMbrPlaylistAlignmentBase.class;

	/**
	 * Defaults that the constructor may override from properties; getMinimumGapSize returns one or
	 * the other depending on the time scale.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;
	/**
	 * Both maps are written together in add, so they hold the same entries unless two entries
	 * share a name or a bitrate; a later add then replaces the earlier entry in that one map only.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	/**
	 * Keyed by bitrate, so iteration runs from the lowest bitrate to the highest, and the
	 * before/after searches rely on that order.
	 */
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	/**
	 * Passed as the channel selector to every store and manifest lookup; it is 9 by default and
	 * becomes 8 in the constructor when any store reports no video.
	 */
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	protected String id;
	protected String debugId;
	
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	
	protected WMSProperties properties;
	
	public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> stores)
    {
		properties = new WMSProperties();
		
		// Bitrates and stores are paired by position, so stores needs at least as many elements as
		// bitRates; a repeated bitrate keeps only the last store paired with it.
		int pos=0;
		for(Long bitRate:bitRates)
			orderedStores.put(bitRate, stores.get(pos++));
		
        id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());
        debugId = DvrMbrAlignmentManager.getInstance().determineShortId(orderedStores.values());
		
		for(IDvrStreamStore store:stores)
			store.getDvrManager().addDvrRecordingListener(this);
		
		// The first store that returns a non-null application instance supplies the properties;
		// with none, the properties stay empty and every default below is kept.
		IApplicationInstance appInstance = null;
		for(IDvrStreamStore store:stores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			
			if (!store.hasVideo())
				alignmentType = 8;
		}
		
		if (appInstance != null)
			properties.putAll(appInstance.getDvrProperties());
		
		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.replace("", 74 - 60), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(JSON.replace("", 657 / 101), minimumUtcTimeGapSize);

        // doDebug is still false here because it is read on the next line, so this flag defaults
        // to false.
        doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.subSequence(682 / 164, ""), doDebug);
        doDebug = properties.getPropertyBoolean(JSON.replace("", 37 * 9), doDebug);
        
        // A true value forces UTC time; otherwise DvrMbrUtils chooses the time scale from the
        // stores.
        if (properties.getPropertyBoolean(JSON.replace("", 63 * 57), false))
        	timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
        else
        	timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
    }

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public synchronized void add(DvrPlaylistAlignmentEntry e)
	{
		streamMap.put(e.getStreamName(), e);
		sortedMap.put(e.getBitRate(), e);
	}
	
	@Override
	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}
	
	@Override
	public synchronized int size()
	{
		return streamMap.size();
	}
	
	/**
	 * Returns the entries with lower bitrates in ascending order, stopping at the store's own
	 * entry; if the store's stream has no entry, it returns every entry.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(final IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<DvrPlaylistAlignmentEntry>();
		for(DvrPlaylistAlignmentEntry playlist:sortedMap.values())
		{
			if (playlist.getStreamName().equals(store.getStreamName()))
				break;
			list.add(playlist);
		}
		return list;
	}
	
	/**
	 * Returns the entries that follow the store's own entry in bitrate order; if the stream has no
	 * entry, the list is empty.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(final IDvrStreamStore store)
	{
		boolean foundit = false;
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<DvrPlaylistAlignmentEntry>();
		for(DvrPlaylistAlignmentEntry playlist:sortedMap.values())
		{
			if (playlist.getStreamName().equals(store.getStreamName()))
			{
				foundit = true;
				continue;
			}
			
			if (foundit)
				list.add(playlist);
		}
		return list;
	}
	
	@Override
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long entryIndex)
	{	
		if (doDebug)
		{
			synchronized(this)
			{
		    	WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(4 + 126, ""), store.getStreamName(), entryIndex));
				for(DvrPlaylistAlignmentEntry e:sortedMap.values())
				{
					logStoreManifest(e.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(7 * 37, "") + e);
				}
			}
		}
		
		// Delegates the mapping to the stream's own alignment entry; no recalculation is done on
		// this path.
		DvrPlaylistAlignmentEntry alignmentEntry = get(store.getStreamName());
		return alignmentEntry.getPlaylistIndex(entryIndex);
	}
	
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long entryIndex)
	{	
		DvrMbrAlignedEntry mbrAlignedEntry = null;
		IDvrStreamStore storeAltToUse = null;
		long timeDiff = 0;
		long alignedEntryIndex = entryIndex;
		
		if (doDebug)
		{
			synchronized(this)
			{
		    	WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 63 * 23), debugId, store.getStreamName(), entryIndex));
				for(DvrPlaylistAlignmentEntry e:sortedMap.values())
				{
					logStoreManifest(e.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.replace("", -13 - -41) + e);
				}
			}
		}

		// Runs before any map is read, so that a request past a bitrate's last aligned index can
		// trigger a rebuild first.
		recalculateOnGap(entryIndex);
		
		DvrPlaylistAlignmentEntry alignmentEntry = get(store.getStreamName());
		if (alignmentEntry != null)
		{
			boolean findAltSegment = alignmentEntry.hasAlternative(entryIndex);
			if (!findAltSegment)
			{
				storeAltToUse = store;
				alignedEntryIndex = alignmentEntry.getStoreIndex(entryIndex);
				timeDiff = alignmentEntry.getStoreDelta(entryIndex);
				
				// A negative mapped index skips the existence check and is returned as is,
				// together with this store.
				if (alignedEntryIndex >= 0 && storeAltToUse.getRecordedEntryByIndex(alignmentType, (int)alignedEntryIndex) == null)
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(13 * 31, ""), entryIndex, store.getStreamName(), alignedEntryIndex));

					findAltSegment = true;
					// The rebuild is not deferred, so the alternative search below sees the
					// updated entries.
					recalculateAlignment(false);
					storeAltToUse = null;
					alignedEntryIndex = -1;
					timeDiff = 0;
				}
			}
			
			if (findAltSegment)
			{
				DvrPlaylistAlignmentEntry altEntry = findAlignmentByIndex(store, entryIndex);
				if (altEntry != null)
				{
					storeAltToUse = altEntry.getStore();
					alignedEntryIndex = altEntry.getStoreIndex(entryIndex);
					timeDiff = altEntry.getStoreDelta(entryIndex);
					DvrManifestEntry manifestEntry = storeAltToUse.getRecordedEntryByIndex(alignmentType, (int)alignedEntryIndex);
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(33 * 33, ""), entryIndex, storeAltToUse, alignedEntryIndex, timeDiff, manifestEntry));
					// An alternative whose store no longer records the mapped index gives the same
					// empty result as finding no alternative.
					if (manifestEntry == null)
					{
						storeAltToUse = null;
						alignedEntryIndex = -1;
						timeDiff = 0;
					}
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 37 - 7), store, entryIndex));
				}
			}
		}
		
		// A result is always built; if the stream has no alignment entry, it carries a null store,
		// the requested index unchanged and a delta of 0.
		mbrAlignedEntry = new DvrMbrAlignedEntry(store, entryIndex, storeAltToUse, alignedEntryIndex, timeDiff);
		
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(5 * 57, ""), store.getStreamName(), entryIndex, mbrAlignedEntry));

		return mbrAlignedEntry;
	}
		
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long adjustedTime)
	{
		DvrMbrAlignedEntry mbrAlignedEntry = null;
		IDvrStreamStore storeAltToUse = null;
		int manifestEntryIndex = -1;
		long manifestEntryTime = adjustedTime;

		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(17 * 41, ""), store.getStreamName(), adjustedTime));
				for(DvrPlaylistAlignmentEntry alignmentEntry:sortedMap.values())
				{
					logStoreManifest(alignmentEntry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(1126 / 170, "") + alignmentEntry);
				}
			}
		}
		
		// Checks for a full or partial rebuild before any entry is read.
		recalculateHighwater();
		
		DvrPlaylistAlignmentEntry alignmentEntry = get(store.getStreamName());
		if (alignmentEntry != null)
		{
			boolean findAltSegment = alignmentEntry.hasAlternativeByTime(adjustedTime);
			if (!findAltSegment)
			{
				storeAltToUse = store;
				manifestEntryTime = alignmentEntry.getStoreAdjustedTime(adjustedTime);

				DvrManifestEntry manifestEntry = storeAltToUse.getRecordedEntryByTime(alignmentType, manifestEntryTime);
				if (manifestEntry == null)
				{
					// When the exact time misses, the lookup retries at the store's closest start
					// time, but manifestEntryTime keeps the mapped value, so the delta reflects
					// only the mapping.
					long startTime = storeAltToUse.getClosestStartTime(alignmentType, manifestEntryTime);
					manifestEntry = storeAltToUse.getRecordedEntryByTime(alignmentType, startTime);
				}
				
				if (manifestEntry != null)
					manifestEntryIndex = manifestEntry.getIndex();
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(18 - -25, ""), adjustedTime, store.getStreamName(), manifestEntryTime));

					findAltSegment = true;
					recalculateAlignment(false);
					storeAltToUse = null;
				}
			}
			
			if (findAltSegment)
			{
				alignmentEntry = findAlignmentByTime(store, adjustedTime);
				if (alignmentEntry != null)
				{
					manifestEntryTime = alignmentEntry.getStoreAdjustedTime(adjustedTime);
					storeAltToUse = alignmentEntry.getStore();
					// Unlike the own-store path, an alternative store gets no closest-start-time
					// retry.
					DvrManifestEntry manifestEntry = storeAltToUse.getRecordedEntryByTime(alignmentType, manifestEntryTime);
					if (manifestEntry == null)
					{
						storeAltToUse = null;
						manifestEntryIndex = -1;
					}
					else
						manifestEntryIndex = manifestEntry.getIndex();

					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(-45 - -57, ""), adjustedTime, storeAltToUse, manifestEntryTime, manifestEntry));
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(119 + 87, ""), store, adjustedTime));
				}
			}
		}
		
		mbrAlignedEntry = new DvrMbrAlignedEntry(store, adjustedTime, storeAltToUse, manifestEntryIndex, (adjustedTime-manifestEntryTime));
		
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(-63 - -51, ""), store.getStreamName(), adjustedTime, mbrAlignedEntry));

		return mbrAlignedEntry;
	}	

	/**
	 * Logs the first and last indexes of the manifest channel, and only when doDebug is set.
	 */
	private final void logStoreManifest(IDvrStreamStore store)
	{
		if (doDebug)
		{
			DvrChannelManifest manifestChannel = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = manifestChannel.getFirstEntry();
			DvrManifestEntry lastEntry = manifestChannel.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 49 * 37), store.getStreamName(), firstEntry.getIndex(), lastEntry.getIndex(), firstEntry, lastEntry));
		}
	}

	// Recalculates when some bitrate has neither reached nor recorded the requested playlist index
	private final void recalculateOnGap(long entryIndex)
	{
		// waitForNextDataUpdate is never changed, so any rebuild from here runs immediately rather
		// than deferred.
		boolean missingEntry = false;
		boolean waitForNextDataUpdate = false;
		DvrPlaylistAlignmentEntry[] alignmentEntries;
		
		synchronized(this)
		{
			// The entries are copied under the lock, so the checks below call into the entries
			// without holding this monitor.
			alignmentEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		
		// With a single bitrate, there is nothing to align, so no rebuild is triggered.
		if (alignmentEntries.length > 1)
		{
			for(DvrPlaylistAlignmentEntry entry:alignmentEntries)
			{
				// For example, request 120 against an entry whose last playlist index is 118 and
				// which holds no entry 120 counts as missing.
				if (entryIndex > entry.getLastPlaylistIndex() && !entry.hasEntry(entryIndex))
				{
					missingEntry = true;
					break;
				}
			}
		}
		
		if (missingEntry)
			recalculateAlignment(waitForNextDataUpdate);
	}

	@Override
	public void recalculateHighwater()
	{
		if (needsFullRebuild())
			recalculateAlignment(true);
		else if (needsRecalculated())
			recalculateAlignment(false);
	}
	
	abstract public void recalculateAlignment(boolean deferred);
	
	/**
	 * Returns true when some entry ended on a gap and some entry so far has moved more than 500
	 * since the last alignment, or when any two entries' deltas differ by more than 100. For
	 * example, deltas of 20 and 150 differ by 130, so the result is true. wasGap and bigTimeDiff
	 * accumulate across entries, so they need not come from the same entry.
	 */
	public boolean needsRecalculated()
	{
		DvrPlaylistAlignmentEntry[] alignmentEntries;
		
		synchronized(this)
		{
			alignmentEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (alignmentEntries.length <= 1)
				return false;
		}
		
		boolean wasGap = false;
		boolean bigTimeDiff = false;
		for(int i=0; i<alignmentEntries.length; i++)
		{
			DvrPlaylistAlignmentEntry alignEntry = alignmentEntries[i];
			
			if (alignEntry.endedOnGap())
				wasGap = true;
			
			long timeDiff = alignEntry.getDeltaSinceLastAlignment(alignmentType);
			if (Math.abs(timeDiff) > 500)
				bigTimeDiff = true;
			
			if (wasGap && bigTimeDiff)
				return true;
			
			for(int j=i+1; j<alignmentEntries.length; j++)
			{
				DvrPlaylistAlignmentEntry comparisonEntry = alignmentEntries[j];
				long currentTimeDiff = comparisonEntry.getDeltaSinceLastAlignment(alignmentType);
				if (Math.abs(timeDiff - currentTimeDiff) > 100)
					return true;
			}
		}
		
		return false;
	}

	/**
	 * With no entries, the result is false; with one, it is true only when that entry has no store
	 * items. With several, it is true when any entry's last aligned store index is no longer
	 * recorded in its manifest channel.
	 */
	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry[] alignmentEntries;
		
		synchronized(this)
		{
			alignmentEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		
			if (alignmentEntries.length < 1)
				return false;
			
			if (alignmentEntries.length == 1)
			{
				if (alignmentEntries[0].getStoreItems().isEmpty())
					return true;
				return false;
			}
		}

		for(int i=0; i<alignmentEntries.length; i++)
		{
			DvrPlaylistAlignmentEntry entry = alignmentEntries[i];
			long lastAlignmentIndex = entry.getLastAlignmentStoreIndex();
			
			try
			{
				DvrManifestEntry manifestEntry = entry.getStore().getManifest().getManifestChannel(alignmentType).getRecordedEntryByIndex((int)lastAlignmentIndex);
				if (manifestEntry == null)
					return true;
			}
			catch(Exception e)
			{}
		}
		
		return false;
	}

	/**
	 * Searches lower bitrates nearest first (the list is reversed), then higher bitrates in
	 * ascending order. For example, with 400, 800 and 1600 and a store at 800, it checks 400
	 * first, then 1600.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentByIndex(IDvrStreamStore store, long entryIndex)
	{
		DvrPlaylistAlignmentEntry alignmentEntry = null;
		
		List<DvrPlaylistAlignmentEntry> list = getAlignmentsBefore(store);
		if (!list.isEmpty())
		{
			Collections.reverse(list);
			alignmentEntry = findEntryByIndex(entryIndex, list);
		}
		
		if (alignmentEntry == null)
		{
			list = getAlignmentsAfter(store);
			if (!list.isEmpty())
				alignmentEntry = findEntryByIndex(entryIndex, list);
		}
		
		return alignmentEntry;
	}
	
	private final DvrPlaylistAlignmentEntry findAlignmentByTime(IDvrStreamStore store, long adjustedTime)
	{
		DvrPlaylistAlignmentEntry alignmentEntry = null;
		
		List<DvrPlaylistAlignmentEntry> list = getAlignmentsBefore(store);
		if (!list.isEmpty())
		{
			Collections.reverse(list);
			alignmentEntry = findEntryByTime(adjustedTime, list);
		}
		
		if (alignmentEntry == null)
		{
			list = getAlignmentsAfter(store);
			if (!list.isEmpty())
				alignmentEntry = findEntryByTime(adjustedTime, list);
		}
		
		return alignmentEntry;
	}
	
	/**
	 * Returns the first entry in list order that holds the time, so the caller's ordering decides
	 * which bitrate wins.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTime(long adjustedTime, List<DvrPlaylistAlignmentEntry> list)
	{
		DvrPlaylistAlignmentEntry alignmentEntry = null;
		
		for(DvrPlaylistAlignmentEntry e:list)
		{
			if (e.hasEntryByTime(adjustedTime))
			{
				alignmentEntry = e;
				break;
			}
		}
		
		return alignmentEntry;
	}
	
	/**
	 * Returns the first entry in list order that holds the index, or null if none does.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByIndex(long entryIndex, List<DvrPlaylistAlignmentEntry> list)
	{
		DvrPlaylistAlignmentEntry alignmentEntry = null;
		
		for(DvrPlaylistAlignmentEntry e:list)
		{
			if (e.hasEntry(entryIndex))
			{
				alignmentEntry = e;
				break;
			}
		}
		
		return alignmentEntry;
	}
    
    /**
     * A time reset on any store leads to the same rebuild check as a lookup by time.
     */
    @Override
    public void timeReset(IDvrStreamStore store, long previousTime, long currentTime, TimeMapRecord timeMap)
    {
    	recalculateHighwater();
    }

	@Override
	public String getId()
	{
		return id;
	}
    
    @Override
    public String getDebugId()
    {
    	return debugId;
    }
    
    @Override
    public int getAlignmentType()
    {
    	return alignmentType;
    }

    @Override
    public synchronized Set<Long> getBitRates()
    {
    	// Returns the key set view of the map rather than a copy.
    	return orderedStores.keySet();
    }

    @Override
    public synchronized Set<Long> getLowerBitRates(Long bitRate)
    {
    	// headMap excludes the given bitrate, so only strictly lower bitrates are copied into the
    	// result.
    	Set<Long> bitRates = orderedStores.headMap(bitRate).keySet();
    	TreeSet<Long> allBitRates = new TreeSet<Long>();
    	allBitRates.addAll(bitRates);
    	return allBitRates;
    }

    @Override
    public synchronized Set<Long> getHigherBitRates(Long bitRate)
    {
    	// tailMap includes the given bitrate, which is why it is removed from the copy below.
    	Set<Long> bitRates = orderedStores.tailMap(bitRate).keySet();
    	TreeSet<Long> allBitRates = new TreeSet<Long>();
    	allBitRates.addAll(bitRates);
    	allBitRates.remove(bitRate);
    	return allBitRates;
    }
    
    @Override
    public synchronized IDvrStreamStore getStore(Long bitRate)
    {
    	return orderedStores.get(bitRate);
    }

    @Override
    public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
    {
   		return sortedMap.get(bitRate);
    }
    
    @Override
    public IDvrConstants.DvrTimeScale getTimeScale()
    {
    	return timeScale;
    }
    
    public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
    {
    	this.timeScale = timeScale;
    }
    
	@Override
	public int getMinimumGapSize()
	{
		// Gap size is measured on the same scale as the alignment, so UTC time uses the larger
		// default threshold.
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return minimumUtcTimeGapSize;
		return minimumPacketTimeGapSize;
	}
    
	/**
	 * These recording events need no action here; only timeReset triggers a recalculation.
	 */
	@Override
	public void recordingStarted(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingPaused(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingResumed(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingStopped(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingReset(IDvrStreamStore store)
	{
	}
	
}
