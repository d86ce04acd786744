package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

/**
 * The parts of a smooth streaming fragment URL: its bitrate section and its fragment (or fragment info)
 * section of track name and start timecode, under hidden section and track names as SmoothStreamingURL
 * reads its URL; the track name gives the fragment type (9 video, 8 audio, 18 data).
 */
public class SmoothStreamerFragmentId
{
	/**
	 * Lower-case prefixes of the bitrate, fragment and fragment info path items, in that order.
	 */
	public static final String[] SECTIONSTARTS = {"", "", ""};

	private String sessionId = null;
	private int bitrate = 0;
	private int fragmentType = 0;
	private String trackName = null;
	private long startTimecode = 0;
	private boolean info = false;

	/**
	 * Returns the text between the first '(' and the last ')'. With no ')' after the '(', it
	 * returns the rest of the item; with no '(', an empty string. Example: "x(300)" gives "300".
	 */
	private static final String sectionValue(String pathItem)
	{
		int start = pathItem.indexOf('(');
		int end = pathItem.lastIndexOf(')');
		if (start < 0)
			return "";
		return end > start ? pathItem.substring(start + 1, end) : pathItem.substring(start + 1);
	}

	public static SmoothStreamerFragmentId parseURL(String url)
	{
		if (url == null)
			return null;

		// The query string is dropped before the path is parsed.
		int qpos = url.indexOf('?');
		if (qpos >= 0)
			url = url.substring(0, qpos);

		SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();
		boolean hasFragment = false;
		String[] pathItems = url.split("");
		for(String pathItem : pathItems)
		{
			String lower = pathItem.toLowerCase();
			if (lower.startsWith(SECTIONSTARTS[0]))
			{
				String value = sectionValue(pathItem);
				// Only the part before the first comma is the bitrate: "300000,abc" gives 300000.
				int cpos = value.indexOf(',');
				if (cpos >= 0)
					value = value.substring(0, cpos);
				try
				{
					fragmentId.bitrate = Integer.parseInt(value.trim());
				}
				catch(Exception e)
				{
					// A bitrate that does not parse rejects the whole URL.
					return null;
				}
			}
			else if (lower.startsWith(SECTIONSTARTS[1]) || lower.startsWith(SECTIONSTARTS[2]))
			{
				fragmentId.info = lower.startsWith(SECTIONSTARTS[2]);
				String value = sectionValue(pathItem);
				int epos = value.indexOf('=');
				if (epos < 0)
					return null;
				fragmentId.trackName = value.substring(0, epos).trim();
				String track = fragmentId.trackName.toLowerCase();
				if (track.equals(""))
					fragmentId.fragmentType = 9;
				else if (track.equals(""))
					fragmentId.fragmentType = 8;
				else
					fragmentId.fragmentType = 18;
				try
				{
					fragmentId.startTimecode = Long.parseLong(value.substring(epos + 1).trim());
				}
				catch(Exception e)
				{
					return null;
				}
				hasFragment = true;
			}
		}

		// Returns null unless a fragment section was found; a bitrate section alone is not enough.
		return hasFragment ? fragmentId : null;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	public String getTrackName()
	{
		return trackName;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	/**
	 * The chunk id is the start timecode itself.
	 */
	public long getChunkId()
	{
		return startTimecode;
	}

	public boolean isInfo()
	{
		return info;
	}
}
