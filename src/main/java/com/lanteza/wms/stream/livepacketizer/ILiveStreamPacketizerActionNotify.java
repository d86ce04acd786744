package com.lanteza.wms.stream.livepacketizer;

/**
 * Told when a live stream packetizer is created, initialised and destroyed.
 */
public interface ILiveStreamPacketizerActionNotify
{
	public void onLiveStreamPacketizerCreate(ILiveStreamPacketizer packetizer, String streamName);
	public void onLiveStreamPacketizerInit(ILiveStreamPacketizer packetizer, String streamName);
	/**
	 * Destroy gets no stream name, so keep it from create or init if it is needed then.
	 */
	public void onLiveStreamPacketizerDestroy(ILiveStreamPacketizer packetizer);
}
