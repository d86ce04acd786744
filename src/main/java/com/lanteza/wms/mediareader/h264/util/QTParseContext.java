/*
 * Holds the settings and shared state for one parse: the index reader, buffer size, a reference
 * count, a client id, which track kinds to parse, a running track index and a reusable atom
 * buffer.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

public class QTParseContext
{
	IRandomAccessReader indexFilePtr = null;
	/**
	 * Defaults to 64 * 1024 = 65536 bytes.
	 */
	int indexBufferSize = 64 * 1024;
	int indexRefCount = 0;
	int clientId = 0;
	boolean parseVideoTrack = true;
	boolean parseAudioTrack = true;

	int trackIndex = 0;
	byte atomBuffer[] = null;
	
	public QTParseContext()
	{
	}
	
	/**
	 * Returns the current index, then advances it, so successive calls yield 0, 1, 2 and so on.
	 */
	public int getAndIncTrackIndex()
	{
		int trackId = trackIndex;
		trackIndex++;
		return trackId;
	}
	
	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}
	
	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}
	
	public int getIndexRefCount()
	{
		return indexRefCount;
	}
	
	public void setIndexRefCount(int indexRefCount)
	{
		this.indexRefCount = indexRefCount;
	}
	
	public int incIndexRefCount()
	{
		// Pre-increments, so it returns the new count.
		return(++indexRefCount);
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public byte[] getAtomBuffer(int len)
	{
		// The buffer grows only when too small, with 4096 spare bytes: len 100 on a null buffer
		// makes 4196 bytes, which later calls up to 4196 reuse, so the array may be longer than
		// len and a later caller may overwrite earlier contents.
		if (atomBuffer == null || atomBuffer.length < len)
			atomBuffer = new byte[len+4096];
		return atomBuffer;
	}
}
