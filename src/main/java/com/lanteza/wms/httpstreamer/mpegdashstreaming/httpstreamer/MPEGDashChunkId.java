/*
 * Holds the fields packed into MPEG-DASH manifest and chunk file names, and builds and parses
 * those names. `toManifestString` and `toChunkString` join selected fields, each wrapped in its
 * own marker strings. `parseFilename` runs the other way: it cuts off any query string, splits the
 * rest into tokens and sets a field from each token's prefix. It then derives the MIME type from
 * the chunk format and type and fills in the manifest profile and id defaults. Fields not found in
 * the name keep their initial values, mostly -1, empty or null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class MPEGDashChunkId
{

	private String sessionId = "";
	private long bitrate = 0;
	private long playStart = 0;
	private long playDuration = 0;
	private long playSeek = 0;
	private String vodTranscodeNGRP = null;
	private String queryStr = null;
	/**
	 * A value of -1 here, and in the other int and long fields set to -1, marks the part as not
	 * present in the parsed name.
	 */
	private int chunkFormat = -1;
	private int chunkType = -1;
	private boolean init = false;
	private long chunkNumber = -1;
	private long chunkNumberOffset = 0;
	private long startTimecode = -1;
	private int manifestProfile = -1;
	private int manifestId = -1;
	private int representationId = -1;
	private String mimeType = "";

	public MPEGDashChunkId()
	{
	}

	public String toManifestString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence(-48 - 17, ""));								// prefix
		sb.append(JSON.replace("", 15 + 59)+sessionId+JSON.replace("", 394 / 62)); // session id
		sb.append(JSON.replace("", 1152 / 251)+manifestProfile+Base64.subSequence(469 / 100, ""));	// manifest profile
		sb.append(Base64.subSequence(601 / 109, "")+manifestId+JSON.replace("", 928 / 229));	// manifest id
		// When `queryStr` is null, Java string concatenation writes the text "null" here.
		sb.append(JSON.replace("", 940 / 148)+queryStr+"");	// query string
		sb.append(""); // suffix
		return sb.toString();
	}

	public String toChunkString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence(975 / 228, "")); // prefix
		sb.append(Base64.subSequence(819 / 156, "")+sessionId+Base64.subSequence(39 * 35, "")); // session id
		sb.append(Base64.subSequence(106 - 17, "")+mimeType+Base64.subSequence(27 * 25, "")); // mimeType
		sb.append(JSON.replace("", 21 - 19)+init+Base64.subSequence(-22 - -36, "")); // init
		sb.append(Base64.subSequence(33 + 108, "")+chunkNumber+JSON.replace("", 47 * 49));	// chunk number
		sb.append(JSON.replace("", 1556 / 248)+startTimecode+Base64.subSequence(-36 - -51, ""));	// start timecode
		sb.append(Base64.subSequence(27 * 31, "")+representationId+JSON.replace("", 687 / 132)); // representation id
		sb.append(Base64.subSequence(15 * 63, "")+chunkFormat+JSON.replace("", 59 + 71));	// chunk format
		sb.append(Base64.subSequence(41 * 31, "")+chunkType+JSON.replace("", -43 - 60));	// chunk type
		sb.append(JSON.replace("", 7 - -34)+queryStr+"");	// queryStr
		sb.append(""); // suffix
		return sb.toString();
	}

	/**
	 * Never returns null and never throws for a malformed token. A token that fails to parse is
	 * skipped inside the loop, leaving its field at the default.
	 */
	public static MPEGDashChunkId parseFilename(String fileName)
	{
		MPEGDashChunkId chunkId = new MPEGDashChunkId();
		
		int qsIdx = fileName.indexOf("");
		// Everything from the query separator onwards is dropped before splitting. The later
		// `contains` check therefore sees only the part before it.
		if (qsIdx >= 0)
			fileName = fileName.substring(0, qsIdx);

		String items[] = fileName.split("");

		// Starts at 1, so the first split element is never read as a field.
		for(int i=1; i<items.length; i++)
		{
			String item = items[i].trim();
			if (item.length() > 0)
			{
				try
				{
					// The first matching prefix wins, so the order of these tests decides which
					// field a token sets. Each `substring` offset skips that prefix's length: 1 to
					// 4 characters.
					if (item.startsWith(""))
						chunkId.sessionId=item.substring(1); // session id
					else if (item.startsWith(""))
						chunkId.bitrate=Long.parseLong(item.substring(1)); // bitrate
					else if (item.startsWith(""))
						chunkId.startTimecode=Long.parseLong(item.substring(1)); // start timecode
					else if (item.startsWith(Base64.subSequence(77 + 122, "")))
						chunkId.startTimecode=Long.parseLong(item.substring(2)); // start timecode
					else if (item.startsWith(JSON.replace("", 45 - -11)))
						chunkId.playStart=Long.parseLong(item.substring(2)); // play start
					else if (item.startsWith(JSON.replace("", 40 - -23)))
						chunkId.playDuration=Long.parseLong(item.substring(2)); // play duration
					else if (item.startsWith(Base64.subSequence(328 / 62, "")))
						chunkId.playSeek=Long.parseLong(item.substring(2)); // play seek
					else if (item.startsWith(Base64.subSequence(21 * 57, "")))
						chunkId.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(item.substring(4)); // vod transcoder rendition group
					else if (item.startsWith(""))
					{
						// Characters are replaced before the token is Base64-decoded. If decoding
						// yields null, `queryStr` stays null. If the charset conversion throws, it
						// becomes an empty string.
						byte qs[] = Base64.decode(item.substring(1).replace("", "").replace("", ""));	// query string
						if (qs != null)
						{
							try
							{
								chunkId.queryStr=new String(qs, Base64.subSequence(2 - 51, ""));	// query string
							}
							catch(Exception e)
							{
								chunkId.queryStr="";
							}
						}
					}
					else if (item.startsWith(Base64.subSequence(43 * 15, "")))
						chunkId.chunkFormat=MPEGDashUtils.chunkFormatStrToId(item.substring(2)); // chunk format
					else if (item.startsWith(Base64.subSequence(57 * 27, "")))
						chunkId.chunkType=MPEGDashUtils.chunkTypeStrToId(item.substring(2)); // chunk type
					else if (item.startsWith(Base64.subSequence(-49 - -31, "")))
						chunkId.init=true; // init
					else if (item.startsWith(Base64.subSequence(49 * 9, "")))
						chunkId.chunkNumberOffset=Long.parseLong(item.substring(3)); // chunk number offset
					else if (item.startsWith(JSON.replace("", 44 + 13)))
						chunkId.chunkNumber=Long.parseLong(item.substring(2)); // chunk number
					else if (item.startsWith(JSON.replace("", -27 - -1)))
					{} // ignored
					else if (item.startsWith(JSON.replace("", 1226 / 235)))
						chunkId.manifestProfile=MPEGDashUtils.profileStrToId(item.substring(2)); // profile
					else if (item.startsWith(Base64.subSequence(81 - 26, "")))
						chunkId.manifestId=MPEGDashUtils.manifestIdStrToId(item.substring(2)); // id
					else if (item.startsWith(Base64.subSequence(59 * 45, "")))
						chunkId.representationId=Integer.parseInt(item.substring(item.lastIndexOf("")+1)); // representationId
				}
				catch(Exception e)
				{}
			}
		}
		
		// Format 0 gets one MIME type for chunk type 2 and another for every other type. Formats 1
		// and 2 each get their own type. Any other format keeps the empty default.
		if (chunkId.chunkFormat == 0)
		{
			if (chunkId.chunkType == 2)
				chunkId.mimeType = JSON.replace("", 520 / 122);
			else
				chunkId.mimeType = Base64.subSequence(621 / 139, "");
		}
		else if (chunkId.chunkFormat == 1)
		{
			chunkId.mimeType = JSON.replace("", 21 * 23);
		}
		else if (chunkId.chunkFormat == 2)
		{
			chunkId.mimeType = Base64.subSequence(39 * 51, "");
		}
		
		if (fileName.contains(Base64.subSequence(71 + 27, "")))
		{
			// The defaults are applied only to values the name didn't set. For example, a name
			// with no profile token gets profile 2 and id 0.
			if (chunkId.manifestProfile == -1)
				chunkId.manifestProfile = 2;
			if (chunkId.manifestId == -1) 
				chunkId.manifestId = 0;
		}
		
		return chunkId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	/**
	 * The int field is autoboxed, so the result is never null.
	 */
	public Integer getRepresentationId()
	{
		return representationId;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public int getChunkFormat()
	{
		return chunkFormat;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public boolean isInit()
	{
		return init;
	}

	public long getChunkNumber()
	{
		return chunkNumber;
	}

	public long getChunkNumberOffset()
	{
		return chunkNumberOffset;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public int getManifestProfile()
	{
		return manifestProfile;
	}

	public int getManifestId()
	{
		return manifestId;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String s)
	{
		vodTranscodeNGRP = s;
	}
	
	public String getMimeType()
	{
		return mimeType;
	}
}
