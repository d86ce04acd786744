package com.lanteza.wms.mediacache.model;

/** What the media cache readers share: the item read, the read position and an object the item keeps per reader. */
public abstract class MediaCacheReaderBase implements IMediaCacheReader
{
	protected IMediaCacheItem mediaCacheItem = null;
	protected long pos = 0;
	protected Object opaqueObject = null;

	public IMediaCacheItem getMediaCacheItem()
	{
		return mediaCacheItem;
	}

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	/**
	 * Only stores the position; it is not checked against the item's length here.
	 */
	public void seek(long pos)
	{
		this.pos = pos;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public Object getOpaqueObject()
	{
		return opaqueObject;
	}

	/**
	 * Stored as given; the reader never looks inside it.
	 */
	public void setOpaqueObject(Object opaqueObject)
	{
		this.opaqueObject = opaqueObject;
	}
}
