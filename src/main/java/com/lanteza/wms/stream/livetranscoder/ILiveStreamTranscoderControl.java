package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a stream is transcoded by the transcoder of the given name.
 */
public interface ILiveStreamTranscoderControl
{
	/**
	 * Returning false keeps the named transcoder off this stream.
	 */
	public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream);
}
