package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

/**
 * One rendition of a video on demand transcode: the transcoder destination and the frame size it works out to.
 */
public class TranscoderVODDestination
{
	private TranscoderStreamDestination streamDestination = null;
	/**
	 * Stays null when the rendition has no video, disabled video or pass-through video, since
	 * nothing is scaled then; callers must check for null.
	 */
	private TranscoderVideoFrameSizeHolder videoFrameSizeHolder = null;

	public TranscoderVODDestination(TranscoderStreamDestination streamDestination, int sourceWidth, int sourceHeight)
	{
		this.streamDestination = streamDestination;
		TranscoderStreamDestinationVideo video = streamDestination.getVideo();
		if (video != null && !video.isDisable() && !video.isPassThrough())
		{
			// How the computed size is rounded depends on the destination codec.
			TranscoderVideoFrameSize frameSize = new TranscoderVideoFrameSize(video.getFrameSizeWidth(), video.getFrameSizeHeight(), video.getFrameSizeFitMode(),
					video.getCrop(), video.getSrcRect(), video.getFourcc(), video.getScaleMode(), TranscoderStreamUtils.codecIdToFrameSizeRound(video.getCodec()));
			videoFrameSizeHolder = new TranscoderVideoFrameSizeHolder(frameSize);
			// The source size is 0x0 when the session had no video codec info at index time.
			videoFrameSizeHolder.calculateActualSize(sourceWidth, sourceHeight);
		}
	}

	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		return videoFrameSizeHolder;
	}

	/**
	 * True when this rendition carries audio and no video.
	 */
	public boolean isAudioOnly()
	{
		// Pass-through video still counts as video here; only missing or disabled video, together
		// with enabled audio, makes a rendition audio-only.
		TranscoderStreamDestinationVideo video = streamDestination.getVideo();
		return (video == null || video.isDisable()) && streamDestination.getAudio() != null && !streamDestination.getAudio().isDisable();
	}
}
