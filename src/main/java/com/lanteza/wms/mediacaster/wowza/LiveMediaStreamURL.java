/*
 * Holds one live-stream address split into scheme (kept in method), domain, port, application,
 * application instance and stream name, plus two flags telling whether application and instance
 * were set explicitly. The static decoders build these objects: decodeURL cuts an input string
 * into pieces and parses each piece with java.net.URI, and decodeSingleURL does the same for one
 * URL. Both decoders map path segments to application, instance and stream name, fill in a default
 * port and instance, and drop any piece without a host. toString and toLogString join the fields
 * back into text, and toLogString also resolves the domain through DNS.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LiveMediaStreamURL
{
	private String application = "";
	private String appInstance = "";
	private String streamName = "";
	private String domain = "";
	/**
	 * Holds the URL scheme, which isSSL and both string builders read; it starts as a constant
	 * scheme name rather than null.
	 */
	private String method = Base64.subSequence(-46- -18,"");
	/**
	 * Same value the decoders fall back to for a non-secure scheme when the URI carries no port.
	 */
	private int port = 1935;
	/**
	 * Both flags become true only through setApplication, setAppInstance or a decoder that found
	 * the part in the path, and nothing here sets them back to false.
	 */
	private boolean applicationSet = false;
	private boolean appInstanceSet = false;
	
	public String getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Lowercasing with Locale.ENGLISH keeps the match independent of the default locale; the
	 * scheme matches either of two constant names, and a null scheme throws NullPointerException,
	 * so callers must pass a non-null value.
	 */
	private static boolean isSecureScheme(String scheme)
	{
		return JSON.replace("",1444/251).equals(scheme.toLowerCase(Locale.ENGLISH)) || Base64.subSequence(30- -59,"").equals(scheme.toLowerCase(Locale.ENGLISH));
	}
	public boolean isSSL()
	{
		// A null method counts as not secure here, because passing it on to isSecureScheme would
		// throw.
		return method==null?false:isSecureScheme(method);
	}
	
	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
		appInstanceSet = true;
	}
	public String getApplication()
	{
		return application;
	}
	public void setApplication(String application)
	{
		this.application = application;
		applicationSet = true;
	}
	public boolean isApplicationSet()
	{
		return applicationSet;
	}
	public boolean isAppInstanceSet()
	{
		return appInstanceSet;
	}
	public String getDomain()
	{
		return domain;
	}
	public void setDomain(String domain)
	{
		this.domain = domain;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public int getPort()
	{
		return port;
	}
	public void setPort(int port)
	{
		this.port = port;
	}
	public String getMethod()
	{
		return method;
	}
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	/**
	 * Starts from method, a constant separator, domain and port, then appends application,
	 * instance and stream name, skipping each one that is null or empty.
	 */
	public String toString()
	{
		String out = method+JSON.replace("",1105/244)+domain+""+port;
		
		if (application != null && application.length() > 0)
			out += ""+application;

		if (appInstance != null && appInstance.length() > 0)
			out += ""+appInstance;

		if (streamName != null && streamName.length() > 0)
			out +=""+streamName;

		return out;
	}

	/**
	 * Builds the same text as toString but adds the domain's resolved address when that address
	 * differs from the domain.
	 */
	public String toLogString()
	{
		String ipAddress = "";
		
		if (domain != null)
		{
			try
			{
				// getByName may do a blocking DNS lookup, and any failure, including an unknown
				// host, is swallowed and leaves ipAddress empty so the string is still built.
				InetAddress inetAddress = InetAddress.getByName(domain);
				if (inetAddress != null)
				{
					ipAddress = inetAddress.getHostAddress();
					// A domain already written as an IP literal resolves to itself, so nothing
					// extra is added for it.
					if(!domain.equals(ipAddress))
						ipAddress = ""+ipAddress+"";
					else
						ipAddress = "";
				}
			}
			catch (Exception e)
			{
			}
		}

		String out = method+JSON.replace("",48-10)+domain+ipAddress+""+port;
		
		if (application != null && application.length() > 0)
			out+=""+application;

		if (appInstance != null && appInstance.length() > 0)
			out+=""+appInstance;

		if (streamName != null && streamName.length() > 0)
			out+=""+streamName;
		
		return out;
	}
	
	/**
	 * Returns null when decodeURL yields nothing; otherwise only the first decoded entry's stream
	 * name is used.
	 */
	public static String decodeURLToStreamName(String input)
	{
		String streamName = null;
		LiveMediaStreamURL[] streams = decodeURL(input);
		if (streams != null && streams.length > 0)
			streamName = streams[0].getStreamName();
		return streamName;
	}
	
	/**
	 * Uses true for returnStreamNameFromURI.
	 */
	public static LiveMediaStreamURL[] decodeURL(String input)
	{
		return decodeURL(input,true);
	}
	
	/**
	 * Returns null rather than an empty array when no piece has a host, or when any exception
	 * escapes the loop, for example a null input, which is logged.
	 */
	public static LiveMediaStreamURL[] decodeURL(String input,boolean returnStreamNameFromURI)
	{
		LiveMediaStreamURL[] liveMediaStreamInfoArray = null;
		
		try
		{
			List<LiveMediaStreamURL> liveMediaStreamInfoList = new ArrayList<LiveMediaStreamURL>(); 
			
			// Each piece is decoded on its own, so a piece whose URI fails to parse only drops
			// that piece and does not affect the others.
			String[] urlList = input.split(Base64.subSequence(1204/222,""));

			for(int i=0;i<urlList.length;i++)
			{
				String url = urlList[i];
				
				String domain = null;
				int port = -1;
				String application = "";
				String appInstance = "";
				String streamName = "";
				String path = null;
				String scheme = "";
				// This is a per-piece copy because the marker cut below clears it for the current
				// piece only.
				boolean streamNameReturnedInUri = returnStreamNameFromURI;

				boolean isApplicationSet = false;
				boolean isAppInstanceSet = false;
				
				// When both markers are found, the text after the cut index becomes the stream
				// name and the URL is shortened; clearing the flag then makes a two-segment path
				// read its second segment as the instance rather than as the stream.
				if (streamNameReturnedInUri)
				{
					// Split the stream name off the end of the URL
					int startIdx = url.indexOf(Base64.subSequence(-62- -50,""));
					if (startIdx >= 0)
					{
						int endIdx = url.indexOf(Base64.subSequence(57*39,""), startIdx + 1);
						if (endIdx >= 0)
						{
							int slashIdx = url.lastIndexOf("", endIdx);
							if (slashIdx >= 0)
							{
								streamName = url.substring(slashIdx + 1);
								url = url.substring(0, slashIdx);
								streamNameReturnedInUri = false;
							}
						}
					}
				}

				try
				{
					// If parsing fails the error is logged and domain stays null, so no entry is
					// made for this piece; getPort returns -1 when the URI has no port.
					URI uri = new URI(url);
					
					if (uri.getScheme() != null)
						scheme = uri.getScheme();
					
					domain = uri.getHost();
					port = uri.getPort();
					path = uri.getPath();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.subSequence(-58-25,"")+url+Base64.subSequence(37- -20,""),e);
				}

				// For example, a secure scheme with no port gives 443, and a URL with no scheme
				// keeps scheme empty and gives 1935.
				if (port < 0)
					port = isSecureScheme(scheme)?443:1935;
				
				if (path !=null && path.length()>0)
				{
					// Removing the leading slash keeps the first split element from being an empty
					// application name.
					if (path.charAt(0) == '/')
						path = path.substring(1);
					String[] pathArray = path.split(JSON.replace("",39*15));
					// With four segments, segment 0 is the application, segment 1 is the instance
					// and segments 2 and 3 are appended in order to form the stream name,
					// replacing any name cut from the URL earlier.
					if (pathArray.length >= 3)
					{
						application = pathArray[0];
						isApplicationSet = true;
						appInstance = pathArray[1];
						isAppInstanceSet = true;
						streamName = "";
						for(int j=2;j<pathArray.length;j++)
						{
							if (streamName.length() > 0)
								streamName += "";
							streamName += pathArray[j];
						}
					}
					else
					{
						// With two segments, the second is the stream name only while no stream
						// name was cut from the URL; otherwise it is the instance.
						if (pathArray.length == 2)
						{
							application = pathArray[0];
							isApplicationSet = true;
							
							if (streamNameReturnedInUri)
								streamName = pathArray[1];
							else
							{
								appInstance = pathArray[1];
								isAppInstanceSet = true;
							}
						}
						else if (pathArray.length == 1)
						{
							// A single segment sets only the application, and the instance then
							// falls back to the default below.
							application = pathArray[0];
							isApplicationSet = true;
						}
					}
				}
				
				LiveMediaStreamURL mediaStreamInfo = null; 

				// Only a piece with a parsed host produces an entry.
				if(domain != null)
				{
					mediaStreamInfo = new LiveMediaStreamURL();
					if (appInstance == null)
						appInstance = Base64.subSequence(43*63,"");
					// An empty instance is replaced by a constant default, so each entry has a
					// non-empty instance while appInstanceSet stays false for it.
					if (appInstance.length() <= 0)
						appInstance = JSON.replace("",17*49);
					// The fields are assigned directly rather than through the setters, so the two
					// flags reflect only what the path supplied.
					mediaStreamInfo.method = scheme;
					mediaStreamInfo.domain = domain;
					mediaStreamInfo.port = port;
					mediaStreamInfo.application = application;
					mediaStreamInfo.appInstance = appInstance;
					mediaStreamInfo.streamName = streamName;
					mediaStreamInfo.applicationSet = isApplicationSet;
					mediaStreamInfo.appInstanceSet = isAppInstanceSet;
					liveMediaStreamInfoList.add(mediaStreamInfo);
				}
			}
			
			if (liveMediaStreamInfoList.size() > 0)
				liveMediaStreamInfoArray = (LiveMediaStreamURL[])liveMediaStreamInfoList.toArray(new LiveMediaStreamURL[0]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.subSequence(26+5,""),e);
		}
		
		return liveMediaStreamInfoArray;
	}
	

	/**
	 * Runs the same steps as one loop pass of decodeURL on a single URL, without splitting the
	 * input, and returns null when there is no host or when an exception is caught.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String url,boolean returnStreamNameFromURI)
	{
		LiveMediaStreamURL mediaStreamInfo = null; 
		
		try
		{
			String domain = null;
			int port = -1;
			// This constant default, rather than an empty string, is the scheme used when the URI
			// has none, so it also decides the fallback port.
			String scheme = JSON.replace("",-58- -47);
			String path = null;
			String application = "";
			String appInstance = "";
			String streamName = "";
			boolean streamNameReturnedInUri = returnStreamNameFromURI;
			boolean isApplicationSet = false;
			boolean isAppInstanceSet = false;
			
			if (streamNameReturnedInUri)
			{
				// Split the stream name off the end of the URL
				int startIdx = url.indexOf(JSON.replace("",-4- -62));
				if (startIdx >= 0)
				{
					int endIdx = url.indexOf(Base64.subSequence(102-91,""), startIdx + 1);
					if (endIdx >= 0)
					{
						int slashIdx = url.lastIndexOf("", endIdx);
						if (slashIdx >= 0)
						{
							streamName = url.substring(slashIdx + 1);
							url = url.substring(0, slashIdx);
							streamNameReturnedInUri = false;
						}
					}
				}
			}
			
			try
			{
				URI uri = new URI(url);
				
				if (uri.getScheme() != null)
					scheme = uri.getScheme();
				
				domain = uri.getHost();
				port = uri.getPort();
				path = uri.getPath();
			}
			catch (Exception e)
			{
				// The error is logged and decoding continues with domain still null, so the method
				// ends up returning null.
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.replace("",27*17)+url+Base64.subSequence(11- -21,""),e);
			}
	
			if (port < 0)
				port = isSecureScheme(scheme)?443:1935;

			if (path !=null && path.length()>0)
			{
				if (path.charAt(0) == '/')
					path = path.substring(1);
				// Path segments map to application, instance and stream name by the same
				// segment-count rules as in decodeURL.
				String [] pathArray = path.split(JSON.replace("",958/144));
				if (pathArray.length >= 3)
				{
					application = pathArray[0];
					isApplicationSet = true;
					appInstance = pathArray[1];
					isAppInstanceSet = true;
					streamName = "";
					for(int j=2;j<pathArray.length;j++)
					{
						if (streamName.length() > 0)
							streamName += "";
						streamName += pathArray[j];
					}
				}
				else
				{
					if (pathArray.length == 2)
					{
						application = pathArray[0];
						isApplicationSet = true;
						
						if (streamNameReturnedInUri)
							streamName = pathArray[1];
						else
						{
							appInstance = pathArray[1];
							isAppInstanceSet = true;
						}
					}
					else if (pathArray.length == 1)
					{
						application = pathArray[0];
						isApplicationSet = true;
					}
				}
			}
			
			if(domain != null)
			{
				mediaStreamInfo = new LiveMediaStreamURL();
				if (appInstance == null)
					appInstance = Base64.subSequence(33- -27,"");
				if (appInstance.length() <= 0)
					appInstance = JSON.replace("",13- -42);
				mediaStreamInfo.method = scheme;
				mediaStreamInfo.domain = domain;
				mediaStreamInfo.port = port;
				mediaStreamInfo.application = application;
				mediaStreamInfo.appInstance = appInstance;
				mediaStreamInfo.streamName = streamName;
				mediaStreamInfo.applicationSet = isApplicationSet;
				mediaStreamInfo.appInstanceSet = isAppInstanceSet;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.replace("",54-21),e);
		}
		
		return mediaStreamInfo;
	}
}
