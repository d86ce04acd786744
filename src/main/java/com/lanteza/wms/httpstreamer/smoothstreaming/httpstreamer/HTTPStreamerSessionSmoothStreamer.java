package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP streamer session for smooth streaming: keeps the VOD indexes of one client session and the live
 * multi-bitrate playlist it asked for, and moves the stream position as fragments go out.
 */
public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;
	private long lastFragmentTimecode = -1;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super.connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(20000);
	}

	private final void closeIndexes()
	{
		// The indexes are copied and the map cleared under the lock, then closed outside it, so a
		// slow close never blocks getIndex.
		List<IHTTPStreamerSmoothStreamerIndex> indexList = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}
		for(IHTTPStreamerSmoothStreamerIndex index : indexList)
			index.close();
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base session shuts down.
		closeIndexes();
		super.shutdown();
	}

	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP)
	{
		// The key holds every init argument, so the same stream with another start, duration, seek
		// or NGRP gets its own index. A null NGRP appears as "null" in the key.
		String indexKey = streamExt + ":" + streamName + ":" + playStart + ":" + playDuration + ":" + playSeek + ":" + vodTranscodeNGRP;
		IHTTPStreamerSmoothStreamerIndex index = null;
		// Lookup and build both run under the map lock, so two requests for one key build only one
		// index. Requests for other keys wait meanwhile.
		synchronized(indexes)
		{
			index = indexes.get(indexKey);
			// Only HTTP origin sessions drop an index that asks for a media list reload; other
			// sessions keep using the cached one.
			if (index != null && httpSession != null && httpSession.isHTTPOrigin() && index.isReloadMediaList())
			{
				indexes.remove(indexKey);
				index = null;
			}

			if (index == null)
			{
				boolean success = false;
				try
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					// Content type 2 gets a playlist index; any other content type gets a file
					// index.
					if (appInstance.getMediaReaderContentType(streamExt) == 2)
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						index = new HTTPStreamerSmoothStreamerIndexFile();

					index.init(httpSession, appContext, streamExt, streamName, playStart, playDuration, playSeek, vodTranscodeNGRP);
					index.open();
					index.indexFile();
					indexes.put(indexKey, index);
					success = true;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerSessionSmoothStreamer.getIndex: ", e);
				}

				// On any failure the partly built index is closed, errors from close are ignored,
				// and null is returned. Nothing is cached, so the next request tries again.
				if (!success)
				{
					try { if (index != null) index.close(); } catch (Exception e) { }
					index = null;
				}
			}
		}
		return index;
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	/**
	 * Moves the stream position to the end of a VOD fragment (smooth timecodes are 100ns units); a fragment
	 * that starts before the last one is taken as a seek.
	 */
	public void logVODFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList packetList)
	{
		if (fragmentId == null || fragmentId.getFragmentType() != 9 && fragmentId.getFragmentType() != 8)
			return;
		synchronized(lock)
		{
			// 100ns units to milliseconds: 10,000,000 becomes 1000.
			long timecode = fragmentId.getStartTimecode() / 10000L;
			if (lastFragmentTimecode >= 0 && timecode < lastFragmentTimecode)
				setStreamPosition(timecode);
			lastFragmentTimecode = timecode;
			setStreamPosition(timecode);
		}
	}

	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList packetList)
	{
		if (fragmentId == null)
			return;
		synchronized(lock)
		{
			// Every live fragment, of any type, sets the position; there is no seek check here.
			setStreamPosition(fragmentId.getStartTimecode() / 10000L);
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}
}
