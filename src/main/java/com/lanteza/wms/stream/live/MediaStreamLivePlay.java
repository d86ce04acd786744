package com.lanteza.wms.stream.live;

/**
 * Player of a live stream: MediaStreamLivePlayAbstract driven by a LivePlayer.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamLivePlay()
	{
		// Each play stream gets its own LivePlayer, assigned here so that init can forward to it.
		this.player = new LivePlayer(this);
	}
}
