package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decodes the CEA-608 captions of a live stream and tells its listeners.
 */
public interface ICEA608Decoder
{
	/**
	 * The live stream whose captions this decoder decodes.
	 */
	public IMediaStream getStream();
	public void addCaptionListener(ICEA608CaptionListener listener);
	public void removeCaptionListener(ICEA608CaptionListener listener);
}
