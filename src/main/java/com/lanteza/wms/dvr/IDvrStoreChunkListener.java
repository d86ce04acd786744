package com.lanteza.wms.dvr;

import java.util.List;

/** Told before and after a dvr store adds a chunk and before and after it purges chunks from its manifest. */
public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore store);
	public void postChunkAdded(IDvrStreamStore store);
	public void preChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup rangeGroup);
	/**
	 * Gets the same range group as preChunksPurged plus the list of entries removed.
	 */
	public void postChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> chunksPurged);
}
