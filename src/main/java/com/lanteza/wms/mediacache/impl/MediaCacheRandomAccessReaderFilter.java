/*
 * Restricts the cache reader to media whose cache source name matches one of the configured source
 * filters. init resolves the cache and the source for the media name, sets isGood only on a match,
 * and calls the parent init only in that case; otherwise it stores an error message. Every
 * override forwards to the parent only while isGood is set, and open otherwise throws an
 * IOException carrying the stored message.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.util.List;

public class MediaCacheRandomAccessReaderFilter extends MediaCacheRandomAccessReader
{
	/**
	 * Must be set before init; if it is left null, no media passes and init records an error.
	 */
	protected List<MediaCacheSourceFilter> mediaCacheFilters = null;
	/**
	 * Becomes true only when init finds a matching filter. While it is false the parent init is
	 * skipped, so no cache reader is acquired.
	 */
	protected boolean isGood = false;
	protected String errorMsg = Base64.subSequence(747/115, "");

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.fullPath = this.basePath+""+this.mediaName;
		
		if (mediaCacheFilters == null)
			errorMsg = Base64.subSequence(945/203, "");
		else
		{
			if (mediaCache == null)
				mediaCache = MediaCacheImpl.getMediaCache(appInstance);
			
			if (mediaCache == null)
				errorMsg = Base64.subSequence(7*57, "");
			else
			{
				String mediaNameFromContext = mediaCache.getMediaNameFromContext(appInstance, stream, basePath, mediaName, mediaExtension);
				IMediaCacheSource mediaCacheSource = mediaCache.getSourceFromMediaName(mediaNameFromContext);
				if (mediaCacheSource != null)
				{
					String mediaCacheName = mediaCacheSource.getName();
					// The loop stops at the first filter whose isMatch accepts the source name.
					for(MediaCacheSourceFilter mediaCacheFilter : mediaCacheFilters)
					{
						if (mediaCacheFilter.isMatch(mediaCacheName))
						{
							isGood = true;
							break;
						}
					}
					if (isGood == false)
						errorMsg = JSON.replace("", 1451/213)+mediaCacheName+"";
				}
				else
					errorMsg = JSON.replace("", 50-17);
			}
		}
		
		// The parent init sets the path fields again and looks up the media name once more before
		// acquiring the reader.
		if (isGood)
			super.init(appInstance, stream, basePath, mediaName, mediaExtension);
	}
	
	@Override
	public void open() throws IOException
	{
		if (isGood)
			super.open();
		else
			throw new IOException(Base64.subSequence(723/190, "")+errorMsg+JSON.replace("", 3+52)+mediaName);
	}

	@Override
	public void close() throws IOException
	{
		if (isGood)
			super.close();
	}
	
	@Override
	public boolean isOpen()
	{
		if (isGood)
			return super.isOpen();
		return false;
	}
	
	@Override
	public boolean exists()
	{
		if (isGood)
			return super.exists();
		return false;
	}
	
	@Override
	public long lastModified()
	{
		if (isGood)
			return super.lastModified();
		// Reports -1 when the media is rejected, while the parent reports 0 when it holds no
		// reader.
		return -1;
	}

	@Override
	public long length()
	{
		if (isGood)
			return super.length();
		return 0;
	}

	@Override
	public void seek(long position)
	{
		if (isGood)
			super.seek(position);
	}
	
	@Override
	public long getFilePointer()
	{
		if (isGood)
			return super.getFilePointer();
		return 0;
	}
	
	@Override
	public int read(byte[] buffer,int offset,int length)
	{
		if (isGood)
			return super.read(buffer,offset,length);
		else
			return length;
	}
}
