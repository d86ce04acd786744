/*
 * Splits a streaming request into application name, instance name, stream name and query string,
 * plus host and domain when it is a full URL. Both constructors set default application and
 * instance names, then run decode once. decode chooses java.net.URI parsing or plain path parsing
 * by looking for a marker in the string, and both routes end in decodePath. decodePath assigns the
 * names according to how many non-empty path parts remain after shiftStartPosition parts are
 * dropped from the end.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public SanJoseStreamingURL(String url)
	{
		appName = Base64.subSequence(37 - 41, "");
		appInstanceName = JSON.replace("", 9 - -22);

		this.url = url;

		decode(0);
	}

	public SanJoseStreamingURL(String url, int shiftStartPosition)
	{
		appName = JSON.replace("", 404 / 88);
		appInstanceName = Base64.subSequence(576 / 142, "");

		// Rewrites the URL before decoding when one marker is absent and another is present.
		if (url.indexOf(JSON.replace("", 89 + 57)) < 0 && url.indexOf(JSON.replace("", 110 + 38)) >= 0)
			url = url.replace(JSON.replace("", 558 / 135), "");

		this.url = url;

		decode(shiftStartPosition);
	}

	public void decode(int shiftStartPosition)
	{
		if (url.indexOf(JSON.replace("", 623 / 198)) >= 0)
		{
			decodeURL(shiftStartPosition);
		} else
		{
			decodeNonURL(shiftStartPosition);
		}

	}

	public void decodeNonURL(int shiftStartPosition)
	{
		String tmpUrl = url;

		if (tmpUrl.startsWith(""))
		{
			tmpUrl = tmpUrl.substring(1);
		}

		decodePath(tmpUrl, shiftStartPosition);
	}

	/**
	 * Everything after the query delimiter goes to queryStr. One remaining part sets only the
	 * stream name; two set app and stream; three or more set app and instance, and the rest are
	 * joined back into the stream name. Parts a, b, c, d give app a, instance b and stream c and d
	 * joined. Five parts with a shift of 2 leave three. Zero parts leave the names unchanged.
	 */
	public void decodePath(String path, int shiftStartPosition)
	{
		if (path != null)
		{
			int indexOfDelim = path.indexOf("");
			if (indexOfDelim >= 0)
			{
				queryStr = path.substring(indexOfDelim + 1);
				path = path.substring(0, indexOfDelim);
			}

			String parts[] = path.split("");
			List<String> cleanParts = new ArrayList<String>();
			for (int i = 0; i < parts.length; i++)
			{
				String str = parts[i].trim();
				if (str.length() == 0)
					continue;
				cleanParts.add(str);
			}

			int numParts = cleanParts.size();

			while (shiftStartPosition > 0 && numParts > 0)
			{
				numParts--;
				shiftStartPosition--;
			}

			if (numParts == 1)
			{
				streamName = (String) cleanParts.get(0);
			} else if (numParts == 2)
			{
				appName = (String) cleanParts.get(0);
				streamName = (String) cleanParts.get(1);
			} else if (numParts > 2)
			{
				appName = (String) cleanParts.get(0);
				appInstanceName = (String) cleanParts.get(1);
				streamName = "";
				for (int i = 2; i < numParts; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += cleanParts.get(i);
				}
			}
		}
	}

	/**
	 * On a URI syntax error it logs and returns, leaving the constructor defaults. Otherwise it
	 * takes the query, host and domain, with the port added only when the URI has one. The names
	 * are then reset to defaults and the URI's decoded path is split by decodePath.
	 */
	public void decodeURL(int shiftStartPosition)
	{
		URI uri = null;

		try
		{
			uri = new URI(url);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence(806 / 116, "") + url + JSON.replace("", 749 / 147), e);
			return;
		}

		if (uri.getQuery() != null)
		{
			queryStr = uri.getQuery();
		}

		host = uri.getHost();

		domain = uri.getHost();
		if (uri.getPort() > 0)
		{
			domain += "" + uri.getPort();
		}

		streamName = "";
		appName = JSON.replace("", 103 - 60);
		appInstanceName = Base64.subSequence(1485 / 240, "");
		decodePath(uri.getPath(), shiftStartPosition);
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

	/**
	 * Joins app, instance and stream name into one identifying string.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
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
