package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * Shared base for index entries: a position plus start and stop timecodes, all zero until their
 * setters run.
 */
public abstract class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	protected int index = 0;
	/**
	 * No order between start and stop is enforced here; callers set both.
	 */
	protected long startTimecode = 0;
	protected long stopTimecode = 0;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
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
}
