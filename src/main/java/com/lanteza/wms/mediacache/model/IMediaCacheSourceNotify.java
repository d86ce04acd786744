package com.lanteza.wms.mediacache.model;

/** Told when the media cache creates or destroys one of its sources. */
public interface IMediaCacheSourceNotify
{
	public void onMediaCacheSourceCreate(IMediaCacheSource source);
	public void onMediaCacheSourceDestory(IMediaCacheSource source);
}
