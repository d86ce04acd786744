package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSanJose extends IMediaReader
{
	void open(String filePath, String uri);
	void indexFile(HTTPStreamerSanJoseIndexItem indexItem);
	/**
	 * The chunk is filled in place; the caller supplies both the session-level item and the entry
	 * to read.
	 */
	void fillChunk(HTTPStreamerSanJoseIndexItem sessionInfo, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int actualQueueSize);
}
