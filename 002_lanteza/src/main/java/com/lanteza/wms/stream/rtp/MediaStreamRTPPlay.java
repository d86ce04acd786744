package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

/**
 * Play side of an RTSP play stream: a live play stream whose player is an RTPPlayer.
 */
public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract
{
	private RTPPlayer rtpPlayer = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		rtpPlayer = new RTPPlayer(this);
		player = rtpPlayer;
		super.init(stream, streams);
	}

	public RTPPlayer getInternalPlayer()
	{
		return rtpPlayer;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		if (rtpPlayer != null)
			rtpPlayer.setRTPTargetAudioPacketSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		if (rtpPlayer != null)
			rtpPlayer.setRTPTargetVideoPacketSeq(seq);
	}
}
