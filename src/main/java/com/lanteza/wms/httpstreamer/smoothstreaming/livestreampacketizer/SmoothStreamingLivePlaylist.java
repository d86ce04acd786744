package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live multi-bitrate smooth streaming playlist (from a SMIL file): the video renditions keyed by bitrate,
 * in the order they were added, plus the stream that carries the audio.
 */
public class SmoothStreamingLivePlaylist
{
	private String audioStreamName = null;
	private String audioBitrate = null;
	/**
	 * -1 until set.
	 */
	private int entryBitrateTotal = -1;
	private int entryBitrateAudio = -1;
	private int entryBitrateVideo = -1;
	private int entryType = 0;
	/**
	 * Insertion order matters here: get(int) and getBitrates follow the order entries were first
	 * added.
	 */
	private LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// Index is the entry count before the put, so the first entry gets 0. Putting an existing
		// bitrate keeps the key's position, but the new entry gets index equal to the current
		// size.
		entry.setIndex(entries.size());
		entries.put(bitrate, entry);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	/**
	 * Linear walk. A negative index or one at or past the size returns null.
	 */
	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		for(SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			if (index == 0)
				return entry;
			index--;
		}
		return null;
	}

	public synchronized List<String> getBitrates()
	{
		// Returns a copy, so callers can iterate without the lock.
		return new ArrayList<String>(entries.keySet());
	}

	/**
	 * Distinct non-null stream names in entry order. The audio stream goes last unless an entry
	 * already lists it.
	 */
	public synchronized List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		for(SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			if (entry.getStreamName() != null && !ret.contains(entry.getStreamName()))
				ret.add(entry.getStreamName());
		}
		if (audioStreamName != null && !ret.contains(audioStreamName))
			ret.add(audioStreamName);
		return ret;
	}

	/**
	 * Re-keys the entries: each entry whose bitrate is a key of bitrateRemap is listed under the mapped bitrate.
	 */
	public synchronized void remapBitrates(Map<String, String> bitrateRemap)
	{
		// Rebuilding keeps entry order. If two entries end up with the same bitrate, the later
		// entry replaces the earlier one in the earlier one's position. Indices are not changed.
		LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> newEntries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for(Map.Entry<String, SmoothStreamingLivePlaylistEntry> mapEntry : entries.entrySet())
		{
			String bitrate = mapEntry.getKey();
			String newBitrate = bitrateRemap.get(bitrate);
			SmoothStreamingLivePlaylistEntry entry = mapEntry.getValue();
			if (newBitrate != null)
			{
				bitrate = newBitrate;
				// The entry's own bitrate is updated so it matches its new key.
				entry.setBitrate(newBitrate);
			}
			newEntries.put(bitrate, entry);
		}
		entries = newEntries;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
