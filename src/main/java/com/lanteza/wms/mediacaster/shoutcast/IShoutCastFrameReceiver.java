package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

/**
 * Takes what a ShoutCastDecoder finds in an ICY stream: the response headers, the in-band
 * metadata and each MP3 or AAC frame.
 */
public interface IShoutCastFrameReceiver
{
	/**
	 * Gets a copy of the decoder's headers, with lower-cased names.
	 */
	public void onHeaderData(Map<String, String> headerData);
	public void onMetaData(Map<String, String> metaData);
	public void onCodecConfigAAC(AACFrame frame, byte[] data, long timecode);
	/**
	 * data is the decoder's own audio buffer with the frame at offset; it is shifted and may be
	 * replaced after the call, so copy what you keep.
	 */
	public void onFrameAAC(AACFrame frame, byte[] data, long offset);
	/**
	 * data is a fresh copy of one frame; httpHeader is the one-byte FLV audio tag.
	 */
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] data, byte[] httpHeader, byte[] httpTrailer);
	/**
	 * Called at the end of addData when at least one frame was handed on in that call.
	 */
	public void onTrim();
}
