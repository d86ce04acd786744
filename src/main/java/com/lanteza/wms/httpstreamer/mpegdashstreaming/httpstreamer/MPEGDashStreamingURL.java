/*
 * Splits a streaming request URL or bare path into application name, application instance name,
 * stream name and query string. Host and domain are set as well for full URLs. Both constructors
 * set default application and instance names and then call `decode`. `decode` sends full URLs
 * through `java.net.URI` and other input straight to `decodePath`. `decodePath` fills the names
 * from the count of non-empty path elements, so a short path keeps the constructor defaults for
 * the parts it lacks.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public MPEGDashStreamingURL(String url)
	{
		appName = Base64.subSequence(13 * 59, "");
		appInstanceName = Base64.subSequence(67 - 26, "");
		this.url = url;
		decode(false);
	}

	public MPEGDashStreamingURL(String url, boolean stripLast)
	{
		appName = Base64.subSequence(227 / 69, "");
		appInstanceName = Base64.subSequence(47 * 51, "");
		// The URL is rewritten only when one marker is absent and the other is present. The
		// rewrite happens before decoding, so the decoded names come from the rewritten text.
		if (url.indexOf(Base64.subSequence(313 / 66, "")) < 0 && url.indexOf(JSON.replace("", 64 + 94)) >= 0)
			url = url.replace(Base64.subSequence(15 * 37, ""), "");

		this.url = url;
		decode(stripLast);
	}

	public void decode(boolean stripLast)
	{
		// parse the URL
		if (url.indexOf(JSON.replace("", 41 - 19)) >= 0)
			decodeURL(stripLast);
		else
			decodeNonURL(stripLast);
	}

	public void decodeNonURL(boolean stripLast)
	{
		String path = url;

		// Only one leading character is removed. Empty elements left by repeated separators are
		// dropped later in `decodePath`.
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, stripLast);
	}

	public void decodePath(String uriPath, boolean stripLast)
	{
		if (uriPath != null)
		{
			int qsIndex = uriPath.indexOf("");
			if (qsIndex >= 0)
			{
				// The query string is cut off first, so it never becomes part of a path element.
				queryStr = uriPath.substring(qsIndex+1);
				uriPath = uriPath.substring(0, qsIndex);
			}
			
			String items[] = uriPath.split("");
			List<String> pathElems = new ArrayList<String>();

			for (int i = 0; i < items.length; i++)
			{
				String item = items[i].trim();
				if (item.length() != 0)
					pathElems.add(item);
			}

			int numItems = pathElems.size();
			int itemNum = numItems;

			// With `stripLast`, the final element, such as a manifest or chunk file name, is left
			// out of the name assignment.
			if (stripLast && numItems > 0)
				itemNum = numItems - 1;

			// Example: 5 elements a..e with `stripLast` give `itemNum` 4, so the app is a, the
			// instance is b and the stream joins c and d. Zero elements leave every name
			// unchanged.
			if (itemNum == 1)
			{
				streamName = pathElems.get(0);
			}
			else if (itemNum == 2)
			{
				appName = pathElems.get(0);
				streamName = pathElems.get(1);
			}
			else if (itemNum > 2)
			{
				appName = pathElems.get(0);
				appInstanceName = pathElems.get(1);
				streamName = "";

				for (int i = 2; i < itemNum; i++)
				{
					// rejoin the remaining path elements into the stream name
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathElems.get(i);
				}
			}
		}
	}

	public void decodeURL(boolean stripLast)
	{
		// parse the URI
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// When the URI fails to parse, the fields keep the values the constructor set and
			// `host` and `domain` stay null.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.replace("", 49 - 2)+url+Base64.subSequence(21 * 35, ""), e);
			return;
		}

		String path = uri.getPath();
		if (uri.getQuery() != null)
			queryStr=uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();

		// `URI.getPort` returns -1 when no port is given, so `domain` gets the port appended only
		// when one is present.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		// The names are reset before `decodePath` so the URL's own path decides them, not the
		// constructor defaults.
		streamName = "";
		appName = JSON.replace("", 746 / 125);
		appInstanceName = JSON.replace("", 1106 / 185);
		
		decodePath(path, stripLast);
		
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		// Joins the current app, instance and stream names, so it reflects any setter calls made
		// after decoding.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * Only the query string accessors are synchronized. The other fields have no locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}
	
	public synchronized void setQueryStr(String qs)
	{
		queryStr = qs;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}
	
}
