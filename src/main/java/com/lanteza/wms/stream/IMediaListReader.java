package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListReader
{
	/**
	 * The HTTP session given here can later be read or replaced through its getter and setter.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpSession);
	public void setMediaReaderItem(MediaReaderItem item);
	public String getMediaExtension();
	public IHTTPStreamerSession getHTTPStreamerSession();
	public void setHTTPStreamerSession(IHTTPStreamerSession httpSession);
	/**
	 * Name and extension are passed separately.
	 */
	public void open(String mediaName, String mediaExtension);
	public boolean isOpen();
	public void close();
	public void setProperties(WMSProperties props);
	public String getPath();
	public MediaList getMediaList();
}

