package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.IGenericPoolFactory;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

/** Makes the HTTP byte readers an HTTP media cache item pools for one origin host (a class name in the source's properties may replace it). */
public interface IMediaCacheItemHTTPReaderFactory extends IGenericPoolFactory<IMediaCacheHTTPByteReader>
{
	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);
	public void setDestinationAddress(String host, int port);
	public void setProxyAddress(String host, int port);
	public void setRequestFullURL(boolean requestFullURL);
	public void setReadTimeout(int readTimeout);
	public void setConnectionTimeout(int connectionTimeout);
	public void setReadRetries(int readRetries);
	public void setSendBufferSize(int sendBufferSize);
	public void setReceiveBufferSize(int receiveBufferSize);
	public void addProperties(WMSProperties properties);
	/**
	 * Called after the setters. The default factory does nothing here; its create() reads the
	 * values set so far each time it runs.
	 */
	public void init();
}
