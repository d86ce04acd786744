package com.lanteza.wms.mediacache.impl;

/** The reply of an HTTP media cache read: status, headers' length, content length and range, bytes, tries and time taken. */
public class MediaCacheHTTPByteReaderResult
{
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;
	public long headerLength = 0;
	public int status = 0;
	/**
	 * Starts at -1, as do roffset and rlen, so an unset value is told apart from a real zero.
	 */
	public long contentLength = -1;
	public long lastModified = 0;
	public long roffset = -1;
	public long rlen = -1;
	public int tries = 0;
	public long elapseTime = 0;
}
