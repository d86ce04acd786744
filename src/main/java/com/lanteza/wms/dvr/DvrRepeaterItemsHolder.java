/*
 * Tracks repeater items keyed by sequence number. It maps each chunk index to the sequence stored
 * with it, so that items can be purged by chunk. Its methods take one private lock around both
 * maps and the sequence counter. getNextRepeaterSequence hands out increasing numbers, addItem
 * stores a holder under its own sequence, getRepeaterItems copies items out by sequence, and
 * purgeItems drops items up to a chunk. Two static helpers find the lowest start index among
 * manifest entries of type 8 or 9.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrRepeaterItemsHolder
{
	private static final Class<DvrRepeaterItemsHolder> loggerClass = DvrRepeaterItemsHolder.class;
	public long repeaterSeq = 0;
	public TreeMap<Long, DvrRepeaterHolder> repeaterItems = new TreeMap<Long, DvrRepeaterHolder>();
	public TreeMap<Long, Long> chunkToRepeaterMap = new TreeMap<Long, Long>();

	private Object lock = new Object();
	private String loggingContext = "";
	private boolean debug = false;
	private boolean logToSysout = false;

	public long getRepeaterLastSequence()
	{
		// Returns -1 when no items are held.
		long ret = -1L;
		synchronized(lock)
		{
			if (!repeaterItems.isEmpty())
			{
				Long lastSeq = repeaterItems.lastKey();
				ret = (lastSeq != null ? lastSeq : -1L);
			}
		}
		return ret;
	}

	public void addItem(long fromIndex, DvrRepeaterHolder holder)
	{
		synchronized(lock)
		{
			long seq = holder.getSequence();
			repeaterItems.put(seq, holder);

			// A negative fromIndex stores the item without a chunk mapping. It is still removed by
			// a later purge whose cutoff sequence is equal or higher.
			if (fromIndex >= 0L)
				chunkToRepeaterMap.put(fromIndex, seq);
		}
	}

	public void purgeItems(long lastChunk)
	{
		// A negative lastChunk purges nothing.
		if (lastChunk >= 0L)
		{
			synchronized(lock)
			{
				// Chunks in [0, lastChunk) are selected, and the sequence of the highest one
				// becomes the cutoff; items with sequence 0 through the cutoff inclusive are
				// removed. For example, with chunks {10→3, 20→5, 30→8}, purgeItems(30) uses cutoff
				// 5, removes items 0..5 and chunks 10 and 20, and keeps chunk 30.
				TreeMap<Long, Long> purgeMap = TreeMapUtils.subMapCopy(chunkToRepeaterMap, 0L, true, lastChunk, false);
				if (!purgeMap.isEmpty())
				{
					Long toChunk = purgeMap.lastKey();
					Long lastSeq = chunkToRepeaterMap.get(toChunk);
					Map<Long, DvrRepeaterHolder> removeItems = TreeMapUtils.subMapCopy(repeaterItems, 0L, true, lastSeq, true);
					Set<Long> removeSeqs = removeItems.keySet();
					Iterator<Long> it = removeSeqs.iterator();
					while(it.hasNext())
					{
						repeaterItems.remove(it.next());
					}
					
					Set<Long> purgeChunks = purgeMap.keySet();
					Iterator<Long> itChunk = purgeChunks.iterator();
					while(itChunk.hasNext())
					{
						chunkToRepeaterMap.remove(itChunk.next());
					}
				}
			}
		}
	}

	public void getRepeaterItems(List<DvrRepeaterHolder> ret, long fromIndex)
	{
		synchronized(lock)
		{
			// A negative fromIndex returns every item in sequence order. Otherwise fromIndex is
			// used as a sequence number on repeaterItems, inclusive. Results are appended to the
			// caller's list without clearing it.
			if (fromIndex < 0L)
			{
				if (debug)
				{
					Iterator<DvrRepeaterHolder> it = repeaterItems.values().iterator();
					while(it.hasNext())
					{
						DvrRepeaterHolder holder = it.next();
						log(String.format(JSON.replace("", 55 - -53), loggingContext, holder));
					}
				}
				ret.addAll(repeaterItems.values());
			}
			else if (repeaterItems.size() > 0)
			{
				SortedMap<Long, DvrRepeaterHolder> items = repeaterItems.tailMap(fromIndex);
				Iterator<Long> it = items.keySet().iterator();
				while(it.hasNext())
				{
					Long key = it.next();
					DvrRepeaterHolder holder = repeaterItems.get(key);
					if (debug) log(String.format(JSON.replace("", 108 - 40), loggingContext, key, holder));
					ret.add(holder);
				}
			}
		}
	}

	public void setLoggingContext(String _loggingContext)
	{
		this.loggingContext = _loggingContext;
	}

	public void setDebug(boolean _debug)
	{
		this.debug = _debug;
	}

	public void setLogToSysout(boolean _logToSysout)
	{
		this.logToSysout = _logToSysout;
	}

	public long getNextRepeaterSequence()
	{
		synchronized(lock)
		{
			// Post-increment, so the first call returns 0 and each later call returns one more.
			long ret = repeaterSeq;
			repeaterSeq++;
			return ret;							
		}
	}
	
	/**
	 * This will return the lowest audio or video index found in the list of entries
	 * 
	 * @param manifestEntries
	 * @return lowest audio or video index, -1 if not found
	 */
	public static long getLowestAVIndex(DvrManifestEntryRangeGroup manifestEntries)
	{
		long ret = -1;
		if (manifestEntries != null && !manifestEntries.isEmpty())
		{
			long lowestVal = Long.MAX_VALUE;
			// Ranges of other types are skipped; if none qualify, lowestVal stays at
			// Long.MAX_VALUE and -1 is returned.
			for(DvrManifestEntryRange manifestEntry : manifestEntries.ranges)
			{
				if (manifestEntry.getType() != 8 && manifestEntry.getType() != 9)
					continue;
				long idx = manifestEntry.getStartIndex();
				lowestVal = Math.min(lowestVal, idx);
			}
			ret = lowestVal == Long.MAX_VALUE ? -1 : lowestVal;
		}
		return ret;
	}

	/**
	 * This will return the lowest audio or video index found in the list of entries
	 * 
	 * @param manifestEntries
	 * @return lowest audio or video index, -1 if not found
	 */
	public static long getLowestAVIndex(List<DvrManifestEntry> manifestEntries)
	{
		long ret = -1;
		if (manifestEntries != null && !manifestEntries.isEmpty())
		{
			long lowestVal = Long.MAX_VALUE;
			Iterator<DvrManifestEntry> it = manifestEntries.iterator();
			while(it.hasNext())
			{
				DvrManifestEntry manifestEntry = it.next();
				// Unlike the range-group variant, this one skips null entries.
				if (manifestEntry == null)
					continue;

				if (manifestEntry.getType() != 8 && manifestEntry.getType() != 9)
					continue;

				long idx = manifestEntry.index;
				lowestVal = Math.min(lowestVal, idx);
			}
			ret = lowestVal == Long.MAX_VALUE ? -1 : lowestVal;
		}
		return ret;
	}
	
	private final void log(String message)
	{
		// With logToSysout set, debug lines go to standard output instead of the logger.
		if (logToSysout)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(message);
	}
}
