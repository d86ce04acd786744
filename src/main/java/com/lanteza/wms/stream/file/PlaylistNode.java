package com.lanteza.wms.stream.file;

import java.net.URL;

/**
 * One item of a file playlist: the file (name, extension, URL, query), where to start and how
 * long to play (as asked by the client) and the start and stop timecodes worked out from them
 * (-1 until known).
 */
public class PlaylistNode
{
	/**
	 * Stays null until setName; toString then prints "null" for it.
	 */
	private String name = null;
	private String streamExt = null;
	private String queryStr = null;
	private URL url = null;
	private double playStart = 0;
	/**
	 * -1 until set; getDuration works only from the timecodes, not from this.
	 */
	private double playLen = -1;
	private int playReset = 1;
	/**
	 * Timecode fields are -1 until known; 0 is a valid timecode.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public URL getURL()
	{
		return url;
	}

	public void setURL(URL url)
	{
		this.url = url;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	/**
	 * Only negatives mean unknown, so a start at timecode 0 counts as valid.
	 */
	public boolean isStartTCValid()
	{
		return startTC >= 0;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	/**
	 * Play time of the node in milliseconds, -1 while its start or stop is not known.
	 */
	public long getDuration()
	{
		if (!isStartTCValid() || !isStopTCValid())
			return -1;
		// Clamped at 0 so a stop before the start never gives a negative length; e.g. start 5000,
		// stop 3000 gives 0, while start 1000, stop 4000 gives 3000.
		return Math.max(0, stopTC - startTC);
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}

	public String toString()
	{
		return "PlaylistNode[" + name + "." + streamExt + " start:" + playStart + " len:" + playLen + " reset:" + playReset + "]";
	}
}
