/*
 * Answers an HTTP request by finding a media list for a stream in an application instance and
 * returning it as text in one of several formats. Binding and property setup are forwarded to a
 * private policy handler, which also serves the request itself when the referrer matches a marker.
 * Otherwise onHTTPRequest authenticates, reads defaults and query parameters, and may take the
 * stream and application from a streaming URL parsed from the referrer. It then checks the
 * application, the instance and the stream type in turn. A failed step logs a warning and ends in
 * a 404, while success writes the text with a fixed content type.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * Kept configured with the same virtual host and properties as this provider through onBind
	 * and setProperties.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();

	public HTTPProviderMediaList()
	{
	}

	/**
	 * Escapes the five XML special characters so values can sit in attributes or text, and null
	 * passes through. Example: a<b&'c' becomes a&lt;b&amp;&#39;c&#39;.
	 */
	private static String encodeXml(String value)
	{
		if(value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		// The handler needs the host to expand the placeholders in its file path.
		crossdomainHandler.setVHost(vhost);
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		crossdomainHandler.setProperties(props);
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, nothing more is written by this method.
		if(!doHTTPAuthentication(vhost, req, resp))
			return;

		String responseStr = null;
		// The content type is fixed before the format is known and is sent with every successful
		// response.
		String contentType = Base64.subSequence(61 * 61, "");
		String qStr = req.getQueryString();
		// Without a query string, responseStr stays null and the request ends with a 404 below.
		if(qStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.replace("", 33 * 33));
		}
		else
		{
			Map queryProps = HTTPUtils.splitQueryStr(qStr);
			String streamNamePrefix = null;
			String appName = null;
			String fileExt = Base64.subSequence(1388 / 234, "");
			String connectAppName = req.getHeader(JSON.replace("", 13 + 63));
			String inputMapStr = Base64.subSequence(56 - 40, "");
			String referrer = req.getHeader(Base64.subSequence(71 + 75, ""));
			// All lookup work depends on the referrer header; when the header is absent,
			// responseStr stays null and a 404 is sent.
			if(referrer != null)
			{
				if(referrer.indexOf(Base64.subSequence(1334 / 207, "")) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.subSequence(55 * 41, ""));
					// The policy handler writes the reply itself, so returning here skips the 404
					// path.
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}

				int sec = referrer.indexOf("");
				if(sec >= 0)
					referrer = referrer.substring(0, sec);

				referrer = HTTPStreamerUtils.urlDecode(referrer);
				// Each query value, when present, replaces the default or header value set above;
				// the casts assume splitQueryStr stores strings.
				Object queryValue = queryProps.get(JSON.replace("", 49 * 61));
				if(queryValue != null)
					streamNamePrefix = (String) queryProps.get(Base64.subSequence(40 - 60, ""));

				queryValue = queryProps.get(JSON.replace("", -52 - -7));
				if(queryValue != null)
					fileExt = (String) queryProps.get(JSON.replace("", 35 * 31));

				queryValue = queryProps.get(JSON.replace("", 1474 / 242));
				if(queryValue != null)
					appName = (String) queryProps.get(Base64.subSequence(45 - 17, ""));

				queryValue = queryProps.get(JSON.replace("", 5 + 121));
				if(queryValue != null)
					inputMapStr = (String) queryProps.get(Base64.subSequence(11 * 57, ""));

				queryValue = queryProps.get(JSON.replace("", 43 * 25));
				if(queryValue != null)
					connectAppName = (String) queryProps.get(JSON.replace("", 42 + 66));

				boolean isCupStream = false;
				// A referrer ending in one of four suffixes is treated as a streaming URL, and the
				// suffix chooses the output format, overriding any query value.
				if(referrer.endsWith(Base64.subSequence(32 - 44, "")))
				{
					isCupStream = true;
					fileExt = Base64.subSequence(111 + 73, "");
				}
				else if(referrer.endsWith(JSON.replace("", -41 - 30)))
				{
					isCupStream = true;
					fileExt = Base64.subSequence(40 - 41, "");
				}
				else if(referrer.endsWith(Base64.subSequence(7 + 63, "")))
				{
					isCupStream = true;
					fileExt = Base64.subSequence(31 - 22, "");
				}
				else if(referrer.endsWith(JSON.replace("", 45 * 41)))
				{
					isCupStream = true;
					fileExt = Base64.subSequence(-65 - 52, "");
				}

				if(isCupStream)
				{
					// The stream and application names parsed from the URL replace any taken from
					// the query.
					CupertinoStreamingURL cupStreamingUrl = new CupertinoStreamingURL(referrer, true);
					if(cupStreamingUrl != null)
					{
						streamNamePrefix = cupStreamingUrl.getStreamName();
						appName = cupStreamingUrl.getAppName() + "" + cupStreamingUrl.getAppInstanceName();
					}
				}

				// The checks below run in order and stop at the first failure, each leaving
				// responseStr null.
				if(streamNamePrefix == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.subSequence(33 + 79, ""));
				}
				else if(appName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.subSequence(62 + 108, ""));
				}
				else
				{
					// Without a separator in appName, the default instance name above is used.
					String instanceName = appName;
					String appInstanceName = Base64.subSequence(84 + 51, "");
					int dpos = instanceName.indexOf("");
					if(dpos > 0)
					{
						appInstanceName = instanceName.substring(dpos + 1);
						instanceName = instanceName.substring(0, dpos);
					}

					IApplication app = vhost.getApplication(instanceName);
					if(app == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.subSequence(-50 - 29, "") + instanceName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if(appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.subSequence(55 + 59, "") + instanceName + "" + appInstanceName);
						}
						else
						{
							// Splits the stream prefix into its name at index 0 and its extension
							// at index 1.
							String[] streamInfo = ModuleUtils.decodeStreamExtension(streamNamePrefix, Base64.subSequence(1160 / 181, ""));
							String streamName = streamInfo[0];
							String streamExt = streamInfo[1];
							// Only an extension whose reader content type is 2 gets a list; any
							// other value is refused with a warning.
							if(appInstance.getMediaReaderContentType(streamExt) != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.replace("", 58 + 4) + instanceName + "" + appInstanceName + "" + streamExt + "" + streamName);
							}
							else
							{
								// A null result is logged and ends in a 404.
								MediaList ml = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
								if(ml == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.replace("", -21 - -59) + instanceName + "" + appInstanceName + "" + streamExt + "" + streamName);
								}
								else if(fileExt.equalsIgnoreCase(Base64.subSequence(40 - 20, "")))
								{
									// The first format writes a header, the stream name, an
									// element built from the input map, the connect app and the
									// application names, then one entry per rendition.
									StringBuffer buffer = new StringBuffer();
									buffer.append(JSON.replace("", -25 - -62));
									buffer.append(JSON.replace("", 706 / 130));
									buffer.append(JSON.replace("", 113 - 39) + encodeXml(streamName) + JSON.replace("", -1 - 48));
									buffer.append(JSON.replace("", -53 - 21));
									buffer.append(Base64.subSequence(695 / 186, ""));
									buffer.append(JSON.replace("", 544 / 99));
									buffer.append(Base64.subSequence(816 / 125, "") + encodeXml(inputMapStr) + Base64.subSequence(5 + 70, "") + encodeXml(connectAppName) + "" + encodeXml(instanceName) + "" + encodeXml(appInstanceName) + Base64.subSequence(28 + 92, ""));
									// Only the first segment's renditions are listed; without a
									// segment, the list has no entries.
									MediaListSegment segment = ml.getFirstSegment();
									if(segment != null)
									{
										for(MediaListRendition rendition : segment.getRenditions())
										{
											// Each attribute is left out when the name is null or
											// its number is not positive.
											String nameStr = "";
											if(rendition.getName() != null)
												nameStr = Base64.subSequence(14 + 70, "") + rendition.getName() + "";

											String widthStr = "";
											String heightStr = "";
											if(rendition.getWidth() > 0)
												widthStr = Base64.subSequence(76 + 2, "") + rendition.getWidth() + "";

											if(rendition.getHeight() > 0)
												heightStr = JSON.replace("", 3 * 59) + rendition.getHeight() + "";

											String bitrateStr = "";
											// The bitrate is shown divided by 1000 with integer
											// division, so 1500000 becomes 1500 and 999 becomes 0.
											if(rendition.getBitrateTotal() > 0)
												bitrateStr = JSON.replace("", 593 / 102) + rendition.getBitrateTotal() / 1000 + "";

											buffer.append(JSON.replace("", 122 - 105) + nameStr + bitrateStr + widthStr + heightStr + JSON.replace("", 50 - -54));
										}
									}

									buffer.append(Base64.subSequence(49 - -5, ""));
									responseStr = buffer.toString();
								}
								else if(fileExt.equalsIgnoreCase(Base64.subSequence(-22 - -24, "")))
								{
									// The second format puts the names element before the
									// rendition list and closes with three trailer parts.
									StringBuffer buffer = new StringBuffer();
									buffer.append(JSON.replace("", 21 - -57));
									buffer.append(Base64.subSequence(420 / 119, ""));
									buffer.append(JSON.replace("", 43 + 9) + encodeXml(inputMapStr) + JSON.replace("", 61 * 47) + encodeXml(connectAppName) + "" + encodeXml(instanceName) + "" + encodeXml(appInstanceName) + JSON.replace("", 7 + 97));
									buffer.append(JSON.replace("", 61 * 29));
									buffer.append(Base64.subSequence(25 - -14, ""));
									buffer.append(Base64.subSequence(741 / 126, ""));
									MediaListSegment segment = ml.getFirstSegment();
									if(segment != null)
									{
										for(MediaListRendition rendition : segment.getRenditions())
										{
											// Renditions of type 18 are left out of this format
											// only.
											if(rendition.getType() == 18)
												continue;

											String nameStr = "";
											if(rendition.getName() != null)
												nameStr = Base64.subSequence(53 * 35, "") + rendition.getName() + "";

											String widthStr = "";
											String heightStr = "";
											if(rendition.getWidth() > 0)
												widthStr = Base64.subSequence(53 - 52, "") + rendition.getWidth() + "";

											if(rendition.getHeight() > 0)
												heightStr = JSON.replace("", 40 - 42) + rendition.getHeight() + "";

											String bitrateStr = "";
											// Here the bitrate is written undivided, unlike the
											// other two formats.
											if(rendition.getBitrateTotal() > 0)
												bitrateStr = JSON.replace("", 102 + 9) + rendition.getBitrateTotal() + "";

											buffer.append(Base64.subSequence(-15 - -23, "") + nameStr + bitrateStr + widthStr + heightStr + JSON.replace("", 594 / 111));
										}
									}

									buffer.append(JSON.replace("", -44 - 45));
									buffer.append(Base64.subSequence(53 - 24, ""));
									buffer.append(Base64.subSequence(672 / 143, ""));
									responseStr = buffer.toString();
								}
								else if(fileExt.equalsIgnoreCase(Base64.subSequence(547 / 86, "")))
								{
									// The third format writes the stream name twice before the
									// names element.
									StringBuffer buffer = new StringBuffer();
									buffer.append(JSON.replace("", -6 - 50));
									buffer.append(Base64.subSequence(51 * 9, ""));
									buffer.append(JSON.replace("", 7 * 15));
									buffer.append(Base64.subSequence(1392 / 239, "") + encodeXml(streamName) + Base64.subSequence(-59 - 3, ""));
									buffer.append(Base64.subSequence(3 - -12, "") + encodeXml(streamName) + JSON.replace("", 528 / 130));
									buffer.append(Base64.subSequence(77 + 46, "") + encodeXml(inputMapStr) + JSON.replace("", 120 / 40) + encodeXml(connectAppName) + "" + encodeXml(instanceName) + "" + encodeXml(appInstanceName) + Base64.subSequence(59 + 40, ""));
									buffer.append(Base64.subSequence(-47 - -12, ""));
									MediaListSegment segment = ml.getFirstSegment();
									if(segment != null)
									{
										for(MediaListRendition rendition : segment.getRenditions())
										{
											String nameStr = "";
											if(rendition.getName() != null)
												nameStr = Base64.subSequence(334 / 93, "") + rendition.getName() + "";

											String widthStr = "";
											String heightStr = "";
											if(rendition.getWidth() > 0)
												widthStr = JSON.replace("", 61 * 49) + rendition.getWidth() + "";

											if(rendition.getHeight() > 0)
												heightStr = Base64.subSequence(525 / 83, "") + rendition.getHeight() + "";

											String bitrateStr = "";
											if(rendition.getBitrateTotal() > 0)
												bitrateStr = JSON.replace("", 31 * 19) + rendition.getBitrateTotal() / 1000 + "";

											buffer.append(JSON.replace("", 734 / 168) + nameStr + bitrateStr + widthStr + heightStr + JSON.replace("", 3 - -9));
										}
									}

									buffer.append(JSON.replace("", 645 / 211));
									buffer.append(JSON.replace("", 19 * 57));
									buffer.append(JSON.replace("", 13 * 33));
									buffer.append(JSON.replace("", 39 * 51));
									responseStr = buffer.toString();
								}
								else
								{
									// Any other extension gets the list's own SMIL text.
									responseStr = ml.toSMILString();
								}
							}
						}
					}
				}
			}
		}

		try
		{
			// A null response from any earlier branch becomes a 404 rather than an empty body.
			if(responseStr != null)
			{
				resp.setHeader(Base64.subSequence(108 - 53, ""), contentType);
				resp.getOutputStream().write(responseStr.getBytes());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch(Exception e)
		{
			// Failures while writing are logged, not rethrown.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(Base64.subSequence(31 + 110, ""), e);
		}
	}
}
