package com.lanteza.wms.mediacache.model;

import java.util.Properties;

public interface IMediaCacheStoreItem
{
	void setLength(long fileLength);
	long length();
	MediaCacheStore getStore();
	String getMediaPath();
	String getPropertiesPath();
	String getBlockPath();
	Properties getProperties();
	void setProperties(Properties p);
	byte[] getBlockMask();
	void updateBlockMask(byte[] page, long pageIndex, long pageLength);
	void setBlockMask(byte[] blockMask);
	void initMedia(long mediaLength);
}
