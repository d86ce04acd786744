/*
 * Stores one language's captions keyed by start time and maps between caption times and sample
 * indexes, where sample n is the nth caption in start-time order. The first time or sample lookup
 * builds the index lazily through indexTimeToSample. Adding, removing or clearing captions does
 * not rebuild it, so after such changes indexTimeToSample must be called again. Caption access is
 * synchronized on the instance, and the lists returned are new ArrayLists.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.timedtext.model.SampleTimeBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextLanguageRenditionAMF
{
	private static final Class<TimedTextLanguageRenditionAMF> logClass = TimedTextLanguageRenditionAMF.class;

	
	protected String languageID = null;
	/**
	 * Stays null until indexTimeToSample runs on a non-empty caption set.
	 */
	SampleTimeBiMap<Long, Long> sampleTimeMap = null;

	private TreeMap<Long, TimedTextAMF> captions = new TreeMap<Long, TimedTextAMF>();

	/**
	 * Defaults to 99 until setTrackIndex is called.
	 */
	protected int trackIndex = 99;

	public TimedTextLanguageRenditionAMF(String languageID)
	{
		this.languageID = languageID;
	}

	public String getLanguageID()
	{
		return languageID;
	}
	
	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public synchronized int getNumberCaptions()
	{
		if (captions == null)
			return 0;
		return captions.size();
	}

	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> tk = new ArrayList<Long>();
		tk.addAll(captions.keySet());
		return tk;
	}

	public synchronized void clearTimedText()
	{
		captions.clear();
	}

	public synchronized void addTimedText(TimedTextAMF caption)
	{
		if (caption != null)
			captions.put(caption.getStartTime(), caption);
	}

	public synchronized List<TimedTextAMF> getTimedText(long startTime, long endTime)
	{
		// Both bounds are passed as inclusive; the copy keeps the returned list independent of
		// later caption changes.
		TreeMap<Long, TimedTextAMF> treeMap = TreeMapUtils.subMapCopy(captions, startTime, true, endTime, true);
		return new ArrayList<TimedTextAMF>(treeMap.values());
	}

	public synchronized List<TimedTextAMF> getTimedText()
	{
		return new ArrayList<TimedTextAMF>(captions.values());
	}

	public synchronized TimedTextAMF getTimedText(long startTime)
	{
		if (captions == null || captions.isEmpty())
			return null;
		return captions.get(startTime);
	}

	public synchronized void removeTimedText(long startTime)
	{
		captions.remove(startTime);
	}
	
	public synchronized void addTimedText(Collection<TimedTextAMF> caption)
	{
		if (caption == null)
			return;
		Iterator<TimedTextAMF> ci = caption.iterator();
		while(ci.hasNext())
			addTimedText(ci.next());
	}
	
	/**
	 * Returns the sample of the last entry in the head map for time. Failing that, it falls back
	 * to lastTime when that exceeds time. Otherwise, including when no index can be built, it
	 * returns -1.
	 */
	public synchronized long timecodeToSample(long time)
	{
		long ret = -1;
		if (sampleTimeMap == null)
			indexTimeToSample();
		
		if (sampleTimeMap != null)
		{
			Long sample = null;
			SortedMap<Long, Long> headMap = sampleTimeMap.headMapByTime(time);
			if (headMap.size() > 0)
			{
				Long samp = headMap.get(headMap.lastKey());
				sample = samp;
			}

			if (sample == null)
			{
				Long ll = sampleTimeMap.lastTime();
				if (ll != null && ll > time)
					sample = ll;
			}
			if (sample != null)
				ret = sample;
		}
		return ret;
	}

	public synchronized void indexTimeToSample()
	{
		if (captions == null || captions.isEmpty())
			return;
		
		// Samples are numbered from 0 in ascending start time: captions at 500, 1200 and 4000 pair
		// with samples 0, 1 and 2.
		long currentSample = 0;
		sampleTimeMap = new SampleTimeBiMap<Long, Long>();
		for (TimedTextAMF c : captions.values())
		{
			sampleTimeMap.put(currentSample, c.getStartTime());
			++currentSample;
		}
	}

	public synchronized long sampleToTimecode(long sample)
	{
		long ret = -1;
		if (sampleTimeMap == null)
			indexTimeToSample();
		
		if (sampleTimeMap != null)
		{
			Long time = sampleTimeMap.getTime(sample);
			if (time != null)
				ret = time;
		}
		return ret;
	}

	public synchronized long sampleToSize(long sample)
	{
		long ret = 0;
		if (sampleTimeMap == null)
			indexTimeToSample();
		
		if (sampleTimeMap != null)
		{
			if (captions == null)
				return ret;
			// Resolves the sample to a start time and reads that caption's size; a sample with no
			// time gives -1, which normally matches no caption, so 0 is returned.
			long time = sampleToTimecode(sample);
			TimedTextAMF caption = captions.get(time);
			if (caption != null)
				ret = caption.getSampleSize();
		}
		return ret;
	}

	public synchronized long getDuration()
	{
		if (captions == null || captions.isEmpty())
			return 0;

		// The duration is the end time of the caption with the latest start time, not the largest
		// end time across all captions.
		Long lastTime = captions.lastKey();
		TimedTextAMF caption = captions.get(lastTime);
		if (caption == null)
			return 0;
		long last = caption.getEndTime();
		return last;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(4, ""), JSON.replace("", 9), languageID, trackIndex);
	}
	
}
