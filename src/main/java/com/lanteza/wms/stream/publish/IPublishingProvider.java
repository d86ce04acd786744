package com.lanteza.wms.stream.publish;

/**
 * A source a server-side stream (Stream) publishes from: a live stream or a file.
 */
public interface IPublishingProvider
{
	public void close();
	/**
	 * Stream.run calls this over and over. A false return ends the current item and moves the
	 * playlist on.
	 */
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public boolean seek(long timecode, int mode);
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStartTime);
}

