/*
 * Collects WebVTT cues in a map keyed and ordered by start time, so a later cue with the same
 * start replaces the earlier one. Adding synchronizes on the instance, and getWebVTTTimedText
 * hands out the live map rather than a copy.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTSet
{

	private static final Object header = Base64.subSequence(35 - 52, "");
	private SortedMap<Long,TimedTextWebVTT> timedText = new TreeMap<Long,TimedTextWebVTT>();
	
	public TimedTextWebVTTSet()
	{
	}

	public TimedTextWebVTTSet(List<TimedTextWebVTT> timedText)
	{
		synchronized(this)
		{
			// A null list leaves the set empty.
			if (timedText !=null)
			{
				for (TimedTextWebVTT ttcue : timedText)
				{
					this.timedText.put(ttcue.getStartTime(), ttcue);
				}
			}
		}
	}
	
	
	public void add(TimedTextWebVTT ttcue)
	{
		synchronized(this)
		{
							
			this.timedText.put(ttcue.getStartTime(), ttcue);
		}
	}
	
	public synchronized SortedMap<Long, TimedTextWebVTT> getWebVTTTimedText()
	{
		return timedText;
	}

	/* (non-Javadoc)
	 * @see Object#toString()
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.replace("", 91 + 3), header, timedText);
	}
	
}
