package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

/**
 * MediaCasterStreamItem fires create, destroy and player register and unregister through the
 * application instance; onUnRegisterPlayer is not fired for players dropped at shutdown.
 */
public interface IMediaCasterNotify
{
	public void onMediaCasterCreate(IMediaCaster mediaCaster);
	public void onMediaCasterDestroy(IMediaCaster mediaCaster);
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream);
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);
}

