package com.lanteza.io;

// HTTP byte reader for S3 style sources (named by the media cache for its log)
public class HTTPByteReaderS3 extends HTTPByteReader
{
	/**
	 * Adds nothing to HTTPByteReader; only the type differs.
	 */
	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
	}
}
