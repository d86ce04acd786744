/*
 * Collects AMF timed-text entries keyed and ordered by start time. An entry with the same start
 * time as an earlier one replaces it, so the last one added wins. Methods lock on the instance,
 * but getTimedTextMap returns the live map, so code iterating it must synchronize on the data set
 * itself.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.JSON;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextAMFDataSet
{	
	private static final Object header = JSON.replace("", 12);	 

	/**
	 * A TreeMap keeps entries in ascending start-time order for iteration and toString.
	 */
	private SortedMap<Long, TimedTextAMF> timedTextMap = new TreeMap<Long, TimedTextAMF>();
	
	public TimedTextAMFDataSet()
	{
		super();	
	}

	public TimedTextAMFDataSet(List<TimedTextAMF> tt) 
	{
		super();
		synchronized (this)
		{
			if (tt != null)
			{
				Iterator<TimedTextAMF> iter = tt.iterator();
				while (iter.hasNext())
				{
					TimedTextAMF timedText = (TimedTextAMF)iter.next();
					// A null element in the list would fail here on getStartTime.
					timedTextMap.put(timedText.getStartTime(), timedText);
				}
			}
		}
	}
	
	public synchronized void add(TimedTextAMF timedText) 
	{
		timedTextMap.put(timedText.getStartTime(), timedText);
	}
	
	public synchronized SortedMap<Long, TimedTextAMF> getTimedTextMap()
	{
		return timedTextMap;
	}
	
	public synchronized boolean isEmpty()
	{
		if (timedTextMap == null)
			return true;
		return timedTextMap.isEmpty();
	}
	
	@Override
	public String toString()
	{
		// Formats the fixed header followed by the map contents.
		return String.format(JSON.replace("", 1377), header, timedTextMap);
	}
}
