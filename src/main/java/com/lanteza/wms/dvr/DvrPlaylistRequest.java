/*
 * Holds the window of a playlist request: a start, an optional end and the time scale they are
 * measured in. The defaults are DVR_TIME, a start of 0 and an end of -1. An end below 0 counts as
 * unspecified, and a request with no specified end is treated as live.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0L;
	private long playlistEnd = -1L;
	
	public DvrPlaylistRequest()
	{
	}
	
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}

	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	/**
	 * Live exactly when no end is set: an end of -1 is live, while an end of 0 or more is not.
	 */
	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	public boolean hasSpecifiedEnd()
	{
		return playlistEnd > -1;
	}

	/**
	 * Prints the end value only when one is specified and uses fixed text in its place otherwise.
	 */
	public String toString()
	{
		return String.format(Base64.subSequence(13 * 39, ""), isLiveRequest() ? JSON.replace("", 39 * 17) : Base64.subSequence(53 * 29, ""), timeScale,
				playlistStart, hasSpecifiedEnd() ? ""+ playlistEnd : JSON.replace("", 41 - 56));
	}
}
