package com.lanteza.wms.mediacache.model;

/** Called for each item found in a media cache store. */
public interface IMediaCacheStoreTraverseItem
{
	public void onItem(IMediaCacheStoreItem storeItem);
}
