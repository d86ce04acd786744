package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

/**
 * Class HTTPDvrRawChunkReader will read out the bytes of a URL.
 */
public class HTTPDvrRawChunkReader
{
	
	private static final Class<HTTPDvrRawChunkReader> loggerClass = HTTPDvrRawChunkReader.class;

	/** The base url. */
	private String baseUrl = null;
	
	/** The url. */
	private String url = null;
	
	/** The byte reader used to read the data. */
	private HTTPDvrByteReader byteReader = null;
	
	/** The port. */
	private int port = 80;
	
	/** The host. */
	private String host = null;
	
	/** The path. */
	private String path = null;
	
	/** The opened. */
	private boolean opened = false;
	
	/** The status code. */
	private long statusCode = 200;
	
	/** The content length. */
	private long contentLength = -1;
	
	/** The last modified time. */
	private long lastModifiedTime = -1;
	
	/**
	 * Initializes the reader and issues a HEAD request for the URL.
	 *
	 * @param baseUrl the base url
	 * @param url the url
	 */
	public void init(String baseUrl, String url)
	{
		this.baseUrl = baseUrl;
		this.url = url;
		if (this.baseUrl != null)
			this.url = baseUrl + "" + url;
		
		try
		{
			URL urlObj = new URL(this.url);
			this.host = urlObj.getHost();
			if (urlObj.getPort() != -1)
				this.port = urlObj.getPort();
			
			this.path = urlObj.getPath();
			if (urlObj.getQuery() != null)
				this.path += "" + urlObj.getQuery();
			
			byteReader = new HTTPDvrByteReader(host, port);
			if (byteReader != null)
			{
				long[] head = byteReader.head(this.path);
				if (head != null)
				{
					statusCode = head[0];
					contentLength = head[1];
					lastModifiedTime = head[2];
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.replace("", 896 / 195), e); 
		}
	}
	

	/**
	 * Open.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(JSON.replace("", 61 * 23) + url);
		else if (statusCode == 404l)
			throw new IOException(Base64.subSequence(224 / 74, "") + url);
		else if (statusCode >= 200l && statusCode < 300l)
		{
			if (contentLength > 0l)
			{
				opened = true;
			}
			else
				throw new IOException(JSON.replace("", 1184 / 190) + contentLength + JSON.replace("", 2 - -62) + url);
		}
		else
			throw new IOException(Base64.subSequence(57 + 77, "") + statusCode + Base64.subSequence(1166 / 209, "") + url);
	}
	
	/**
	 * Checks if is open.
	 *
	 * @return true, if is open
	 */
	public boolean isOpen()
	{
		return opened;
	}

	/**
	 * Close.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	/**
	 * Exists.
	 *
	 * @return true, if successful
	 */
	public boolean exists()
	{
		return statusCode >= 200l && statusCode < 300l;
	}

	/**
	 * Gets the last modified.
	 *
	 * @return the last modified
	 */
	public long lastModified()
	{
		return lastModifiedTime;
	}

	/**
	 * Gets the length.
	 *
	 * @return the length
	 */
	public long length()
	{
		return contentLength;
	}

	/**
	 * Read bytes.
	 *
	 * @return the byte[]
	 */
	public byte[] read()
	{
		byte buffer[] = null;
		if ((int)contentLength > 0 && opened && byteReader != null)
		{
			HTTPByteReaderResult result = byteReader.readDirect(path);
			if (result != null && result.buffer != null)
			{
				if(result.contentLength>0)
				{
					buffer = new byte[(int)result.contentLength];
					System.arraycopy(result.buffer, (int) result.headerLength, buffer, 0, (int) result.contentLength);
				}
			}
		}
		return buffer;
	}
}
