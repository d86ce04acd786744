package com.lanteza.wms.stream;

/**
 * Told when a stream of a stream map is created or destroyed.
 */
public interface IMediaStreamNotify
{
	/**
	 * Both calls receive the stream object itself, so a listener can match a destroy to its create
	 * by identity.
	 */
	public void onMediaStreamCreate(IMediaStream stream);
	public void onMediaStreamDestroy(IMediaStream stream);
}
