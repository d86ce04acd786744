/*
 * Tracks one MPEG-DASH HTTP playback session and the stream indexes it opens, cached by an index
 * key. `getIndex` builds, opens and indexes a VOD index on first use of a key and caches it only
 * if indexing succeeded. `getIndexLive` rebuilds the live index on every call. Both work under a
 * lock on the `indexes` map, which `containsIndex` and `closeIndexes` also take. `logVODChunk` and
 * `logLiveChunk` advance the session's stream position as chunks are served, under the base-class
 * `lock`. `shutdown` closes every cached index before the base shutdown and logs a disconnect only
 * for validated sessions.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Maps index key to an open index. Every access synchronises on this map itself.
	 */
	private Map<String, IHTTPStreamerMPEGDashIndex> indexes = new HashMap<String, IHTTPStreamerMPEGDashIndex>();
	/**
	 * Holds -1 until the first VOD chunk is logged, so that first chunk is never treated as a
	 * seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionMPEGDash()
	{
		super.connectionHolder.setConnectionType(6);
		setSessionProtocol(4);
	}

	private final void closeIndexes()
	{
		// The indexes are copied out under the lock and closed after it is released, so a slow
		// close doesn't block other threads that need the map.
		List<IHTTPStreamerMPEGDashIndex> temp = new ArrayList<IHTTPStreamerMPEGDashIndex>();
		synchronized(indexes)
		{
			temp.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerMPEGDashIndex index : temp)
			index.close();
	}
	
	@Override
	public void shutdown()
	{
		// The indexes are closed before the base shutdown runs.
		closeIndexes();
		
		super.shutdown();

		// Only validated sessions write the disconnect log entry. The logging values are set just
		// for this entry and cleared afterwards.
		if (isValidated())
        {
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.replace("", 60 + 33), "disconnect", 200, getSessionId());
			clearLoggingValues();
        }
	}
	
	public boolean containsIndex(String indexKey)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(indexKey);
		}
	}
	
	/**
	 * Builds a live index that is not cached: start 0, duration -1, seek 0, with no timed text and
	 * no query string. It returns null when indexing reports the index invalid and the fallback
	 * below doesn't apply.
	 */
	public static IHTTPStreamerMPEGDashIndex createIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String appName, String streamName, String indexKey)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		boolean isValid = true;
		
		try 
		{
			index = new HTTPStreamerMPEGDashLiveIndex();
			index.init(appCtx, httpSession, appName, streamName, indexKey, 0L, -1L, 0L, null, null);
			index.open();
			isValid = index.indexFile(httpSession, indexKey);

			int numStreams = index.getNumStreams();
			
			if (!isValid)
			{
				// A failed indexing is still accepted when the reader content type is 2 and at
				// least one stream was found.
				if (httpSession.getAppInstance().getMediaReaderContentType(streamName) == 2 && numStreams > 0)
				{
					isValid = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.replace("", 1071 / 187), e);
		}
		
		if (!isValid)
		{
			// A rejected index is closed before being dropped. Errors from close are ignored so
			// that null can still be returned.
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception eClose)
			{
			}
			index = null;
		}		
		
		return index;
	}
	
	/**
	 * Always builds a fresh live index for the key, replacing any cached one. If the build fails,
	 * the key is left out of the map. The build runs while the map lock is held, so other index
	 * calls on this session wait for it.
	 */
	public IHTTPStreamerMPEGDashIndex getIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String appName, String streamName, String indexKey)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		synchronized(indexes)
		{
			indexes.remove(indexKey);
			index = createIndexLive(appCtx, httpSession, appName, streamName, indexKey);
			if (index != null)
				indexes.put(indexKey, index);
		}
		return index;
	}
	
	/**
	 * Returns the cached index for the key when there is one. Otherwise it builds, opens and
	 * indexes a VOD index with the given play window and caches it only on success. A key that
	 * failed is therefore retried on the next call. An exception counts as a failure: the partial
	 * index is closed and null is returned.
	 */
	public IHTTPStreamerMPEGDashIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String appName, String streamName, String indexKey, long pStart, long pDuration, long pSeek, TimedTextRequest tt, String queryStr)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(indexKey);
			if (index == null)
			{
				boolean isValid = false;
				try 
				{
					index = new HTTPStreamerMPEGDashIndex();
					index.init(appCtx, httpSession, appName, streamName, indexKey, pStart, pDuration, pSeek, tt, queryStr);
					index.open();
					isValid = index.indexFile(httpSession, indexKey);
					
					if (isValid)
					{
						// The transcoder session, if any, is indexed only after the file indexed
						// successfully and before the index is cached.
						TranscoderVODSession transSession = httpSession.getTranscoderVODSession();
						if (transSession != null)
							transSession.index(appCtx, queryStr);
						
						indexes.put(indexKey, index);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.replace("", 462 / 84), e);
				}
				
				if (!isValid)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception eClose)
					{
					}
					index = null;
				}
			}
		}
		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 55 - 13), "http (mpegdash)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(MPEGDashDashChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// The position moves to the chunk's end. For example, timecode 10000 plus duration
				// 2000 gives 12000.
				long postPos = chunk.getTimecode() + chunk.getDuration();
				setStreamPosition(postPos);
			}
		}
	}
	
	/**
	 * Moves the position to the end of each served VOD chunk and logs a seek when chunks are not
	 * consecutive. Example: last index 4, then chunk 7 with timecode 70000 and duration 10000 sets
	 * the position to 70000, logs a seek, then sets it to 80000. Serving the same index twice also
	 * counts as a seek.
	 */
	public void logVODChunk(MPEGDashDashChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long prePos = chunk.getTimecode();
				long postPos = prePos + chunk.getDuration();
				if (lastChunkIndex >= 0)
				{
					if (chunkIndex != lastChunkIndex + 1)
					{
						setStreamPosition(prePos);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream, JSON.replace("", 4 - 48), "seek", 200, super.stream.getName());						
					}
				}
				lastChunkIndex = chunkIndex;
				setStreamPosition(postPos);
			}
		}
	}

	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appCtx, String queryStr)
	{
	}
	
    public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
    	// The cast throws ClassCastException if a session of another type is passed.
    	appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionCreate((HTTPStreamerSessionMPEGDash)httpSession);
    }

    public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
    	appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionDestroy((HTTPStreamerSessionMPEGDash)httpSession);
    }

}
