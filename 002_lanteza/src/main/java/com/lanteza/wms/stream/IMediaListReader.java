package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IMediaListReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpSession);
	public void setMediaReaderItem(MediaReaderItem item);
	public String getMediaExtension();
	public IHTTPStreamerSession getHTTPStreamerSession();
	public void setHTTPStreamerSession(IHTTPStreamerSession httpSession);
}

