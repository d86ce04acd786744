package com.lanteza.io;

// the answer of an HTTP request: status, the whole response bytes (headers first) and the lengths
public class HTTPByteReaderResult
{
	/**
	 * Stays 200 unless the reader sets another status.
	 */
	public int status = 200;
	public byte[] buffer = null;
	public long contentLength = 0;
	public long headerLength = 0;
}
