/*
 * Keeps an in-memory index of one channel's DVR segments, storing each entry twice: by sequence
 * index in indexMap and by start timecode in timeMap. putEntry and removeEntry keep the two maps
 * in step under this object's monitor. "Recorded" queries cover every stored entry. "Live" queries
 * start at minIndex or oldestDvrStart and, when playlist-shorter support is on, also drop the
 * newest liveHideCount entries. purge moves those live bounds forward and removes older entries
 * beyond a margin, and serialize/deserialize write and read the settings and entries in one fixed
 * binary order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Nearly every read and write of the two maps synchronizes on this instance, so helper calls
 * nested inside public methods re-enter the same lock rather than taking a second one.
 */
public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
	
	protected static final boolean debugManifest = false;
	private int purgeMargin = 10; // minimum number of entries below the min index that will be left after a purge 
	/**
	 * Count of newest entries hidden from live views when supportsPlaylistShorter is true;
	 * getLastLiveEntry also uses it as a backwards offset from the last index.
	 */
	private int liveHideCount = 2;
	/**
	 * Stop timecode of the entry most recently passed to putEntry, whatever its index, so adding
	 * entries out of order leaves it at the last one added rather than the latest in time.
	 */
	protected long dvrTime = 0L;
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	/**
	 * dvrStart of the entry at minIndex after the last purge, and the lower time bound for live
	 * queries; while it is 0, no non-negative start time is excluded.
	 */
	private long oldestDvrStart = 0L;
	/**
	 * First index still treated as live, set by purge; getFirstIndex takes the larger of this and
	 * the first stored key.
	 */
	private int minIndex = 0;
	protected String contextStr = "";
	
	/**
	 * Keyed by start timecode, so a second entry with the same start replaces the first here while
	 * both stay in indexMap under their own indices.
	 */
	private final TreeMap<Long, DvrManifestEntry> timeMap = new TreeMap<Long, DvrManifestEntry>();
	/**
	 * Keyed by entry index; this ordering drives index ranges, purge and the last-recorded
	 * lookups.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	
	public DvrChannelManifest(int type, boolean supports_playlist_shorter, int purgeMargin, int liveHideCount)
	{
		super();
		this.type = type;
		this.purgeMargin = purgeMargin;
		this.liveHideCount = liveHideCount;
		supportsPlaylistShorter = supports_playlist_shorter;
		if (!supportsPlaylistShorter)
			liveHideCount = 0;
	}
	
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
	/**
	 * Adding an entry whose index already exists replaces it in indexMap, but if its start
	 * timecode differs, the old entry's timeMap key is left in place.
	 */
	public void addToManifest(DvrManifestEntry entry)
	{
		Long key = entry.getStartTimecode();
		putEntry(entry.getIndex(), key, entry);
	}
	
	/**
	 * Both maps and dvrTime are updated in one synchronized block so no reader sees an entry in
	 * one map but not the other.
	 */
	private final void putEntry(Integer indexKey, Long timeKey, DvrManifestEntry entry)
	{
		synchronized (this)
		{
			indexMap.put(indexKey, entry);
			timeMap.put(timeKey, entry);
			dvrTime = entry.getStopTimecode();
		}
	}

	/*
	 * This method purges the entries before the index passed in.
	 * It does not delete the entries' files from disk.
	 */
	public synchronized List<DvrManifestEntry> purge(int index)
	{
		// Example with indices 0..50 and purgeMargin 10: if purge(30) gets 31 as the first key
		// above 30, minIndex becomes 31, maxIndex = min(31-10, 30) = 21, and entries 0..21 are
		// removed, leaving 22..30 below minIndex.
		List<DvrManifestEntry> purgeList = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange range = new DvrManifestEntryRange(type);
		
		try
		{
			// Throws on an empty manifest; the catch below logs it and the empty list is returned.
			int first = indexMap.firstKey();
			Integer firstKey = TreeMapUtils.ceilingKey(indexMap, index+1);
			if(firstKey == null)
				return purgeList;
			// minIndex moves forward before the removal checks, so it advances even when nothing
			// ends up being removed.
			minIndex = firstKey;
			
			DvrManifestEntry entry = indexMap.get(minIndex);
			if(entry == null)
				return purgeList;
			
			// Live time queries start from this entry's dvrStart from now on.
			oldestDvrStart = entry.dvrStart;
			
			// purge all the indices in our manifest up to the max index
			// we maintain a minimum range size for purge margin
			int maxIndex = Math.min(minIndex - purgeMargin, index);
			// Nothing is removed when the margin reaches back past the oldest stored index.
			if(maxIndex < first || maxIndex < 0)
				return purgeList;
			
			range = new DvrManifestEntryRange(type, first, maxIndex);
			purgeList = remove(range);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(579 / 95, ""), Base64.subSequence(13 - 48, ""),
					contextStr, type, index, e.getMessage()), e);
		}
		return purgeList;
	}

	/*
	 * This method removes the entries in the range passed in.
	 * It does not delete the entries' files from disk.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range)
	{
		// getIndexRangeMap returns a fresh copy, so removing entries from indexMap during this
		// loop does not disturb the iteration.
		List<DvrManifestEntry> purgeList = new ArrayList<DvrManifestEntry>();
		
		try {
			// A null or empty range yields an empty list and leaves the maps untouched.
			if(range == null || range.isEmpty())
				return purgeList;
			
			synchronized(this)
			{
				SortedMap<Integer, DvrManifestEntry> result = getIndexRangeMap(range.getStartIndex(), range.getEndIndex());
				for(DvrManifestEntry e : result.values())
				{
					purgeList.add(e);
					removeEntry(e);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(184 / 43, ""), Base64.subSequence(62 - 22, ""),
					contextStr, e.getMessage()), e);			
		}
		
		return purgeList;
	}
	
	/**
	 * Removes by the entry's own index and start timecode, so a different entry now holding the
	 * same start key in timeMap is removed from timeMap as well.
	 */
	private final void removeEntry(DvrManifestEntry entry)
	{
		try {
			if(entry == null)
				return;
			
			synchronized(this)
			{
				int index = entry.getIndex();
				long key = entry.getStartTimecode();
				
				indexMap.remove(index);
				timeMap.remove(key);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 490 / 76), JSON.replace("", 62 + 8),
					contextStr, entry, e.getMessage()), e);			
		}
	}
	
	@Override
	public boolean isEmpty()
	{
		return timeMap.isEmpty();
	}

	public long getDvrTime()
	{
		return dvrTime;
	}
	
	@Override
	public int getType()
	{
		return type;
	}

	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}

	@Override
	public int getLastRecordedIndex()
	{
		// An empty manifest reports 0, the same value as a manifest whose last index is 0.
		if(indexMap.isEmpty())
			return 0;
		return indexMap.lastKey();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries()
	{
		// Only entries with index 0 or above are included (see getRecordedIndexMap), in index
		// order.
		List<DvrManifestEntry> recordedList = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try {
				SortedMap<Integer, DvrManifestEntry> result = getRecordedIndexMap();
				recordedList.addAll(result.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(604 / 103, ""), JSON.replace("", 27 - 5),
						contextStr, type, e.getMessage()), e);
			}
		}
		return recordedList;
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		// Both ends are inclusive, and startIndex greater than endIndex gives an empty list.
		List<DvrManifestEntry> recordedList = new ArrayList<DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> result = getIndexRangeMap(startIndex, endIndex);
				recordedList.addAll(result.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(5 * 41, ""), Base64.subSequence(62 + 101, ""),
						contextStr, type, startIndex, endIndex, e.getMessage()), e);
			}
		}
		return recordedList;
	}
	
	@Override
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		// A read-only view, not a copy, so it reflects later adds and purges; iterating it while
		// another thread changes the manifest can throw ConcurrentModificationException unless the
		// caller holds this manifest's lock.
		return Collections.unmodifiableMap(indexMap);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(long startTime)
	{
		// Matches only an exact start timecode and returns null otherwise; use expandStartTime for
		// a covering match.
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			entry = timeMap.get(startTime);
		}
		return entry;
	}
	
	// using a less strict key than {startTime, endTime}
	// ideally we match on the entry which covers time
	private final DvrManifestEntry findEntryAtOrBefore(long time)
	{
		// Example with starts 0, 2000 and 4000: time 3000 misses, headMap(3000) ends at 2000, and
		// that entry is returned. Time -5 has no earlier key, lastKey throws, and the empty catch
		// leaves null. The stop time is not checked, so any time past the last start maps to the
		// last entry.
		DvrManifestEntry result = null;
		
		synchronized(this)
		{
			try {
				result = timeMap.get(time);
				if (result == null)
				{
					// when there is no start time before time, lastKey will throw exception
					long prevTime = timeMap.headMap(time).lastKey();
					result = timeMap.get(prevTime);
				}
			}
			catch (Exception e)
			{
			}
		}
		return result;
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry entry = null;
		
		synchronized(this)
		{
			try {
				entry = indexMap.get(index);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(100 + 49, ""), JSON.replace("", 25 * 49),
						contextStr, type, index, e.getMessage()), e);			
			}
		}
		return entry;
	}

	@Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean shouldIncludeTimeMatch)
	{
		// Picks the entry with the greatest start strictly below time, or equal to it when
		// shouldIncludeTimeMatch is true. With starts 0, 2000 and 4000, time 4000 gives 2000
		// without the flag and 4000 with it.
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try {
				SortedMap<Long, DvrManifestEntry> result = getEntriesBeforeTime(time, shouldIncludeTimeMatch);
				if (!result.isEmpty())
				{
					//We will find the last key in the list (that will be the greatest key)
					Long lastKey = result.lastKey();
					//For the greatest key, we will have the startTime of the last entry
					entry = result.get(lastKey.longValue());
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 47 * 41), Base64.subSequence(3 - 9, ""),
						contextStr, type, time, e.getMessage()), e);			
			}
		}
		return entry;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTime)
	{
		// Every entry whose start timecode is at or after startTime, with no live bound or hidden
		// tail applied.
		List<DvrManifestEntry> tailList = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try {
				SortedMap<Long, DvrManifestEntry> tailMap = getRecordedTimeMapTail(startTime, true);
				tailList.addAll(tailMap.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 17 * 39), Base64.subSequence(52 - -34, ""),
						contextStr, type, startTime, e.getMessage()), e);			
			}
		}
		return tailList;
	}

	/*
	 * This method may seem a bit confusing due to the inclusive semantics
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime)
	{
		// Returns entries whose start lies in the half-open span [startTime, endTime). With starts
		// 0, 2000 and 4000, a call with 2000 and 4000 returns only the 2000 entry.
		List<DvrManifestEntry> rangeList = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try {
				SortedMap<Long, DvrManifestEntry> rangeMap = getRecordedTimeSubMap(startTime, true, endTime, false);
				rangeList.addAll(rangeMap.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(91 - 14, ""), Base64.subSequence(57 * 9, ""),
						contextStr, type, startTime, e.getMessage()), e);			
			}
		}
		return rangeList;
	}


	/**
	 * TreeMap.subMap(start, end) already includes start and excludes end, so the flags only remove
	 * start or add back end. A startTime above endTime returns an empty map instead of letting
	 * subMap throw IllegalArgumentException.
	 */
	protected NavigableMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean shouldContainStart, long endTime, boolean shouldContainEnd)
	{
		NavigableMap<Long, DvrManifestEntry> rangeMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try {
				if(startTime <= endTime)
				{
					rangeMap.putAll(timeMap.subMap(startTime, endTime));
					if (!shouldContainStart && rangeMap.containsKey(startTime))
						rangeMap.remove(startTime);
					if(shouldContainEnd)
					{
						DvrManifestEntry entry = timeMap.get(endTime);
						if(entry != null)
							rangeMap.put(endTime, entry);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 25 + 96), JSON.replace("", 11 * 31),
						contextStr, type, e.getMessage()), e);			
			}
		}
		return rangeMap;
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int maxResults)
	{
		// subList views the fresh tail list, not manifest state. A negative maxResults makes
		// subList throw, and the catch leaves the empty list.
		List<DvrManifestEntry> recordedList = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try {
				List<DvrManifestEntry> tailList = getRecordedEntries(startTime);
				recordedList = tailList.subList(0, Math.min(tailList.size(),maxResults));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 54 + 23), JSON.replace("", 33 * 49),
						contextStr, type, startTime, maxResults, e.getMessage()), e);			
			}
		}
		return recordedList;
	}
	
	@Override
	public long getRecordedDuration()
	{
		// Measured from the first live entry's start (see getFirstIndex) to the last stored
		// entry's stop, or -1 when either lookup gives null. After a purge that sets minIndex to
		// 31 with entries 22..50 stored, this is stop(50) minus start(31).
		long duration = -1;
		
		synchronized(this)
		{
			try {
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastRecordedEntry();
				if(firstEntry != null && lastEntry != null)
				{
					duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 31 * 27), Base64.subSequence(16 + 100, ""),
						contextStr, type, e.getMessage()), e);			
			}
		}
		return duration;
	}

	@Override
	public long getLiveDuration()
	{
		// Same as getRecordedDuration but ends at getLastLiveEntry; with last index 50 and
		// liveHideCount 2 it ends at entry 48's stop, and is -1 if index 48 is absent.
		long duration = -1;
		
		synchronized(this)
		{
			try {
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastLiveEntry();
				if(firstEntry != null && lastEntry != null)
				{
					duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 86 + 19), JSON.replace("", 21 - 15),
						contextStr, type, e.getMessage()), e);			
			}
		}
		return duration;
	}

	@Override
	public long getClosestStartTime(long timeStamp)
	{
		// Example with starts 0, 2000 and 4000: 2600 gives after 4000 and before 2000, diffs 1400
		// and 600, so 2000 is returned. 3500 gives diffs 500 and 1500, so 4000. An exact match or
		// a tie picks the later key.
		synchronized (this)
		{
			long result = timeStamp;
			try
			{
				if(timeMap.isEmpty())
					return timeStamp;
					
				// Fallback when no key is at or after timeStamp: tailMap is empty, firstKey
				// throws, and this value stays. A timeStamp of 5000 then yields 4000.
				long afterTimeStamp = timeMap.lastKey();
				try {
					afterTimeStamp = timeMap.tailMap(timeStamp).firstKey();
				} catch(Exception e) {}
				// Fallback when no key is strictly before timeStamp; for -100, both candidates end
				// up at 0 and 0 is returned.
				long beforeTimeStamp = timeMap.firstKey();
				try {
					beforeTimeStamp = timeMap.headMap(timeStamp).lastKey();
				} catch(Exception e) {}
	
				long diffAfterStart = Math.abs(timeStamp - afterTimeStamp);
				long diffBeforeStart = Math.abs(timeStamp - beforeTimeStamp);
	
				// if the timeStamp is past the end of the DVR manifest, then find closest timeStamp before
				// otherwise find the start time which is closest to the requested timeStamp
				if(diffAfterStart != 0 && diffAfterStart > diffBeforeStart)
					result = beforeTimeStamp;
				else
					result = afterTimeStamp;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-57 - -24, ""), JSON.replace("", -42 - -34),
						contextStr, type, timeStamp, e.getMessage()), e);			
			}
			return result;		
		}
	}
	
	@Override
	public List<DvrManifestEntry> getLiveEntries()
	{
		// Entries from minIndex onward in index order, minus the newest liveHideCount when shorter
		// playlists are supported.
		List<DvrManifestEntry> recordedList = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try {
				SortedMap<Integer, DvrManifestEntry> result = getLiveIndexMap();
				recordedList.addAll(result.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(15 - 12, ""), Base64.subSequence(15 - 7, ""),
						contextStr, type, e.getMessage()), e);			
			}
		}
		return recordedList;
	}

	@Override
	public List<DvrManifestEntry> getLiveTailEntries(int tailIndex)
	{
		// Like getLiveEntries but starting at tailIndex (inclusive) instead of minIndex.
		List<DvrManifestEntry> recordedList = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try {
				SortedMap<Integer, DvrManifestEntry> result = getIndexMapFrom(tailIndex);
				recordedList.addAll(result.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 96 + 67), Base64.subSequence(-8 - 59, ""),
						contextStr, type, e.getMessage()), e);			
			}
		}
		return recordedList;
	}
	
	@Override
	public int getNumberLiveEntries(long startTime)
	{
		// Counts entries starting at or after the later of startTime and oldestDvrStart, after the
		// hidden tail is removed.
		int numberEntries = 0;
		
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> tailMap = getLiveTimeTail(startTime, true);
			numberEntries = tailMap.size();
		}
		return numberEntries;
	}

	@Override
	public int getNumberLiveEntries(long startTime, long endTime)
	{
		// Counts live entries whose start lies in [max(oldestDvrStart, startTime), endTime), after
		// the hidden tail is removed.
		int numberEntries = 0;
		
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> rangeMap = getTimeRangeMap(startTime, true, endTime, false);
			numberEntries = rangeMap.size();
		}
		return numberEntries;
	}
	
	@Override
	public int getNumberRecordedEntries(long startTime)
	{
		// Unlike getNumberLiveEntries, applies neither the oldestDvrStart bound nor tail hiding.
		int numberEntries = 0;
		
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> tailMap = getRecordedTimeMapTail(startTime, true);
			numberEntries = tailMap.size();
		}
		return numberEntries;
	}

	@Override
	public int getNumberRecordedEntries(long startTime, long endTime)
	{
		int numberEntries = 0;
		
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> rangeMap = getRecordedTimeSubMap(startTime, true, endTime, false);
			numberEntries = rangeMap.size();
		}
		return numberEntries;
	}
	
	@Override
	public List<DvrManifestEntry> getLiveEntries(long startTime)
	{
		// Same selection as getNumberLiveEntries(startTime), returned as a list in start-time
		// order.
		List<DvrManifestEntry> tailList = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try {
				SortedMap<Long, DvrManifestEntry> tailMap = getLiveTimeTail(startTime, true);
				tailList.addAll(tailMap.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(21 * 27, ""), Base64.subSequence(496 / 95, ""),
						contextStr, type, startTime, e.getMessage()), e);			
			}
		}
		return tailList;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int maxResults)
	{
		// Truncates the live tail to maxResults the same way getRecordedEntriesWithLimit does,
		// including the empty result for a negative limit.
		List<DvrManifestEntry> recordedList = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try {
				List<DvrManifestEntry> tailList = getLiveEntries(startTime);
				recordedList = tailList.subList(0, Math.min(tailList.size(),maxResults));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(86 + 57, ""), JSON.replace("", 15 * 55),
						contextStr, type, startTime, maxResults, e.getMessage()), e);			
			}
		}
		return recordedList;
	}

	@Override
	public int getFirstIndex()
	{
		// Takes no lock and throws NoSuchElementException on an empty map, which is why
		// getFirstEntry checks emptiness first. With minIndex 31 and first key 22 it returns 31;
		// before any purge it returns the first key.
		return Math.max(minIndex, indexMap.firstKey());
	}

	@Override
	public DvrManifestEntry getFirstEntry()
	{
		synchronized(this)
		{
			if(indexMap.isEmpty())
				return null;
			// Returns null if no entry is stored at exactly that index.
			return indexMap.get(getFirstIndex());
		}
	}
	
	@Override
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized(this)
		{
			// Offsets by index arithmetic, not by map position: last index 50 with liveHideCount 2
			// looks up 48, and a gap at 48 gives null.
			if(indexMap.isEmpty())
				return null;

			int lastIndex = indexMap.lastKey();
			if(supportsPlaylistShorter)
				lastIndex -= liveHideCount;
			
			return indexMap.get(lastIndex);
		}
	}
	
	@Override
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized(this)
		{
			if(indexMap.isEmpty())
				return null;
			return indexMap.get(indexMap.lastKey());
		}
	}
	
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time)
	{
		// Spans the first to last index of the live entries returned by getLiveEntriesBefore; with
		// none, returns a range built from type alone.
		SortedMap<Long, DvrManifestEntry> result = getLiveEntriesBefore(time);
		if(result.isEmpty())
			return new DvrManifestEntryRange(type);
		
		return new DvrManifestEntryRange(type, result.get(result.firstKey()).index, result.get(result.lastKey()).index);
	}
	
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time, boolean shouldLeaveOneSegment)
	{
		SortedMap<Long, DvrManifestEntry> result = getLiveEntriesBefore(time);

		if(result.isEmpty() || (shouldLeaveOneSegment && result.size() < 2))
			return new DvrManifestEntryRange(type);

		if(shouldLeaveOneSegment)
			result.remove(result.lastKey());
		
		return new DvrManifestEntryRange(type, result.get(result.firstKey()).index, result.get(result.lastKey()).index);
	}

	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long time, boolean shouldIncludeTimeMatch)
	{
		// headMap is strictly below time, so an exact match is added only when asked for.
		SortedMap<Long, DvrManifestEntry> headMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try {
                headMap.putAll(timeMap.headMap(time));
                if(shouldIncludeTimeMatch)
                {
                	DvrManifestEntry entry = timeMap.get(time);
                	if(entry != null)
                		headMap.put(time, entry);
                }
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-50 - -2, ""), Base64.subSequence(23 * 31, ""),
						contextStr, type, time, shouldIncludeTimeMatch, e.getMessage()), e);			
			}
		}
		return headMap;
	}

	// shouldIncludeTimeMatch is whether we include an entry at (or equal to) startTime
	protected NavigableMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long startTime, boolean shouldIncludeTimeMatch)
	{
		// tailMap(startTime) includes startTime, so the flag can only remove the exact match.
		NavigableMap<Long, DvrManifestEntry> tailMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try {
				tailMap.putAll(timeMap.tailMap(startTime));
				if(!shouldIncludeTimeMatch && tailMap.containsKey(startTime))
                    tailMap.remove(startTime);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 789 / 235), JSON.replace("", 17 * 15),
						contextStr, type, startTime, shouldIncludeTimeMatch, e.getMessage()), e);			
			}
		}
		return tailMap;
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getIndexRangeMap(int startIndex, int endIndex)
	{
		// Closed range [startIndex, endIndex]: subMap excludes endIndex, so it is added back. A
		// reversed range returns empty instead of subMap throwing.
		SortedMap<Integer, DvrManifestEntry> rangeMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try {
				if(startIndex <= endIndex)
				{
					rangeMap.putAll(indexMap.subMap(startIndex, endIndex));
					DvrManifestEntry entry = indexMap.get(endIndex);
					if(entry != null)
						rangeMap.put(endIndex, entry);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(23 * 37, ""), Base64.subSequence(795 / 142, ""),
						contextStr, type, startIndex, endIndex, e.getMessage()), e);			
			}
		}
		return rangeMap;
	}

	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		// tailMap(0) keeps only non-negative indices.
		SortedMap<Integer, DvrManifestEntry> fullMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try {
				fullMap.putAll(indexMap.tailMap(0));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 92 - 52), Base64.subSequence(61 * 45, ""),
						contextStr, type, e.getMessage()), e);			
			}
		}
		return fullMap;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesBefore(long timeStamp)
	{
		// Starts from live entries in [oldestDvrStart, timeStamp) and drops only the newest one if
		// its stop reaches timeStamp. For starts 0, 2000 and 4000 with stops 2000, 4000 and 6000
		// and timeStamp 4500, the 4000 entry is dropped, leaving 0 and 2000.
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> rangeMap = getEntriesFromStart(timeStamp, false);
			try {
				if(!rangeMap.isEmpty())
				{
					// if the last entry in the range includes the timeStamp, remove it
					//  we want only the entries which have no part after the timeStamp
					long lastTimeStamp = rangeMap.lastKey();
					DvrManifestEntry lastEntry = rangeMap.get(lastTimeStamp);
					long stopTime = lastEntry.getStopTimecode();
					if(stopTime >= timeStamp)
						rangeMap.remove(lastTimeStamp);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 127 + 64), JSON.replace("", 1328 / 254),
						contextStr, type, timeStamp, e.getMessage()), e);			
			}
			return rangeMap;
		}
	}
	
	// shouldIncludeTimeMatch is whether we include an entry at (or equal to) startTime
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeTail(long startTime, boolean shouldIncludeTimeMatch)
	{
		// Lower bound is the later of oldestDvrStart and startTime. With oldestDvrStart 10000, a
		// startTime of 0 still begins at 10000.
		SortedMap<Long, DvrManifestEntry> tailMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try {
				long liveTime = Math.max(oldestDvrStart, startTime);
				tailMap.putAll(timeMap.tailMap(liveTime));
				if(!shouldIncludeTimeMatch && tailMap.containsKey(liveTime))
                    tailMap.remove(liveTime);
				if(supportsPlaylistShorter)
				{
					hideShorterTail(tailMap);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 19 - -16), Base64.subSequence(-50 - 20, ""),
						contextStr, type, startTime, shouldIncludeTimeMatch, e.getMessage()), e);			
			}
		}
		return tailMap;
	}

	// shouldIncludeTimeMatch is whether we include an entry at (or equal to) stopTime
	private final SortedMap<Long, DvrManifestEntry> getEntriesFromStart(long stopTime, boolean shouldIncludeTimeMatch)
	{
		// Returns live entries starting in [oldestDvrStart, stopTime), plus an exact stopTime
		// match if requested, with the hidden tail removed; a stopTime below oldestDvrStart gives
		// an empty map.
		SortedMap<Long, DvrManifestEntry> rangeMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try {
				if(oldestDvrStart <= stopTime)
				{
					rangeMap.putAll(timeMap.subMap(oldestDvrStart, stopTime));
					if(shouldIncludeTimeMatch)
					{
						DvrManifestEntry entry = timeMap.get(stopTime);
						if(entry != null)
							rangeMap.put(stopTime, entry);
					}
				}
				
				if(supportsPlaylistShorter)
				{
					hideShorterTail(rangeMap);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 217 / 36), JSON.replace("", 1222 / 206),
						contextStr, type, stopTime, shouldIncludeTimeMatch, e.getMessage()), e);			
			}
		}
		return rangeMap;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getTimeRangeMap(long startTime, boolean shouldContainStart, long endTime, boolean shouldContainEnd)
	{
		// Like getRecordedTimeSubMap but with the lower bound raised to oldestDvrStart and the
		// hidden tail removed.
		SortedMap<Long, DvrManifestEntry> rangeMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try {
				long liveTime = Math.max(oldestDvrStart, startTime);
				if(liveTime <= endTime)
				{
					rangeMap.putAll(timeMap.subMap(liveTime, endTime));
					if (!shouldContainStart && rangeMap.containsKey(startTime))
						rangeMap.remove(startTime);
					if(shouldContainEnd)
					{
						DvrManifestEntry entry = timeMap.get(endTime);
						if(entry != null)
							rangeMap.put(endTime, entry);
					}
				}
				
				if(supportsPlaylistShorter)
				{
					hideShorterTail(rangeMap);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 1069 / 196), JSON.replace("", 9 * 25),
						contextStr, type, e.getMessage()), e);			
			}
		}
		return rangeMap;
	}
	
	// remove the last small playlist segments if required
	private final void hideShorterTail(SortedMap<Long, DvrManifestEntry> rangeMap)
	{
		// Walks the newest liveHideCount indices of the whole manifest and removes from rangeMap
		// any entry matched by that entry's dvrStart. A gap still uses up a step: with last index
		// 50, count 2 and 49 missing, only 50's start is removed. Entries outside rangeMap are
		// simply skipped.
		if(CollectionUtils.isEmpty(indexMap))
			return;
		int lastEntryIndex = indexMap.lastKey();
		for(int i=0; i<liveHideCount; i++)
		{
			if(rangeMap.isEmpty())
				break;
			DvrManifestEntry entry = indexMap.get(lastEntryIndex);
			if(entry != null)
			{
				long startTime = entry.dvrStart;
				if(rangeMap.containsKey(startTime))
					rangeMap.remove(startTime);
			}
			lastEntryIndex--;
		}
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		// The live index view begins at minIndex, set by purge.
		return getIndexMapFrom(minIndex);
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getIndexMapFrom(int firstIndex)
	{
		// Here the newest liveHideCount keys of the selected slice are dropped, not of the whole
		// manifest. Indices 40..50 with count 2 give 40..48.
		SortedMap<Integer, DvrManifestEntry> advisableMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try {
				advisableMap.putAll(indexMap.tailMap(firstIndex));
				if(supportsPlaylistShorter)
				{
					for(int i=0; i<liveHideCount; i++)
					{
						if(advisableMap.isEmpty())
						{
							break;
						}
						advisableMap.remove(advisableMap.lastKey());
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 942 / 247), JSON.replace("", 57 * 5),
						contextStr, type, e.getMessage()), e);			
			}
		}
		return advisableMap;
	}
	
	/**
	 * Serialize the DvrChannelManifest to a DataOutputStream
	 * @param writeOnly - generate a manifest that contains MinIndex and DvrStart, without entries
	 */
	public void serialize(DataOutputStream manifestOS, boolean writeOnly)
	{
		// Layout: a leading byte 1, then ints type, liveHideCount and purgeMargin, a flag byte,
		// int minIndex, long oldestDvrStart, int entry count, then for each entry an int length
		// and its bytes. deserialize must read fields in exactly this order.
		try {
			manifestOS.writeByte(1);
			manifestOS.writeInt(type);
			manifestOS.writeInt(liveHideCount);
			manifestOS.writeInt(purgeMargin);
			manifestOS.writeByte(supportsPlaylistShorter ? 1 : 0);
			manifestOS.writeInt(minIndex);
			manifestOS.writeLong(oldestDvrStart);
			// A count of 0 makes the output carry only settings, so reading it back adds no
			// entries.
			if(writeOnly)
				manifestOS.writeInt(0);
			else
			{
				// Only entries with index 0 or above are written (see getRecordedIndexMap). An
				// exception part-way is only logged, so the stream may hold a truncated manifest.
				List<DvrManifestEntry> recordedList = getRecordedEntries();
				if(recordedList == null || recordedList.isEmpty())
					manifestOS.writeInt(0);
				else
				{
					manifestOS.writeInt(recordedList.size());
					for(DvrManifestEntry e : recordedList)
					{
						byte [] entryData = e.serialize();
						manifestOS.writeInt((int) entryData.length);
						manifestOS.write(entryData);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(1114 / 200, ""), e);
		}
	}
	
	/**
	 * DataOutputStream has no buffer of its own, so serOS already holds every byte when
	 * toByteArray is called.
	 */
	public byte[] serialize(boolean writeOnly)
	{
		ByteArrayOutputStream serOS = new ByteArrayOutputStream();
		serialize(new DataOutputStream(serOS), writeOnly);
		return serOS.toByteArray();
	}

	public void deserialize(byte [] b)
	{
		deserialize( ByteBuffer.wrap(b) );
	}
	
	/**
	 * ByteBuffer defaults to big-endian, matching DataOutputStream. Entries are merged into the
	 * existing maps, not replacing them, and each add updates dvrTime, so it ends at the stop of
	 * the last entry read.
	 */
	public void deserialize(ByteBuffer serBuffer)
	{
		try {
			// Skips the leading byte written first by serialize.
			serBuffer.get();
			
			int manifestType = serBuffer.getInt();
			int liveHideCount = serBuffer.getInt();
			int purgeMargin = serBuffer.getInt();
			boolean supportsPlaylistShorter = serBuffer.get() != 0;
			int minIndex = serBuffer.getInt();
			long oldestDvrStart = serBuffer.getLong();
			int recordedSize = serBuffer.getInt();
			for(int i=0; i<recordedSize; i++)
			{
				int ll = serBuffer.getInt();
				byte[] entryBuffer = null;
				// A zero or negative length consumes no bytes, and that slot adds no entry.
				if(ll > 0)
				{
					entryBuffer = new byte[ll];
					serBuffer.get(entryBuffer, 0, entryBuffer.length);
					DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(entryBuffer);
					addToManifest(entry);
				}
			}

			// do this only if the manifest has been deserialized successfully
			type = manifestType;
			// Settings are assigned only after every entry is read. On a short buffer, entries
			// already read stay added while these fields keep their old values.
			this.minIndex = minIndex;
			this.oldestDvrStart = oldestDvrStart;
			this.supportsPlaylistShorter = supportsPlaylistShorter;
			this.liveHideCount = liveHideCount;
			this.purgeMargin = purgeMargin;
		}
		catch(Exception e)
		{
			// The log includes the buffer's capacity and position at the failure point.
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 5 * 21)+serBuffer.capacity()+""+serBuffer.position()+
					JSON.replace("", 19 * 7), e);
		}
	}

	@Override
	public long expandStartTime(long timeStamp)
	{
		// Widens to the start of the entry at or before timeStamp. With an entry 2000..4000, 3000
		// becomes 2000; with no earlier entry the value is returned unchanged.
		long startTime = timeStamp;
		synchronized(this)
		{
			DvrManifestEntry entry = findEntryAtOrBefore(timeStamp);
			if (entry != null)
				startTime = entry.getStartTimecode();
		}
		return startTime;
	}

	@Override
	public long expandEndTime(long timeStamp)
	{
		// Uses the same lookup as expandStartTime: 3000 inside 2000..4000 becomes 4000. A time
		// past the last entry becomes that entry's stop, so 7000 with a last entry 4000..6000
		// yields 6000, which is smaller than the input.
		long endTime = timeStamp;
		synchronized(this)
		{
			DvrManifestEntry entry = findEntryAtOrBefore(timeStamp);
			if (entry != null)
				endTime = entry.getStopTimecode();
		}
		return endTime;
	}
}
