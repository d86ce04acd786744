package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The manifest of a dvr stream store: per media type (8 audio, 9 video, 18 data) a channel of chunk entries,
 * the codec and onMetadata entries and the time map, with the running indexes new entries are given.
 */
public interface IDvrManifest
{
	public void addToManifest(List<DvrManifestEntry> entries);
	public void importManifest(IDvrManifest manifest, boolean replace);
	public void refreshManifest();
	public void initialize();

	public byte[] serialize(boolean writeOnly);
	public void deserialize(byte[] data);

	/**
	 * The type is the media type number above: 8, 9 or 18.
	 */
	public DvrChannelManifest getManifestChannel(int type);
	public DvrTimeMap getTimeMap();

	public boolean hasAudio();
	public boolean hasVideo();
	public boolean hasData();
	public boolean hasOnMetadata();

	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();

	public long getDvrTime(int type);
	public long getClosestStartTime(int type, long time);
	public long expandStartTime(int type, long time);
	public long expandEndTime(int type, long time);

	/**
	 * Codec and onMetadata entries are looked up by time alone, with no media type.
	 */
	public DvrManifestCodecEntry getCodecEntryForTime(long time);
	public DvrManifestEntry getMetadataEntryForTime(long time);

	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time);

	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long time, int limit);
	public int getNumberRecordedEntries(int type, long startTime, long endTime);

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long time, int limit);
	public int getNumberLiveEntries(int type, long startTime);

	/**
	 * purgeEntries takes the range group found here for an expiry start time and returns the
	 * entries it removed.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long expireStartTime);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);
}
