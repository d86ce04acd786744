package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;

public interface IMediaReaderMPEGDash
{
	void indexFile(HTTPStreamerMPEGDashIndexItem indexItem);
	void fillChunk(HTTPStreamerMPEGDashIndexItem index, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk dashChunk);
}
