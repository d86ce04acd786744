package com.lanteza.wms.module;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Hooks run as a media stream is created and destroyed.
 */
public interface IModuleOnStream
{
	public void onStreamCreate(IMediaStream stream);
	public void onStreamDestroy(IMediaStream stream);
}
