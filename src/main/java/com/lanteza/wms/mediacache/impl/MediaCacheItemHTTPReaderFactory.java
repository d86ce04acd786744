package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

/** The default factory of HTTP byte readers: a MediaCacheHTTPByteReader set up with the item source's connection settings. */
public class MediaCacheItemHTTPReaderFactory implements IMediaCacheItemHTTPReaderFactory
{
	protected IMediaCacheItem mediaCacheItem = null;
	protected String host = null;
	/**
	 * Port stays 80 and host stays null until setDestinationAddress is called; both go to each
	 * reader as they are.
	 */
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 0;
	protected boolean requestFullURL = false;
	protected int readTimeout = MediaCacheHTTPByteReader.TIMEOUT;
	protected int connectionTimeout = MediaCacheHTTPByteReader.TIMEOUT;
	/**
	 * Passed to each reader as its max retries.
	 */
	protected int readRetries = 3;
	protected int sendBufferSize = MediaCacheHTTPByteReader.SENDBUFFERSIZE;
	protected int receiveBufferSize = MediaCacheHTTPByteReader.RECEIVEBUFFERSIZE;
	protected WMSProperties properties = new WMSProperties();

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public void setProxyAddress(String host, int port)
	{
		this.proxyHost = host;
		this.proxyPort = port;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadRetries(int readRetries)
	{
		this.readRetries = readRetries;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	/**
	 * A null argument is ignored, and each call adds to what earlier calls put.
	 */
	public void addProperties(WMSProperties properties)
	{
		if (properties != null)
			this.properties.putAll(properties);
	}

	/**
	 * Nothing to prepare, since create() reads the fields on each call.
	 */
	public void init()
	{
	}

	/**
	 * A new reader is built on every call, so a setting changed on the factory affects only
	 * readers made afterwards. Properties go in first and init() runs last, after every setting.
	 * The proxy is set only when a proxy host was given.
	 */
	public IMediaCacheHTTPByteReader create()
	{
		MediaCacheHTTPByteReader reader = new MediaCacheHTTPByteReader();
		reader.addProperties(properties);
		reader.setDestinationAddress(host, port);
		if (proxyHost != null)
			reader.setProxyAddress(proxyHost, proxyPort);
		reader.setRequestFullURL(requestFullURL);
		reader.setReadTimeout(readTimeout);
		reader.setConnectionTimeout(connectionTimeout);
		reader.setMaxRetries(readRetries);
		reader.setSendBufferSize(sendBufferSize);
		reader.setReceiveBufferSize(receiveBufferSize);
		reader.init();
		return reader;
	}
}
