package com.lanteza.wms.transcoder.vod;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;

/**
 * The transcode of one video on demand HTTP session: the source's codecs and bitrates as the index read them,
 * and the renditions of the transcoder template.
 */
public class TranscoderVODSession
{
	/**
	 * Guards the codec info, bitrates and rendition list; code that holds getLock() sees them
	 * change together.
	 */
	private Object lock = new Object();
	private IApplicationInstance appInstance = null;
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int audioBitrate = 0;
	private int videoBitrate = 0;
	private List<TranscoderVODDestination> vodDestinations = new ArrayList<TranscoderVODDestination>();

	public TranscoderVODSession(IApplicationInstance appInstance, LiveStreamTranscoder liveStreamTranscoder)
	{
		this.appInstance = appInstance;
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public Object getLock()
	{
		return lock;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	/**
	 * Set the source info before index(), which reads the video frame size from it; existing
	 * renditions keep their size until index() runs again.
	 */
	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		synchronized (lock)
		{
			this.codecInfoAudio = codecInfoAudio;
			this.audioBitrate = audioBitrate;
		}
	}

	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		synchronized (lock)
		{
			this.codecInfoVideo = codecInfoVideo;
			this.videoBitrate = videoBitrate;
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized (lock)
		{
			return codecInfoAudio;
		}
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized (lock)
		{
			return codecInfoVideo;
		}
	}

	public int getAudioBitrate()
	{
		synchronized (lock)
		{
			return audioBitrate;
		}
	}

	public int getVideoBitrate()
	{
		synchronized (lock)
		{
			return videoBitrate;
		}
	}

	/**
	 * Builds the renditions from the transcoder's destinations, sized for the source video.
	 */
	public void index(IHTTPStreamerApplicationContext appContext, String queryString)
	{
		synchronized (lock)
		{
			// The list is rebuilt from scratch on each call, so indexing twice does not duplicate
			// renditions; with no transcoding stream it ends up empty.
			vodDestinations.clear();
			TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
			if (transcoderStream == null)
				return;
			// With no video info the renditions are sized for a 0x0 source.
			int sourceWidth = codecInfoVideo == null ? 0 : codecInfoVideo.getFrameWidth();
			int sourceHeight = codecInfoVideo == null ? 0 : codecInfoVideo.getFrameHeight();
			for (TranscoderStreamDestination destination : transcoderStream.getDestinations())
				vodDestinations.add(new TranscoderVODDestination(destination, sourceWidth, sourceHeight));
		}
	}

	public List<TranscoderVODDestination> getVODDestinations()
	{
		synchronized (lock)
		{
			// A copy, so callers may iterate it while index() or shutdown() change the list.
			return new ArrayList<TranscoderVODDestination>(vodDestinations);
		}
	}

	public void shutdown(IMediaStream stream)
	{
		synchronized (lock)
		{
			vodDestinations.clear();
		}
		// The transcoder is shut down after the lock is released, so code holding getLock() is not
		// held up by it.
		if (liveStreamTranscoder != null)
			liveStreamTranscoder.shutdown(stream);
	}
}
