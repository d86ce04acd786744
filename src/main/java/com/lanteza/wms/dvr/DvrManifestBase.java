package com.lanteza.wms.dvr;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The manifest of a dvr stream: one channel manifest per media type (8 audio, 9 video, 18 data), one for the
 * codec entries (999), one for the onMetadata entries (0) and the time map (998). Entries are routed to their
 * channel by type; the next index of each kind follows the last index held.
 */
public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * These numbers key the channels and are read back from serialized manifests, so changing one
	 * breaks stored data.
	 */
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;
	public static final int TYPE_METADATA = 0;
	public static final int TYPE_TIMEMAP = 998;
	public static final int TYPE_CODEC = 999;

	private static final int SERIALIZE_VERSION = 1;

	protected boolean supportsPlaylistShorter = true;
	/**
	 * These three settings are read only when a channel is created, so later changes reach only
	 * channels made afterwards.
	 */
	protected int purgeMargin = 10;
	protected int liveHideCount = 2;
	protected String contextStr = "";

	protected final Map<Integer, DvrChannelManifest> channels = new LinkedHashMap<Integer, DvrChannelManifest>();

	public DvrManifestBase()
	{
		initialize();
	}

	public DvrManifestBase(String contextStr)
	{
		// contextStr is set before initialize so the channels built there get it.
		if (contextStr != null)
			this.contextStr = contextStr;
		initialize();
	}

	/** (Re)creates the empty channels. */
	public synchronized void initialize()
	{
		// Insertion order here is the order in which channels are serialized.
		channels.clear();
		for (int type : new int[]{TYPE_AUDIO, TYPE_VIDEO, TYPE_DATA, TYPE_CODEC, TYPE_METADATA})
			channels.put(type, newChannel(type));
		DvrTimeMap timeMap = new DvrTimeMap();
		timeMap.setContextStr(contextStr);
		channels.put(TYPE_TIMEMAP, timeMap);
	}

	protected DvrChannelManifest newChannel(int type)
	{
		// Only audio, video and data channels may shorten the playlist and hide live entries; the
		// others get a hide count of 0.
		boolean mediaChannel = type == TYPE_AUDIO || type == TYPE_VIDEO || type == TYPE_DATA;
		DvrChannelManifest channel = new DvrChannelManifest(type, mediaChannel && supportsPlaylistShorter, purgeMargin, mediaChannel ? liveHideCount : 0);
		channel.setContextStr(contextStr);
		return channel;
	}

	/**
	 * Unlike getManifestChannel, this creates and keeps a channel for a type not yet held.
	 */
	protected synchronized DvrChannelManifest getChannel(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		if (channel == null)
		{
			channel = newChannel(type);
			channels.put(type, channel);
		}
		return channel;
	}

	public synchronized List<DvrChannelManifest> getChannels()
	{
		// A copy taken under the lock, so callers can iterate while channels are added.
		return new ArrayList<DvrChannelManifest>(channels.values());
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// Null lists and null entries are skipped; an entry of a new type gets its own channel.
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
		{
			if (entry != null)
				getChannel(entry.getType()).addToManifest(entry);
		}
	}

	public void importManifest(IDvrManifest manifest, boolean replace)
	{
		if (manifest == null)
			return;
		// Without replace, imported entries are added to those already held.
		if (replace)
			initialize();
		if (manifest instanceof DvrManifestBase)
		{
			for (DvrChannelManifest channel : ((DvrManifestBase)manifest).getChannels())
				addToManifest(channel.getRecordedEntries());
		}
		else
		{
			// Other manifests are read through the six known types only; any further channels they
			// hold are not imported.
			for (int type : new int[]{TYPE_AUDIO, TYPE_VIDEO, TYPE_DATA, TYPE_CODEC, TYPE_METADATA, TYPE_TIMEMAP})
			{
				DvrChannelManifest channel = manifest.getManifestChannel(type);
				if (channel != null)
					addToManifest(channel.getRecordedEntries());
			}
		}
	}

	protected boolean manifestRefreshDisabled = false;

	/** While disabled (during an import) refreshManifest does nothing. */
	public void disableManifestRefresh(boolean disable)
	{
		this.manifestRefreshDisabled = disable;
	}

	public void refreshManifest()
	{
	}

	public byte[] serialize(boolean writeOnly)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The count written next matches the channels written because both come from this one
			// snapshot.
			List<DvrChannelManifest> list = getChannels();
			out.writeByte(SERIALIZE_VERSION);
			out.writeInt(list.size());
			for (DvrChannelManifest channel : list)
				channel.serialize(out, writeOnly);
			out.flush();
			return bytes.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize[" + contextStr + "]", e);
		}
		return null;
	}

	public void deserialize(byte[] data)
	{
		// Null or empty data leaves the manifest unchanged.
		if (data == null || data.length == 0)
			return;
		ByteBuffer in = ByteBuffer.wrap(data);
		in.get(); // version
		int count = in.getInt();
		Map<Integer, DvrChannelManifest> read = new LinkedHashMap<Integer, DvrChannelManifest>();
		for (int i = 0; i < count; i++)
		{
			// Peeks at the int one byte into the record without moving the position, so
			// channel.deserialize still reads the record from its start.
			int type = in.getInt(in.position() + 1);
			// The time map needs its own class because getTimeMap casts to it.
			DvrChannelManifest channel = type == TYPE_TIMEMAP ? new DvrTimeMap() : newChannel(type);
			channel.setContextStr(contextStr);
			channel.deserialize(in);
			read.put(channel.getType(), channel);
		}
		// Channels are built apart and swapped in under the lock, so readers never see a half-read
		// manifest, and a read that throws leaves the current channels in place. initialize first
		// empties types missing from the data.
		synchronized (this)
		{
			initialize();
			channels.putAll(read);
		}
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized (this)
		{
			return channels.get(type);
		}
	}

	public DvrTimeMap getTimeMap()
	{
		// The cast holds because initialize and deserialize always create channel 998 as a
		// DvrTimeMap.
		return (DvrTimeMap)getChannel(TYPE_TIMEMAP);
	}

	private boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel != null && !channel.isEmpty();
	}

	public boolean hasAudio()
	{
		return hasEntries(TYPE_AUDIO);
	}

	public boolean hasVideo()
	{
		return hasEntries(TYPE_VIDEO);
	}

	public boolean hasData()
	{
		return hasEntries(TYPE_DATA);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(TYPE_METADATA);
	}

	/**
	 * Returns one past the highest index held across the given types, or 0 if all are empty.
	 * Example: audio indexes 0 to 4 and video 0 to 6 give 7.
	 */
	private int nextIndex(int... types)
	{
		int next = 0;
		for (int type : types)
		{
			DvrChannelManifest channel = getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;
			Map<Integer, DvrManifestEntry> indexMap = channel.getIndexMap();
			for (Integer index : indexMap.keySet())
				next = Math.max(next, index.intValue() + 1);
		}
		return next;
	}

	public int getNextChunkIndex()
	{
		// Audio, video and data share one chunk index sequence.
		return nextIndex(TYPE_AUDIO, TYPE_VIDEO, TYPE_DATA);
	}

	public int getNextCodecIndex()
	{
		return nextIndex(TYPE_CODEC);
	}

	public int getNextMetadataIndex()
	{
		return nextIndex(TYPE_METADATA);
	}

	public int getNextTimeMapIndex()
	{
		return nextIndex(TYPE_TIMEMAP);
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// -1 when the type has no channel.
		return channel == null ? -1L : channel.getDvrTime();
	}

	public long getClosestStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? -1L : channel.getClosestStartTime(time);
	}

	public long expandStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Without a channel the time is returned unchanged.
		return channel == null ? time : channel.expandStartTime(time);
	}

	public long expandEndTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? time : channel.expandEndTime(time);
	}

	/** The entry of the channel that starts last at or before the time, else its first entry. */
	private DvrManifestEntry getEntryForTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return null;
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(time, true);
		return entry != null ? entry : channel.getFirstEntry();
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long time)
	{
		// The cast relies on the codec channel holding only codec entries.
		return (DvrManifestCodecEntry)getEntryForTime(TYPE_CODEC, time);
	}

	public DvrManifestEntry getMetadataEntryForTime(long time)
	{
		return getEntryForTime(TYPE_METADATA, time);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(time);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, endTime);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long time, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(time, limit);
	}

	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTime, endTime);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(startTime);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long time, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(time, limit);
	}

	public int getNumberLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(startTime);
	}

	/** The chunks of each media channel that end before the time (the start of the dvr window). */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long expireStartTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		// Only media channels are purged; codec, metadata and time map entries are kept.
		for (int type : new int[]{TYPE_AUDIO, TYPE_VIDEO, TYPE_DATA})
		{
			DvrChannelManifest channel = getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;
			DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(expireStartTime);
			if (range != null && !range.isEmpty())
				group.addRange(range);
		}
		return group;
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		// Null gives an empty list, and ranges of a type with no channel are skipped.
		if (rangeGroup == null)
			return removed;
		for (DvrManifestEntryRange range : rangeGroup.ranges)
		{
			DvrChannelManifest channel = getManifestChannel(range.getType());
			if (channel == null)
				continue;
			List<DvrManifestEntry> entries = channel.remove(range);
			if (entries != null)
				removed.addAll(entries);
		}
		return removed;
	}
}
