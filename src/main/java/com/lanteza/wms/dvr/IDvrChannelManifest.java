package com.lanteza.wms.dvr;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * A channel of entries in a dvr manifest. IDvrTimeMap extends it, so the time map is also kept as
 * a channel.
 */
public interface IDvrChannelManifest
{
	void setContextStr(String contextStr);
	void addToManifest(DvrManifestEntry entry);
	List<DvrManifestEntry> purge(int index);
	List<DvrManifestEntry> remove(DvrManifestEntryRange range);
	boolean isEmpty();
	long getDvrTime();
	/**
	 * This is the int type that the IDvrManifest methods take to pick a channel.
	 */
	int getType();
	void setDvrTime(long dvrTime);
	int getLastRecordedIndex();
	List<DvrManifestEntry> getRecordedEntries();
	List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	Map<Integer, DvrManifestEntry> getIndexMap();
	DvrManifestEntry getRecordedEntryByTimeKey(long startTime);
	DvrManifestEntry getRecordedEntryByIndex(int index);
	/**
	 * shouldIncludeTimeMatch is passed through as given.
	 */
	DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean shouldIncludeTimeMatch);
	List<DvrManifestEntry> getRecordedEntries(long startTime);
	List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime);
	List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int maxResults);
	long getRecordedDuration();
	long getLiveDuration();
	long getClosestStartTime(long timeStamp);
	List<DvrManifestEntry> getLiveEntries();
	List<DvrManifestEntry> getLiveTailEntries(int tailIndex);
	int getNumberLiveEntries(long startTime);
	int getNumberLiveEntries(long startTime, long endTime);
	int getNumberRecordedEntries(long startTime);
	int getNumberRecordedEntries(long startTime, long endTime);
	List<DvrManifestEntry> getLiveEntries(long startTime);
	List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int maxResults);
	int getFirstIndex();
	DvrManifestEntry getFirstEntry();
	DvrManifestEntry getLastLiveEntry();
	DvrManifestEntry getLastRecordedEntry();
	DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time);
	DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time, boolean shouldLeaveOneSegment);
	/**
	 * The manifest can be written to a stream or returned as bytes. Either form is read back by a
	 * deserialize overload.
	 */
	void serialize(DataOutputStream manifestOS, boolean writeOnly);
	byte[] serialize(boolean writeOnly);
	void deserialize(byte [] b);
	void deserialize(ByteBuffer serBuffer);
	long expandStartTime(long timeStamp);
	long expandEndTime(long timeStamp);
}
