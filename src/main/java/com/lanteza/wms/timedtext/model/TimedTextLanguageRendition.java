/*
 * Stores the caption entries of one language in a map sorted by start time, plus a property bag
 * and the last entry added. Entries are added singly or in bulk, removed or fetched by exact start
 * time, or fetched by an inclusive time range. All map access runs under the instance monitor and
 * every list returned is a fresh copy, so callers can iterate it without holding the lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRendition
{

	@SuppressWarnings("unused")
	private static final Class<TimedTextLanguageRendition> selfClass = TimedTextLanguageRendition.class;

	protected String languageID = null;

	/**
	 * Keyed by start time, so adding an entry with a start time already present replaces the
	 * earlier entry.
	 */
	private TreeMap<Long, TimedTextEntry> entriesByStartTime = new TreeMap<Long, TimedTextEntry>();

	protected WMSProperties properties = new WMSProperties();

	/**
	 * The most recently added entry, which is not necessarily the one with the latest start time.
	 */
	private TimedTextEntry lastEntry = null;

	public TimedTextLanguageRendition(String languageID)
	{
		this.languageID = languageID;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public void setLanguageID(String languageID)
	{
		this.languageID = languageID;
	}

	public synchronized void clearTimedText()
	{
		entriesByStartTime.clear();
		lastEntry = null;
	}

	public synchronized void addTimedText(TimedTextEntry item)
	{
		if (item != null)
		{
			entriesByStartTime.put(item.getStartTime(), item);
			lastEntry = item;
		}
	}
	
	/**
	 * Only the map changes here; lastEntry is left as it was.
	 */
	public synchronized TimedTextEntry removeTimedText(long startTime)
	{
		return entriesByStartTime.remove(startTime);
	}

	/**
	 * Each item goes through the single-item add, so null items are skipped and the last non-null
	 * item becomes lastEntry.
	 */
	public synchronized void addTimedText(Collection<TimedTextEntry> items)
	{
		if (items == null)
			return;

		for (TimedTextEntry item : items)
			addTimedText(item);
	}

	public TimedTextEntry getLastTimedText()
	{
		return lastEntry;
	}

	public synchronized int getNumberCaptions()
	{
		if (entriesByStartTime == null)
			return 0;
		return entriesByStartTime.size();
	}

	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> list = new ArrayList<Long>();
		list.addAll(entriesByStartTime.keySet());
		return list;
	}

	public synchronized List<TimedTextEntry> getTimedText(long start, long end)
	{
		try
		{
			// true=inclusive, false=exclusive
			TreeMap<Long, TimedTextEntry> tempMap = TreeMapUtils.subMapCopy(entriesByStartTime, start, true, end, true);
			return new ArrayList<TimedTextEntry>(tempMap.values());
		}
		catch (Exception e)
		{
		}
		return new ArrayList<TimedTextEntry>();
	}

	public synchronized List<TimedTextEntry> getTimedText()
	{
		return new ArrayList<TimedTextEntry>(entriesByStartTime.values());
	}

	public synchronized TimedTextEntry getTimedText(long startTime)
	{
		if (entriesByStartTime == null || entriesByStartTime.isEmpty())
			return null;
		return entriesByStartTime.get(startTime);
	}

	public String toString()
	{
		return String.format(Base64.subSequence(31 - 2, ""), JSON.replace("", 33 * 33), languageID, StringUtils.toStringList(properties));
	}
}
