package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A read position of the MP3 reader: file offset of a frame and its first sample number.
 */
public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	/**
	 * A file offset of -1 means the position is not set yet, so isValid() stays false until an
	 * offset of zero or more is given.
	 */
	private long filePos = -1;
	private long sample = 0;

	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}

	public boolean isValid()
	{
		return filePos >= 0;
	}
}
