package com.lanteza.wms.timedtext.model;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Sample number to time and time to sample number, both sorted.
 */
public class SampleTimeBiMap<S extends Comparable<S>, T extends Comparable<T>>
{
	private TreeMap<S, T> sampleToTime = new TreeMap<S, T>();
	private TreeMap<T, S> timeToSample = new TreeMap<T, S>();

	/**
	 * Re-putting a sample removes its old time from the reverse map. Two samples at one time keep
	 * only the later one there, so size can exceed the number of distinct times.
	 */
	public void put(S sample, T time)
	{
		T oldTime = sampleToTime.put(sample, time);
		if (oldTime != null)
			timeToSample.remove(oldTime);
		timeToSample.put(time, sample);
	}

	public T getTime(S sample)
	{
		return sampleToTime.get(sample);
	}

	public S getSample(T time)
	{
		return timeToSample.get(time);
	}

	/** Time to sample for the times before the given one. */
	public SortedMap<T, S> headMapByTime(T time)
	{
		// The given time itself is excluded.
		return timeToSample.headMap(time);
	}

	public T lastTime()
	{
		return timeToSample.isEmpty() ? null : timeToSample.lastKey();
	}

	public int size()
	{
		return sampleToTime.size();
	}
}
