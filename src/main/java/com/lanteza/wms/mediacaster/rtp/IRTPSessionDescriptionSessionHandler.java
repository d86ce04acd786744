package com.lanteza.wms.mediacaster.rtp;

/**
 * Told when the RTSP connection that delivered a session description goes away.
 */
public interface IRTPSessionDescriptionSessionHandler
{
	public void onDisconnect();
}
