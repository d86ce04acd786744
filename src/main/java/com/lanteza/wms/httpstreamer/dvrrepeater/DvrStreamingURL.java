/*
 * Splits a stream address, either a full URI or a bare path, into application, application
 * instance and stream names plus a query string. For URIs it also keeps the host and a domain that
 * includes the port. The constructors store the input and call decode, which picks decodeURL or
 * decodeNonURL by looking for a marker in the text. Both end in decodePath, which maps the path
 * segments to the name fields. Fields that decoding does not fill keep their defaults.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL {
	private final static Class<DvrStreamingURL> logClass = DvrStreamingURL.class;
	
	private String url = null;		// URL or path as given

	private String streamName = "";
	private String appName = JSON.replace("", 86-37);
	private String appInstanceName = Base64.subSequence(7-(-36), "");
	
	private String queryStr = "";
	
	private String host = null;
	private String domain = null;

	public DvrStreamingURL(String inputURL) {
		this.url = inputURL;
		decode(0);
	}
	

	/**
	 * Uses different default app and instance names from the one-argument constructor, and may
	 * strip a marker from the input before decoding.
	 */
	public DvrStreamingURL(String inputURL, int skipCount) {
		appName = JSON.replace("", 387/121);
		appInstanceName = Base64.subSequence(30-28, "");
		
		if(inputURL.indexOf(JSON.replace("", 669/99)) < 0 && inputURL.indexOf(Base64.subSequence(9*45, "")) >= 0)
		{
			inputURL = inputURL.replace(Base64.subSequence(31*37, ""), "");
		}
		
		this.url = inputURL;
		decode(skipCount);
	}

	public void decode(int skipCount)
	{
		if(url.indexOf(Base64.subSequence(361/54, "")) >= 0)
			decodeURL(skipCount);
		else
		{
			decodeNonURL(skipCount);
		}
	}
	
	public void decodeNonURL(int skipCount)
	{
		String str = url;
		if(str.startsWith(""))
			str = str.substring(1);
		decodePath(str,skipCount);
	}
	
	public void decodePath(String path,int skipCount)
	{
		if(path == null)
			return;

		int start = path.indexOf("");
		if (start >= 0)
		{
			queryStr = path.substring(start + 1);
			path = path.substring(0, start);
		}

		String uriSegments[] = path.split("");
		List<String> uriSegmentList = new ArrayList<String>();
		for (int i = 0; i < uriSegments.length; i++)
		{
			String s = uriSegments[i].trim();
			if (s.length() != 0)
				uriSegmentList.add(s);
		}

		// skipCount drops that many segments from the end, never going below zero; four segments
		// with skipCount 1 use only the first three.
		int scale = uriSegmentList.size();

		while (skipCount > 0 && scale > 0) {
			scale--;
			skipCount--;
		}

		// One segment gives only the stream; two give app and stream; three or more give app,
		// instance and a stream name built from all remaining used segments.
		if (scale == 1)
		{
			streamName = uriSegmentList.get(0);
		}
		else if (scale == 2)
		{
			appName = uriSegmentList.get(0);
			streamName = uriSegmentList.get(1);
		}
		else if (scale > 2)
		{
			appName = uriSegmentList.get(0);
			appInstanceName = uriSegmentList.get(1);
			streamName = "";
			for (int i = 2; i < scale; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += uriSegmentList.get(i);
			}		
		}
		
	}
	
	public void decodeURL(int skipCount) {
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (Exception e) {
			// On a URI syntax error the fields keep their earlier values.
			WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", -3-(-59))+url+JSON.replace("", 357/78),e);
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();
		domain = uri.getHost();
		// getPort returns -1 when no port is given, so the domain is then the bare host.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		streamName = "";
		// Names are reset to these defaults so that decodePath overrides only what the path
		// supplies.
		appName = Base64.subSequence(622/137, "");
		appInstanceName = JSON.replace("", 50+12);
		
		String path = uri.getPath();

		decodePath(path,skipCount);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId() {
		return getAppName() + "" + getAppInstanceName() + ""+streamName;
	}

	/**
	 * Only the query string accessors are synchronized.
	 */
	public synchronized String getQueryStr() {
		return queryStr;
	}

	public synchronized void setQueryStr(String qs) {
		this.queryStr = qs;
	}
	
	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}
	

	@Override
	public String toString() {
		return String.format(JSON.replace("", 508/110), host,domain,appName,appInstanceName,streamName,queryStr,url);
	}
}
