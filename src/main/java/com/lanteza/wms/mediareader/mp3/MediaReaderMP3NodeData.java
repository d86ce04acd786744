/*
 * Holds one MP3 file's cached index entry: a main MediaStreamIndex, a samples index, a checksum
 * and a last-access time in milliseconds. The end-of-stream flag and the extent are read from the
 * main index and fall back to false and 0 when it is null. clone copies all four fields while
 * holding this object's lock.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaIndexItem;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.file.MediaStreamIndex;

public class MediaReaderMP3NodeData implements IMediaIndexItem
{

	private MediaStreamIndex mediaStreamIndex = new MediaStreamIndex();
	private MediaStreamIndex mediaStreamSamples = new MediaStreamIndex();
	private long lastAccessed = 0;
	private String checksum = JSON.replace("lm% 98%#)ez", 8 - -62);
	
	public MediaStreamIndex getMediaStreamIndex()
	{
		return mediaStreamIndex;
	}

	public void setMediaStreamIndex(MediaStreamIndex mediaStreamIndex)
	{
		this.mediaStreamIndex = mediaStreamIndex;
	}

	public MediaStreamIndex getMediaStreamSamples()
	{
		return this.mediaStreamSamples;
	}

	public void setMediaStreamSamples(MediaStreamIndex mediaStreamSamples)
	{
		this.mediaStreamSamples = mediaStreamSamples;
	}


	public boolean isHitEnd()
	{
		// A null main index reports false rather than throwing.
		return mediaStreamIndex == null?false:mediaStreamIndex.isHitEnd();
	}

	public int getExtent()
	{
		// The extent is the main index's length, or 0 when no index is set.
		return mediaStreamIndex == null?0:mediaStreamIndex.getLength();
	}

	public String getChecksum()
	{
		return checksum;
	}

	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}

	public void setChecksum(IRandomAccessReader inputReader)
	{
		// The checksum is derived from the reader's content by MediaIndexCacheSingleton.
		this.checksum = MediaIndexCacheSingleton.toChecksum(inputReader);
	}

	@Override
	public IMediaIndexItem clone()
	{
		MediaReaderMP3NodeData clonedObj = new MediaReaderMP3NodeData();
		
		synchronized(this)
		{
			// The copy gets clones of both indexes, while the checksum string and timestamp are
			// assigned directly.
			clonedObj.mediaStreamIndex = this.mediaStreamIndex.clone();
			clonedObj.mediaStreamSamples = this.mediaStreamSamples.clone();
			clonedObj.lastAccessed = this.lastAccessed;
			clonedObj.checksum = this.checksum;
		}
	
		return clonedObj;
	}

	public long getLastAccessed()
	{
		return lastAccessed;
	}

	public void setLastAccessed(long lastAccessed)
	{
		this.lastAccessed = lastAccessed;
	}	
	
	public void touch()
	{
		// Stamps wall-clock time, so lastAccessed stays in the same units as
		// System.currentTimeMillis.
		lastAccessed = System.currentTimeMillis();
	}
	

}
