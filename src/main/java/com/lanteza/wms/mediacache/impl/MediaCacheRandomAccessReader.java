/*
 * Adapts the media cache to a random access reader used for stream playback. init resolves the
 * cache for the application instance, maps the base path, name and extension to a cache media
 * name, and acquires a cache reader whose length is kept as fileLength. open must succeed before
 * read returns data; it reacquires a reader if close dropped one, and it rejects items that are
 * missing or do not exist. Reads are clipped at fileLength and counted on the optional stream and
 * client IO trackers.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class MediaCacheRandomAccessReader implements IRandomAccessReader,ITrackRandomAccessReaderPerformance
{
	private IOPerformanceCounter streamIOTracker = null;
	private IOPerformanceCounter clientIOTracker = null;
	
	protected String basePath = ""; // base path to media
	protected String mediaName = ""; // media name
	protected String mediaExtension = ""; // media extension
	protected String fullPath = ""; // base path joined with media name
	protected int direction = 1;
	protected MediaCache mediaCache = null;
	
	private IMediaCacheItem mediaCacheItem = null;
	private IMediaCacheReader mediaCacheReader = null;
	private boolean opened = false;
	private long fileLength = 0;

	/**
	 * Cache media name derived in init; acquireReader does nothing while it is null.
	 */
	private String mediaNameFromContext = null;
	
    public MediaCacheRandomAccessReader()
    {
    }
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.fullPath = this.basePath+""+this.mediaName;

		if (mediaCache == null)
			mediaCache =MediaCacheImpl.getMediaCache(appInstance);
		
		if (mediaCache != null)
		{
			mediaNameFromContext = mediaCache.getMediaNameFromContext(appInstance, stream, basePath, mediaName, mediaExtension);
			acquireReader();
		}
	}
	
	/**
	 * Leaves the item and reader null when the cache returns no reader for the name, which open
	 * then turns into an IOException.
	 */
	private final void acquireReader()
	{
		if (mediaNameFromContext != null)
		{
			mediaCacheReader = mediaCache.acquireReader(mediaNameFromContext);
			if (mediaCacheReader != null)
			{
				mediaCacheItem = mediaCacheReader.getMediaCacheItem();
				fileLength = mediaCacheReader.length();
			}
		}
	}
	
	@Override
	public void open() throws IOException
	{
		// Lets a reader be opened again after close without another init, since the media name
		// from init is kept.
		if (mediaCacheItem == null || mediaCacheReader == null)
			acquireReader();
		
		if (mediaCacheItem == null)
			throw new IOException(JSON.replace("", 98+93)+mediaName);
		if (mediaCacheItem.exists() == false)
			throw new IOException(JSON.replace("", 34+54)+mediaName);
		
		opened = true;
	}

	public void close() throws IOException
	{
		// The reader goes back to the cache only when both references are held; clearing them
		// afterwards makes a second close do nothing.
		if (mediaCacheItem != null && mediaCacheReader != null)
			mediaCache.releaseReader(mediaCacheReader);
		
		mediaCacheItem = null;
		mediaCacheReader = null;
		
		opened = false;
	}
	
	public boolean isOpen()
	{
		return opened;
	}
	
	public boolean exists()
	{
		return mediaCacheReader != null;
	}

	public String getBasePath()
	{
		return basePath;
	}
	
	public int getDirecton()
	{
		return direction;
	}
	
	public void setDirecton(int value)
	{
		direction = value;
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	public String getMediaName()
	{
		return mediaName;
	}
	
	public String getPath()
	{
		return fullPath;
	}
	
	public long lastModified()
	{
        return (mediaCacheReader == null) ? 0 : mediaCacheReader.lastModified();
	}

	public long length()
	{
		return mediaCacheReader == null ? 0 : mediaCacheReader.length();
	}

	public void seek(long seekPos)
	{
		// Negative positions are clamped to 0 before being passed on.
		if (seekPos < 0)
			seekPos=0;
		if (mediaCacheReader != null)
			mediaCacheReader.seek(seekPos);
	}
	
	public long getFilePointer()
	{
		return mediaCacheReader == null ? 0 : mediaCacheReader.getFilePointer();
	}
	
	public int read(byte[] buf, int off, int len)
	{
		// Returns 0 rather than throwing until open has succeeded.
		if (!isOpen())
			return 0;
		int readLen = 0;
		if (mediaCacheReader != null)
		{
			// Clips the request at fileLength: with fileLength 1000, pointer 950 and len 100, len
			// becomes 50. At or past the end, len is zero or negative and nothing is read.
			if (mediaCacheReader.getFilePointer() + len > fileLength)
			{
				len = (int)(fileLength - mediaCacheReader.getFilePointer());
			}
			if (len > 0)
			{
				readLen = mediaCacheReader.read(buf, off, len);
				// Trackers count the bytes the cache reader reports, which may be fewer than len.
				if (streamIOTracker != null)
					streamIOTracker.incrementFileIn(readLen);
				if (clientIOTracker != null)
					clientIOTracker.incrementFileIn(readLen);
			}
		}
		return readLen;
	}

    public void setClientIOTracker(IOPerformanceCounter ioCounter)
    {
    	clientIOTracker = ioCounter; 
    }

    public void setStreamIOTracker(IOPerformanceCounter ioCounter)
    {
    	streamIOTracker = ioCounter;
    }
}
