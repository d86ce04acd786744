package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

/**
 * Supplies the renditions (a MediaList) of a stream name for adaptive playback.
 */
public interface IMediaListProvider
{
	/**
	 * Gets the reader and the stream together with the name to resolve.
	 */
	public MediaList resolveMediaList(IMediaListReader mediaListReader, IMediaStream stream, String streamName);
}
