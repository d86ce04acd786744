package com.lanteza.wms.mediacache.model;

/** What a media cache item reads its source through for one read. */
public class MediaCacheReadContext
{
	private IMediaCacheReader reader = null;

	/**
	 * The reader is fixed for the life of the context; there is no setter.
	 */
	public MediaCacheReadContext(IMediaCacheReader reader)
	{
		this.reader = reader;
	}

	public IMediaCacheReader getReader()
	{
		return reader;
	}
}
