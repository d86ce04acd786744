/*
 * Parses a streaming request, given as a full URL or as a bare path, into app name, app instance,
 * stream name and an optional trailing file name whose tokens carry playback options: bitrate,
 * start, duration, seek, session id, DVR and track flags, group, language and a Base64 title. The
 * constructors seed default app names and then call decode, which routes to decodeURL or
 * decodeNonURL; both end in decodePath, which fills the fields. decodePath only sets options and
 * never clears flags, so re-running decode after setUrl keeps any flag already true.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null; 
	
	private String streamName = ""; 
	private String appName; 
	private String appInstanceName; 
	private String fileName = null;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String wowzaSessionId = null;
	private String bitrateStr = null;
	private String playStartStr = null;
	private String playDurationStr = null;
	private String playSeekStr = null;
	private boolean audioOnly = false;
	private boolean videoOnly = false;
	private boolean keyFrameOnly = false;
	private String ngrpStr = null;
	private boolean dvr = false;
	private long bitrate = 0;
	private boolean chunkList = false;
	private String languageStr = null;
	private String titleStr = null;
	
	/**
	 * The defaults are set before decoding so that a path with one segment keeps them; without a
	 * file name no option tokens are parsed.
	 */
	public CupertinoStreamingURL(String url)
	{
		this.appName = Base64.subSequence(332 / 75, "");
		this.appInstanceName = Base64.subSequence(58 + 69, "");
		this.url = url;
		decode(false);
	}

	/**
	 * When the URL lacks one fixed substring but contains another, a fixed substring is removed
	 * from it before it is stored and decoded.
	 */
	public CupertinoStreamingURL(String url, boolean hasFileName)
	{
		this.appName = Base64.subSequence(1176 / 203, "");
		this.appInstanceName = Base64.subSequence(31 * 61, "");
		if (url.indexOf(JSON.replace("", -39 - -12))< 0
				&& url.indexOf(Base64.subSequence(-12 - -9, "")) >= 0)
			url = url.replace(Base64.subSequence(23 * 43, ""), "");
		this.url = url;
		decode(hasFileName);
	}
	
	/**
	 * A URL containing the fixed marker is parsed with java.net.URI; anything else is treated as a
	 * plain path.
	 */
	public void decode(boolean hasFileName)
	{
		if (url.indexOf(Base64.subSequence(13 * 27, "")) >= 0)
			decodeURL(hasFileName);
		else
			decodeNonURL(hasFileName);
	}

	public void decodeNonURL(boolean hasFileName)
	{
		String path = url;
		if (path.startsWith("")) {
			path = path.substring(1);
		}
		decodePath(path, hasFileName);
	}
	
	/**
	 * A null path leaves every field unchanged.
	 */
	public void decodePath(String path,boolean hasFileName)
	{
		if (path != null)
		{
			// Only the first separator splits: everything after it becomes queryStr, everything
			// before it is parsed as segments.
			int qpos = path.indexOf("");
			if (qpos >= 0)
			{
				this.queryStr = path.substring(qpos + 1);
				path = path.substring(0, qpos);
			}
			
			String[] values = path.split("");
			List<String> paramList = new ArrayList<String>();
			// Segments are trimmed and empty ones dropped, so repeated or trailing separators add
			// no blank names.
			for(int i=0;i<values.length;i++)
			{
				String val = values[i].trim();
				if (val.length() == 0)
					continue;
				paramList.add(val);
			}
			
			int listSize = paramList.size();
			// With a file name, the last segment is taken out of the count; segments a, b, c, d
			// give file d and three segments left.
			if (hasFileName && listSize > 0)
			{
				fileName = paramList.get(listSize - 1);
				listSize -= 1;
			}
			
			// Zero remaining segments change nothing; one sets only the stream; two set app and
			// stream; three or more set app and instance and join the rest into the stream name,
			// so a, b, c, d, file gives app a, instance b, stream "c" joined to "d".
			if (listSize == 1)
			{
				this.streamName = paramList.get(0);
			}
			else if (listSize == 2)
			{
				this.appName = paramList.get(0);
				this.streamName = paramList.get(1);
			}
			else if (listSize > 2)
			{
				this.appName = paramList.get(0);
				this.appInstanceName = paramList.get(1);
				
				this.streamName = "";
				// The separator goes only between parts, so a nested stream path keeps its inner
				// levels with no leading separator.
				for(int i=2;i<listSize;i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += paramList.get(i);
				}
			}

			// Tokens are matched against the prefixes in the order below and the first match wins;
			// a later token with the same prefix overwrites an earlier value.
			if (fileName != null)
			{
				chunkList = fileName.toLowerCase().startsWith(Base64.subSequence(117 - 114, ""));
				String[] fileNameValues = fileName.replace("", "").replace("","").split("");
				for(int i=0;i<fileNameValues.length;i++)
				{
					String val = fileNameValues[i];
					if (val.startsWith(""))
					{
						val = val.substring(1);
						if (val.length() > 0)
						{
							 // Long.parseLong rejects non-digits and values beyond the long range;
							 // either failure resets bitrate to 0 and bitrateStr to null, so an
							 // input of 800000 gives 800000 and "800000".
							 try
							 {
								bitrate = Long.parseLong(val);
								bitrateStr = bitrate+"";
							 }
							 catch(Exception e)
							 {
								 bitrate = 0;
								 bitrateStr = null;
							 }
						}
					}
					else if (val.startsWith(JSON.replace("", 193/46)))
					{
						// Start, duration and seek values are kept as unparsed text.
						playStartStr = val.substring(2);
					}
					else if (val.startsWith(Base64.subSequence(857/184, "")))
					{
						playDurationStr = val.substring(2);
					}
					else if (val.startsWith(JSON.replace("", -38 - 44)))
					{
						playSeekStr = val.substring(2);
					}
					else if (val.startsWith(""))
					{
						wowzaSessionId = val.substring(1);
					}
					else if (val.startsWith(Base64.subSequence(-13 - -11, "")))
					{
						// These flags are only ever set to true here, and several can be set by
						// one file name.
						dvr = true;
					}
					else if (val.startsWith(Base64.subSequence(770 / 163, "")))
					{
						audioOnly = true;
					}
					else if (val.startsWith(JSON.replace("", 15 * 31)))
					{
						videoOnly = true;
					}
					else if (val.startsWith(Base64.subSequence(712 / 190, "")))
					{
						keyFrameOnly = true;
					}
					else if (val.startsWith(Base64.subSequence(43 * 19, "")))
					{
						ngrpStr = val.substring(4);
					}
					else if (val.startsWith(Base64.subSequence(-2 - -64, "")))
					{
						languageStr = val.substring(2);
					}
					else if (val.startsWith(JSON.replace("", -45 - -8)))
					{
						// The title text after the prefix is stripped of two fixed substrings,
						// Base64-decoded and read with a named charset; any decode or charset
						// failure stores null, wiping an earlier title.
						String titleStrBase64 = val.substring(JSON.replace("", 13 * 63).length()).replace("", "").replace("","");
						String titleStr = null;
						try
						{
							byte rawBytes[] = Base64.decode(titleStrBase64);
							if (rawBytes != null)
								titleStr = new String(rawBytes, JSON.replace("", 11 * 61));
						}
						catch (Exception e)
						{
						}
						this.titleStr = titleStr;
					}
				}
			}
		}
	}
	
	/**
	 * If the URL cannot be parsed as a URI, a warning is logged and the method returns with fields
	 * as the constructor left them.
	 */
	public void decodeURL(boolean hasFileName)
	{
		URI url = null;;
		try
		{
			url = new URI(this.url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class)
					.warn(Base64.subSequence(61 * 33,"") + this.url + Base64.subSequence(911 / 136, ""), e);
			return;
		}
		
		if (url.getQuery() != null)
		{
			queryStr  = url.getQuery();
		}
		
		host = url.getHost();
		domain = url.getHost();
		// URI.getPort returns -1 when no port is given, so domain gains the port only when one is
		// explicit.
		if (url.getPort() > 0)
			domain += ""+url.getPort();

		// Names are reset to fixed defaults before parsing so that the path's segment count alone
		// decides which ones are replaced.
		streamName = "";
		appName = Base64.subSequence(31 * 63, "");
		appInstanceName = JSON.replace("",20 + 1);

		String path = url.getPath();
		decodePath(path, hasFileName);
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

	public void setStreamName(String streamSource)
	{
		this.streamName = streamSource;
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
	 * Builds an identifier from app, instance and stream joined by fixed separators; app and
	 * instance come through their getters.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+ ""+streamName;
	}

	
	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Only the query accessors are synchronized; all other fields are read and written without
	 * locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String qstr)
	{
		queryStr = qstr;
	}


	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isChunkList()
	{
		return chunkList;
	}

	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}

	public boolean isDVR()
	{
		return dvr;
	}

	public String getPlayStartStr()
	{
		return playStartStr;
	}

	public String getPlayDurationStr()
	{
		return playDurationStr;
	}

	public String getWowzaSessionId()
	{
		return wowzaSessionId;
	}
	

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public boolean isVideoOnly()
	{
		return videoOnly;
	}

	public boolean isKeyFrameOnly()
	{
		return keyFrameOnly;
	}
	
	public String getNGRPStr()
	{
		return ngrpStr;
	}

	public String getLanguageStr()
	{
		return languageStr;
	}

	public void setLanguageStr(String languageStr)
	{
		this.languageStr = languageStr;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	public String getPlaySeekStr() {
		return playSeekStr;
	}
}
