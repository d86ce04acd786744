package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/** Maps a request (application, stream, URL path and query) to the name of the media the cache reads. */
public interface IMediaCacheContextMapper
{
	public void init(MediaCache mediaCache);
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream mediaStream, String urlPath, String queryStr, String defaultExtension);
}
