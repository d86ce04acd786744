package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Stream action listener that is also told about raw pauses, metadata and codec info.
 */
public interface IMediaStreamActionNotify3 extends IMediaStreamActionNotify
{
	/**
	 * Only listeners of this subinterface have these four methods. onPauseRaw pairs with
	 * notifyActionPauseRaw.
	 */
	public void onPauseRaw(IMediaStream stream, boolean isPause, double location);
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
	public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo);
	public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio);
}
