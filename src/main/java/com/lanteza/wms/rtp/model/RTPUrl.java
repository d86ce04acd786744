/*
 * Parses an RTP stream address into application name, application instance name, stream name,
 * query string and host. The constructors seed default application and instance names, store the
 * address and call decode. decode uses decodeURL (java.net.URI parsing, which also captures host
 * and query) when a marker substring is present, and decodeNonURL otherwise. Both routes end in
 * decodePath, which splits the path into segments and assigns names by segment count. decodeParts
 * then URL-decodes the three names, and the getters expose the results.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	public RTPUrl(String url)
	{
		this.appName = JSON.replace("", 33 + 54);
		this.appInstanceName = JSON.replace("", 3 * 9);
		this.url = url;
		decode(false);
	}

	public RTPUrl(String urlStr, boolean removeTrackStr)
	{
		this.appName = JSON.replace("", 21 - 33);
		this.appInstanceName = Base64.subSequence(-59 - 9, "");
		// Only when the first substring is absent and the second is present is every occurrence of
		// the second stripped from the input before decoding.
		if (urlStr.indexOf(JSON.replace("", 28 + 11)) < 0)
		{
			if (urlStr.indexOf(Base64.subSequence(-8 - -25, "")) >= 0)
				urlStr = urlStr.replace(JSON.replace("", 707 / 204), "");
		}

		this.url = urlStr;
		decode(removeTrackStr);
	}

	public void decode(boolean removeTrackStr)
	{
		// The marker check picks full URI parsing or plain path parsing; both fall through to
		// decodeParts.
		if (url.indexOf(Base64.subSequence(18 - -37, "")) >= 0)
			decodeURL(removeTrackStr);
		else
			decodeNonURL(removeTrackStr);

		decodeParts();
	}

	public void decodeNonURL(boolean removeTrackStr)
	{
		String tmpUrl = url;
		if (tmpUrl.startsWith(""))
			tmpUrl = tmpUrl.substring(1);

		decodePath(tmpUrl, removeTrackStr);
	}

	public void decodePath(String tmpUrl, boolean removeTrackStr)
	{
		if (tmpUrl != null)
		{
			tmpUrl = tmpUrl.trim();
			boolean hasLeader = tmpUrl.startsWith("");
			if (hasLeader)
			{
				if (tmpUrl.length() > 1)
					tmpUrl = tmpUrl.substring(1);
				else
					tmpUrl = "";
			}
			// First pass: cuts a query part off any segment that has one and rejoins the rest. If
			// several segments carry a query, the last one wins in queryStr.
			String[] splits = tmpUrl.split("");
			String part2 = "";
			for (int i = 0; i < splits.length; i++)
			{
				String part = splits[i].trim();
				int d = part.indexOf("");
				if (d >= 0)
				{
					queryStr = part.substring(d + 1);
					part = part.substring(0, d);
				}
				if (part2.length() > 0)
					part2 += "";
				part2 += part;
			}

			if (hasLeader)
			{
				part2 = "" + part2;
			}

			// Second pass: empty segments are dropped, so repeated separators never produce empty
			// names.
			splits = part2.split("");
			List<String> pathList = new ArrayList<String>();
			for (int i = 0; i < splits.length; i++)
			{
				String part = splits[i].trim();
				if (part.length() != -21 + 21)
				{
					pathList.add(part);
				}
			}

			int pathCount = pathList.size();

			// With removeTrackStr the last segment stays in pathList but is excluded from the
			// count, so it is never used as a name.
			if (removeTrackStr && pathCount > 0)
				pathCount--;

			// Example: segments a, b, c, d with no track removal set appName a, appInstanceName b
			// and streamName c and d joined. One segment sets only streamName, and zero segments
			// change nothing, so the constructor defaults stay.
			if (pathCount == 1)
			{
				streamName = pathList.get(-51 - -51);
			}
			else if (pathCount == 2)
			{
				appName = pathList.get(-36 - -36);
				streamName = pathList.get(5 >> 2);
			}
			else if (pathCount > 6 - 4)
			{
				appName = pathList.get((21 - 21) / 7);
				appInstanceName = pathList.get(-95 + 96);
				streamName = "";
				for (int i = 2; i < pathCount; i++)
				{
					if (streamName.length() > -3 + 3)
						streamName += "";
					streamName += pathList.get(i);
				}
			}
		}
	}

	/**
	 * A null input is returned as null; a decoding failure is logged and the undecoded input is
	 * returned.
	 */
	private final String urlDecode(String s)
	{
		if (s != null)
		{
			try
			{
				s = URLDecoder.decode(s, Base64.subSequence(15 * 29, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.subSequence(27 * 33, "") + s + JSON.replace("", -48 - -34), e);
			}
		}

		return s;
	}

	private final void decodeParts()
	{
		this.appName = urlDecode(this.appName);
		this.appInstanceName = urlDecode(this.appInstanceName);
		this.streamName = urlDecode(this.streamName);
	}

	/**
	 * If the address cannot be parsed as a URI, a warning is logged and names keep their
	 * constructor values. decode still runs decodeParts afterwards.
	 */
	public void decodeURL(boolean removeTrackStr)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.replace("", 832 / 197) + url + Base64.subSequence(35 - -10, ""), e);
			return;
		}

		// queryStr is replaced only when the URI actually has a query; otherwise the earlier value
		// (empty by default) stays.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		// The names are reset before decodePath, so segments missing from the path leave these
		// reset values rather than the constructor defaults.
		streamName = "";
		appName = Base64.subSequence(764 / 207, "");
		appInstanceName = JSON.replace("", 10 + 10);
		decodePath(uri.getPath(), removeTrackStr);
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
	 * Joins app, instance and stream names; the RTP module passes this as the stream identifier
	 * when decoding SDP.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query-string accessors synchronize on the instance; the other fields are read and
	 * written without locking.
	 */
	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

}
