package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import java.util.List;
import java.util.Set;

/** The alignment of the chunks of the bitrates of a multi-bitrate dvr stream into one playlist timeline. */
public interface IDvrMbrPlaylistAlignment
{
	public WMSProperties getProperties();
	public void add(DvrPlaylistAlignmentEntry e);
	public DvrPlaylistAlignmentEntry get(String streamName);
	public int size();
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store);
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store);
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long entryIndex);
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long entryIndex);
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long adjustedTime);
	public void recalculateHighwater();
	public boolean needsRecalculated();
	public boolean needsFullRebuild();
	public String getId();
	public String getDebugId();
	public int getAlignmentType();
	public Set<Long> getBitRates();
	public Set<Long> getLowerBitRates(Long bitRate);
	public Set<Long> getHigherBitRates(Long bitRate);
	public IDvrStreamStore getStore(Long bitRate);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);
	public IDvrConstants.DvrTimeScale getTimeScale();
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale);
	public int getMinimumGapSize();
	public void recalculateAlignment(boolean deferred);
}
