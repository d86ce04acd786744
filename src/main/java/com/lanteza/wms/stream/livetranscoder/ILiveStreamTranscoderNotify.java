package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Told when a live stream transcoder is created, initialised and destroyed.
 */
public interface ILiveStreamTranscoderNotify
{
	/**
	 * Unlike the packetizer notify, all three calls carry the source stream as well as the
	 * transcoder.
	 */
	public void onLiveStreamTranscoderCreate(ILiveStreamTranscoder transcoder, IMediaStream stream);
	public void onLiveStreamTranscoderInit(ILiveStreamTranscoder transcoder, IMediaStream stream);
	public void onLiveStreamTranscoderDestroy(ILiveStreamTranscoder transcoder, IMediaStream stream);
}
