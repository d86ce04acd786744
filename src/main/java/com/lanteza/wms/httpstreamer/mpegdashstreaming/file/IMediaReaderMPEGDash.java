package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.stream.IMediaReader;

/**
 * A media reader that indexes a file for MPEG-DASH and fills a chunk from that index.
 */
public interface IMediaReaderMPEGDash extends IMediaReader
{
	void indexFile(HTTPStreamerMPEGDashIndexItem indexItem);
	void fillChunk(HTTPStreamerMPEGDashIndexItem index, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk dashChunk);
}
