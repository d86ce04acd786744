/*
 * Stores the values that every index item holds: start and stop timecodes, a position index, and
 * the encryption info that HTTPStreamerCupertinoIndexFile.indexFile assigns and fillChunk reads to
 * build the chunk's encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

public abstract class HTTPStreamerCupertinoIndexItemBase implements IHTTPStreamerCupertinoIndexItem
{
	protected long startTimecode = 0;
	protected long stopTimecode = 0;
	protected int index = 0;
	/**
	 * Null means fillChunk builds no encryptor for the item; indexFile can give several
	 * consecutive items the same instance.
	 */
	protected CupertinoEncInfo encInfo = null;

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(CupertinoEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
}
