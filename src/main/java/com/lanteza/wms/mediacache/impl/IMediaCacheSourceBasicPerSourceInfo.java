package com.lanteza.wms.mediacache.impl;

/** What a basic media cache source keeps per origin it reads from (an HTTP host and port, ...). */
public interface IMediaCacheSourceBasicPerSourceInfo
{
	public String getName();
	public void setName(String name);
}
