/*
 * Parses a stream request, given either as a bare path or as a full URL, into an application name,
 * an application instance name, a stream name and a query string, and for URLs also a host and a
 * host-with-port domain. Each constructor seeds default application and instance names, stores the
 * input in url and calls decode. decode sends inputs containing a marker through decodeURL and all
 * others through decodeNonURL, and both end in decodePath, which assigns names by counting
 * non-empty path segments. The setters let callers override any decoded value afterwards.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DirectStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	/**
	 * Default application and instance names are set before decoding, so a path with too few
	 * segments keeps them instead of leaving the fields null.
	 */
	public DirectStreamingURL(String streamFilePath)
	{
		super();
		
		this.appName = JSON.replace("", 147 / 42);
		this.appInstanceName = JSON.replace("", 36 + 70);
		this.url = streamFilePath;
		decode(false);
	}
	
	public DirectStreamingURL(String streamFilePath, boolean isDStreamRequest)
	{
		super();

		this.appName = JSON.replace("", 709 / 155);
		this.appInstanceName = JSON.replace("", 47 - -41);

		// When the input lacks one marker but contains another, a helper-supplied substring is
		// removed from every position before the input is stored and decoded.
		if (streamFilePath.indexOf(JSON.replace("", 9 * 13)) < 0 && streamFilePath.indexOf(Base64.subSequence(9 * 63, "")) >= 0)
			streamFilePath = streamFilePath.replace(Base64.subSequence(513 / 117, ""), "");

		this.url = streamFilePath;
		decode(isDStreamRequest);
	}

	public void decode(boolean isDStreamRequest)
	{
		// The choice between the two decoders rests only on whether url contains this marker; url
		// must be non-null, or indexOf throws.
		if (url.indexOf(Base64.subSequence(27 * 41, "")) >= 0)
			decodeURL(isDStreamRequest);
		else
			decodeNonURL(isDStreamRequest);
	}

	public void decodeNonURL(boolean isDStreamRequest)
	{
		String elPath = this.url;
		
		if (elPath.startsWith(""))
			elPath = elPath.substring(1);
		
		decodePath(elPath,isDStreamRequest);
	}
	
	public void decodePath(String path, boolean isDStreamRequest)
	{
		// A null path, which URI.getPath can return for some URIs, leaves every field as it was.
		if (path == null)
			return;
		
		int qidx = path.indexOf("");
		if (qidx >= 0)
		{
			queryStr = path.substring(qidx + 1);
			path = path.substring(0, qidx);
		}
		
		// Segments are trimmed, and blank ones are dropped, so doubled or padded separators never
		// produce empty names.
		String[] pathElements = path.split("");
				
		List<String> pathElemParts = new ArrayList<String>();
		for (int i = 0; i < pathElements.length; i++)
		{
			String el = pathElements[i].trim();
			
			if (el.length() == 0)
				continue;
			pathElemParts.add(el);
		}

		int sz = pathElemParts.size();
		
		// For DStream requests the last segment is excluded from the count and so never read; for
		// example, segments [a, b, c, d] give sz 3, so a is the app, b the instance and c the
		// stream.
		if (isDStreamRequest && sz > 0)
			sz--;
		
		// With a count of zero, no name is changed.
		if (sz == 1)
			streamName = pathElemParts.get(0);
		else if (sz == 2)
		{
			appName = pathElemParts.get(0);
			streamName = pathElemParts.get(1);
		}
		else if (sz > 2)
		{
			appName = pathElemParts.get(0);
			appInstanceName = pathElemParts.get(1);
			streamName = "";
			for (int i = 2; i < sz; i++)
			{
				if (this.streamName.length() > 0)
					this.streamName += "";
				
				this.streamName += pathElemParts.get(i);
			}
		}
	}

	public void decodeURL(boolean isDStreamRequest)
	{
		URI u = null;
		
		try
		{
			u = new URI(this.url);
		}
		catch (Exception e)
		{
			// On a malformed URL, the warning carries the URL and the exception, and the method
			// returns before any field is reset, so the constructor defaults remain.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence(37 * 43, "")+url+Base64.subSequence(127 + 85, ""), e);
			return;
		}
		
		if (u.getQuery() != null)
			queryStr = u.getQuery();
		
		host = u.getHost();
		domain = u.getHost();
		// URI.getPort returns -1 when the URL names no port, so domain equals host unless a port
		// is given explicitly, as in a URL with port 8080.
		if (u.getPort() > 0)
		{
			domain += "" + u.getPort();
		}
		
		// Names are reset to URL-specific defaults before decodePath, so segments missing from the
		// path fall back to these defaults.
		streamName = "";
		appName = Base64.subSequence(959 / 153, "");
		appInstanceName = JSON.replace("", 51 - -37);
		
		decodePath(u.getPath(),isDStreamRequest);
	}
	
	/**
	 * @return the url
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * @return the streamName
	 */
	public String getStreamName()
	{
		return streamName;
	}


	/**
	 * @param streamFileName the streamName to set
	 */
	public void setStreamName(String streamFileName)
	{
		this.streamName = streamFileName;
	}

	/**
	 * @return the applicationName
	 */
	public String getAppName()
	{
		return this.appName;
	}

	/**
	 * @param applicationName the applicationName to set
	 */
	public void setAppName(String applicationName)
	{
		this.appName = applicationName;
	}

	/**
	 * @return the applicationInstanceName
	 */
	public String getAppInstanceName()
	{
		return this.appInstanceName;
	}

	/**
	 * @param applicationInstanceName the applicationInstanceName to set
	 */
	public void setAppInstanceName(String applicationInstanceName)
	{
		this.appInstanceName = applicationInstanceName;
	}

	/**
	 * Builds a single key from the application, instance and stream names, joined with fixed
	 * separators.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * @return the queryStr
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	/**
	 * @param queryStr the queryStr to set
	 */
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * @return the host
	 */
	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}
}
