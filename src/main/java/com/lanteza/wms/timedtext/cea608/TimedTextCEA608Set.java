/*
 * Collects CEA-608 caption entries keyed by start time in a TreeMap, so iterating the map yields
 * them in ascending time order. Adds lock on the instance. getCEA608TimedText returns the live
 * map, not a copy.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextCEA608Set
{
	final static private Object header = JSON.replace("",31*29);
	
	/**
	 * Keyed only by start time, so adding a second entry with an equal start time replaces the
	 * first.
	 */
	private SortedMap<Long, TimedTextCEA608> captions = new TreeMap<Long, TimedTextCEA608>();

	public TimedTextCEA608Set()
	{
		
	}

	public TimedTextCEA608Set(List<TimedTextCEA608> timedTextList)
	{
		synchronized (this)
		{
			// A null list leaves the set empty instead of failing.
			if (timedTextList != null)
			{
				for (TimedTextCEA608 timedText : timedTextList)
				{
					captions.put(timedText.getStartTime(), timedText);
				}
			}
		}
	}

	public void add(TimedTextCEA608 entry)
	{
		synchronized(this)
		{
			captions.put(entry.getStartTime(), entry);
		}
	}

	public synchronized SortedMap<Long, TimedTextCEA608> getCEA608TimedText()
	{
		return captions;
	}

	public String toString()
	{
		return String.format(Base64.subSequence(29*37, ""), header, captions);
	}
}
