package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

public interface IMediaReaderSanJose
{
	void open(String filePath, String uri);
	void indexFile(HTTPStreamerSanJoseIndexItem indexItem);
	void fillChunk(HTTPStreamerSanJoseIndexItem sessionInfo, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int actualQueueSize);
}
