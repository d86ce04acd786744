package com.lanteza.wms.mediacache.model;

/** A queued job of the media cache's writer pool: saves one read block of an item to its store. */
public class MediaCacheWriter implements Runnable
{
	private IMediaCacheItem mediaCacheItem = null;
	private MediaCacheBlockPtr blockPtr = null;

	public MediaCacheWriter(IMediaCacheItem mediaCacheItem, MediaCacheBlockPtr blockPtr)
	{
		this.mediaCacheItem = mediaCacheItem;
		this.blockPtr = blockPtr;
	}

	public void run()
	{
		// The block and its buffer stay referenced until the pool runs this job.
		mediaCacheItem.saveBlock(blockPtr);
	}
}
