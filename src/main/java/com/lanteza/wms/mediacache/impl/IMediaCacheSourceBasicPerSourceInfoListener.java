package com.lanteza.wms.mediacache.impl;

/** Told when a basic media cache source adds or removes its information about one origin. */
public interface IMediaCacheSourceBasicPerSourceInfoListener
{
	public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo info);
	public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo info);
}
