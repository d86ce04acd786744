package com.lanteza.wms.mediacache.model;

/** A queued job of the media cache's read-ahead pool: reads the item's next pending block, again while more are pending. */
public class MediaCacheReadAhead implements Runnable
{
	private IMediaCacheItem mediaCacheItem = null;

	public MediaCacheReadAhead(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void run()
	{
		// All the work is in the item; this job holds nothing else.
		mediaCacheItem.readAhead();
	}
}
