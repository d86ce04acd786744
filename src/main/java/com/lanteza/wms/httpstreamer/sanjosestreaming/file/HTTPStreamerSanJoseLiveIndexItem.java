package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One rendition of a live HDS multi-bitrate index: its stream and bitrate.
 */
public class HTTPStreamerSanJoseLiveIndexItem
{
	/**
	 * The owning index is fixed at construction and has no setter.
	 */
	protected HTTPStreamerSanJoseLiveIndex index = null;
	/**
	 * Stream name stays null and bitrate zero until their setters run.
	 */
	protected String streamName = null;
	protected long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseLiveIndex getIndex()
	{
		return index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
