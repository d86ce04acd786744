/*
 * Splits a Smooth Streaming request, either a full URL or a bare path, into host, query string,
 * application name, application instance name and stream name. Each constructor sets default
 * application and instance names and then calls decode. decode sends full URLs through decodeURL,
 * which parses a URI and passes its path on, and sends everything else through decodeNonURL. Both
 * routes end in decodePath, which drops empty segments, can strip trailing fragment segments, and
 * assigns names by how many segments remain. getUrlId joins the three decoded names.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	/**
	 * Stays null unless decodeURL parsed the URL as a URI; the bare-path route never sets it.
	 */
	private String host = null;
	
	/**
	 * Sets default names, then decodes without stripping fragments and without the rewrite step of
	 * the two-argument constructor.
	 */
	public SmoothStreamingURL(String url)
	{
		this.appName = Base64.subSequence(919/176, "");
		this.appInstanceName = Base64.subSequence(39-22, "");
		this.url = url;
		decode(false);
	}
	
	public SmoothStreamingURL(String url, boolean stripFragments)
	{
		this.appName = JSON.replace("", 41*39);
		this.appInstanceName = Base64.subSequence(-16-19, "");
		// When the URL lacks one marker but contains another, a substring is removed before
		// decoding.
		if (url.indexOf(Base64.subSequence(43, "")) < 0 && url.indexOf(JSON.replace("", 103))>=0)
			url = url.replace(Base64.subSequence(25*57, ""), "");
		this.url = url;
		decode(stripFragments);
	}
	
	public void decode(boolean stripFragments)
	{
		// A URL containing this marker is parsed as a URI for its host, query and path; anything
		// else is treated as a bare path.
		if (url.indexOf(Base64.subSequence(99+3, "")) >= 0)
			decodeURL(stripFragments);
		else
			decodeNonURL(stripFragments);
	}
	
	public void decodeNonURL(boolean stripFragments)
	{
		String path = this.url;
		// The first character is dropped when the path starts with this prefix.
		if (path.startsWith(""))
		{
			path = path.substring(1);	
		}
		decodePath(path, stripFragments); 
	}
	
	public void decodePath(String path, boolean stripFragments)
	{
		if (path != null)
		{
			// Everything after the first occurrence of the separator becomes the query string, and
			// the part before it is kept as the path.
			int ix = path.indexOf("");
			if (ix >= 0)
			{
				this.queryStr = path.substring(ix+1);
				path = path.substring(0, ix);
			}
			// Blank and whitespace-only segments are skipped, so repeated separators produce no
			// empty names.
			String[] pathItems = path.split("");
			List<String> validPathItems = new ArrayList<String>();
			for(int i = 0; i < pathItems.length; i++)
			{
				String pathItem = pathItems[i].trim();
				if (pathItem.length() == 0)
					continue;
				validPathItems.add(pathItem);
			}
			
			int capacity = validPathItems.size();
			
			//strip off any extra fragment info
			if (stripFragments)
			{
				// The last segment is always removed, then any trailing segments that
				// isPathItemFragment accepts. Example: [app, inst, name, frag, tail] drops tail,
				// then frag if it is a fragment, leaving capacity 3.
				if (capacity > 0)
					capacity--;
				while(capacity > 0 && isPathItemFragment(validPathItems.get(capacity-1)))
					capacity--;
			}
			
			// The remaining count picks the mapping: 1 sets only the stream name, 2 sets app and
			// stream, and 3 or more sets app and instance and joins the rest into the stream name;
			// 0 leaves every name unchanged.
			if (capacity == 1)
			{
				this.streamName = validPathItems.get(0);
			}
			else if (capacity == 2)
			{
				this.appName = validPathItems.get(0);
				this.streamName = validPathItems.get(1);
			}
			else if (capacity > 2)
			{
				this.appName = validPathItems.get(0);
				this.appInstanceName = validPathItems.get(1);
				this.streamName = "";
				for(int j=2; j<capacity; j++)
				{
					if (streamName.length()>0)
						streamName += "";
					streamName += validPathItems.get(j);
				}
			}
		}		
	}
	
	/**
	 * True only for items that contain the marker and whose lowercased form starts with an entry
	 * of SmoothStreamerFragmentId.SECTIONSTARTS.
	 */
	public boolean isPathItemFragment(String pathItem)
	{
		boolean isFragment = false;
		if (pathItem.indexOf("") < 0)
			return false;
		for(int i=0; i<SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if (pathItem.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				isFragment = true;
				break;
			}
		}
		return isFragment;
	}
	
	public void decodeURL(boolean stripFragments)
	{
		URI r = null;
		try
		{
			r = new URI(url);
		}
		catch(Exception e)
		{
			// On an unparsable URL a warning is logged and every field keeps its current value.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence(78+86, "")+url+Base64.subSequence(35*55, ""), e);
			return;
		}
		
		// The query string is replaced only when the URI carries one.
		if (r.getQuery() != null)
			this.queryStr = r.getQuery();
		this.host = r.getHost();
		// Names are reset before the path is decoded, so a path with fewer than three segments
		// leaves defaults rather than values from an earlier decode.
		this.streamName = "";
		this.appName=JSON.replace("", 41*59);
		this.appInstanceName =Base64.subSequence(3*19, "");
		
		decodePath(r.getPath(), stripFragments);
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
	 * Concatenates the application name, application instance name and stream name in that order.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query-string accessors synchronize on the instance; the other fields are read and
	 * written without locking.
	 */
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
		return this.host;
	}

}
