package com.lanteza.wms.mediacache.model;

/** Reads the bytes of one media cache item from a position (from the cache store or from the item's source). */
public interface IMediaCacheReader
{
	public void open();
	public void close();
	public long length();
	public long lastModified();
	public int read(byte[] b, int off, int len);
	public void seek(long pos);
	public long getFilePointer();
	public IMediaCacheItem getMediaCacheItem();
	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);
	public Object getOpaqueObject();
	public void setOpaqueObject(Object opaqueObject);
}
