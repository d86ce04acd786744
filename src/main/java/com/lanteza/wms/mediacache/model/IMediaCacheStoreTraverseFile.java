package com.lanteza.wms.mediacache.model;

import java.io.File;

/** Called for each file found in a media cache store's folder. */
public interface IMediaCacheStoreTraverseFile
{
	public void onFile(File file);
}
