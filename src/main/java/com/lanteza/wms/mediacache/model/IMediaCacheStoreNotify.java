package com.lanteza.wms.mediacache.model;

/** Told when the media cache creates or destroys one of its stores. */
public interface IMediaCacheStoreNotify
{
	public void onMediaCacheStoreCreate(MediaCacheStore mediaCacheStore);
	public void onMediaCacheStoreDestory(MediaCacheStore mediaCacheStore);
}
