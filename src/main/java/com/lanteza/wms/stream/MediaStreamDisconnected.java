package com.lanteza.wms.stream;

/**
 * A stream that is not part of its stream map: used to read files for HTTP indexes, DVR stores
 * and checks. Its name is never registered in the map.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		// Starts in play mode. close only clears open and playing, under the stream lock.
		this.play = true;
	}

	public void setName(String name)
	{
		setJustName(name);
	}

	public void close()
	{
		synchronized(lock)
		{
			open = false;
			playing = false;
		}
	}
}
