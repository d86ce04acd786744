package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

/**
 * Player of a stream played over RTSP/RTP: MediaStreamLivePlayAbstract driven by an RTPPlayer,
 * with the RTP packet sequences the session is to start at.
 */
public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract
{
	/**
	 * Starts at -1 until a caller sets a target sequence; the video field below starts the same
	 * way.
	 */
	protected long rtpTargetAudioPacketSeq = -1;
	protected long rtpTargetVideoPacketSeq = -1;

	public MediaStreamRTPPlay()
	{
		// The player is built here with this stream, so the cast in getInternalPlayer holds unless
		// a subclass replaces player.
		this.player = new RTPPlayer(this);
	}

	public RTPPlayer getInternalPlayer()
	{
		return (RTPPlayer)player;
	}

	public long getRTPTargetAudioPacketSeq()
	{
		return rtpTargetAudioPacketSeq;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		this.rtpTargetAudioPacketSeq = seq;
	}

	public long getRTPTargetVideoPacketSeq()
	{
		return rtpTargetVideoPacketSeq;
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		this.rtpTargetVideoPacketSeq = seq;
	}
}
