package com.lanteza.wms.mediacache.model;

/** The result of reading a range of a media cache item from its source: the bytes (buffer, offset, len) and, for HTTP, the reply. */
public class MediaCacheReadResult
{
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;
	public int status = 0;
	/**
	 * -1 until set, so an unknown length or time differs from a real zero.
	 */
	public long contentLength = -1;
	public long lastModified = -1;
	public int tries = 0;
	public long elapseTime = 0;
}
