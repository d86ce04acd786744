package com.lanteza.wms.dvr;

/** Keeps recently written or read chunks of a dvr store in memory, by manifest entry. */
public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);
	/**
	 * Chunks are keyed by manifest entry, so retrieval goes through the same entry.
	 */
	public void addToCache(DvrManifestEntry entry, DvrChunk chunk);
	public DvrChunk retrieveRawChunk(DvrManifestEntry entry);
}
