/*
 * Parses a San Jose fragment request URL into its fields and holds them for the caller. When
 * parseURL is asked to, it first cuts off the last element and reads segment and fragment numbers
 * from it. Then it reads prefix-tagged parts of the remaining last element: session id, bitrate,
 * start timecode, play start, play duration, play seek, a transcode group value and an encoded
 * query string. A field that is missing or fails to parse keeps its default.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * Stays -1 when the URL carries no duration part.
	 */
	private long playDuration = -1;
	private long playSeek = 0;
	private String queryStr = "";
	private String vodTranscodeNGRP = null;

	/**
	 * With parseAdobeFragment set, a missing fragment delimiter returns an id with every default.
	 * Otherwise the segment piece drops its first three characters and the fragment piece its
	 * first four before each is parsed as a number. Trailing delimiters are then stripped, the
	 * last element is cut at its last key-value marker and split into parts, and each part's
	 * leading tag selects the field it fills.
	 */
	public static SanJoseFragmentId parseURL(String url, boolean parseAdobeFragment)
	{
		SanJoseFragmentId fragmentId = new SanJoseFragmentId();

		int fragmentIndex = url.indexOf("");

		if (fragmentIndex > 0)
			url = url.substring(0, fragmentIndex);

		if (parseAdobeFragment)
		{
			fragmentIndex = url.lastIndexOf("");
			if (fragmentIndex < 0)
				return fragmentId;
			String adobeFragmentId = url.substring(fragmentIndex + 1).trim();
			url = url.substring(0, fragmentIndex);

			String[] idPieces = adobeFragmentId.split(Base64.subSequence(27 * 39, ""));
			if (idPieces.length >= 1 && idPieces[0].length() > 3)
			{
				try
				{
					fragmentId.segmentId = Long.parseLong(idPieces[0].substring(3));
				} catch (Exception e)
				{
				}
			}

			if (idPieces.length >= 2 && idPieces[1].length() > 3)
			{
				try
				{
					fragmentId.fragmentId = Long.parseLong(idPieces[1].substring(4));
				} catch (Exception e)
				{
				}
			}
		}

		// Strips trailing delimiters one at a time, so the element taken next is not empty.
		while (url.length() != 0 && url.endsWith(""))
		{
			url = url.substring(0, url.lastIndexOf(""));
		}

		int urlIndex = url.lastIndexOf("");
		if (urlIndex >= 0)
		{
			String tmpId = url.substring(urlIndex + 1);

			int keyValueIndex = tmpId.lastIndexOf("");
			if (keyValueIndex >= 0)
			{
				tmpId = tmpId.substring(0, keyValueIndex);
				String parts[] = tmpId.split("");
				for (int i = 0; i < parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.length() <= 0)
						continue;

					// Each part is parsed on its own; a bad number loses only that field, and the
					// other parts are still read.
					try
					{
						if (part.startsWith(""))
						{
							fragmentId.sessionId = part.substring(1);
						} else if (part.startsWith(""))
						{
							fragmentId.bitrate = Integer.parseInt(part.substring(1));
						} else if (part.startsWith(""))
						{
							fragmentId.startTimecode = Long.parseLong(part.substring(1));
						} else if (part.startsWith(JSON.replace("", 49 * 27)))
						{
							fragmentId.playStart = Long.parseLong(part.substring(2));
						} else if (part.startsWith(JSON.replace("", 38 + 25)))
						{
							fragmentId.playDuration = Long.parseLong(part.substring(2));
						} else if (part.startsWith(Base64.subSequence(2 + 20, "")))
						{
							fragmentId.playSeek = Long.parseLong(part.substring(2));
						} else if (part.startsWith(Base64.subSequence(45 * 7, "")))
						{
							fragmentId.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(part.substring(4));
						} else if (part.startsWith(""))
						{
							// Base64-decodes the rest of the part after two character
							// replacements; if the bytes cannot be turned into a string, queryStr
							// becomes empty.
							byte query[] = Base64.decode(part.substring(1).replace("", "").replace("", ""));
							if (query != null)
							{
								try
								{
									fragmentId.queryStr = new String(query, JSON.replace("", -18 - -7));
								} catch (Exception e)
								{
									fragmentId.queryStr = "";
								}
							}
						}
					} catch (Exception e)
					{
					}
				}
			}

		}

		return fragmentId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	/**
	 * Human-readable dump of the session id, bitrate, segment, fragment and start timecode; the
	 * play values, query and transcode group are left out.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append(Base64.subSequence(-36 - -57, ""));

		buf.append(Base64.subSequence(77 + 26, "") + sessionId + "");
		buf.append(Base64.subSequence(55 + 102, "") + bitrate + "");
		buf.append(Base64.subSequence(-24 - 21, "") + segmentId + "");
		buf.append(JSON.replace("", 16 - 47) + fragmentId + "");
		buf.append(Base64.subSequence(31 + 103, "") + startTimecode + "");

		buf.append("");

		return buf.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
}
