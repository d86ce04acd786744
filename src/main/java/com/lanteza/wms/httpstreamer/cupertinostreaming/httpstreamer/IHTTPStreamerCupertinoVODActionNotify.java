package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Callbacks across a VOD index's life. The session sends create, init, open and index in that
 * order while building an index, and destroy when it closes the index. Fill start and end surround
 * the filling of one chunk.
 */
public interface IHTTPStreamerCupertinoVODActionNotify
{
	void onCreate(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String playlistId, String playlistSubfolder, String queryStr);
	void onInit(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String playlistId, String playlistSubfolder, String queryStr);
	void onOpen(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String playlistId, String playlistSubfolder, String queryStr);
	void onIndex(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String playlistId, String playlistSubfolder, String queryStr);
	void onFillChunkStart(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	void onFillChunkEnd(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	void onDestroy(IHTTPStreamerCupertinoIndex cupertinoIndex);
}
