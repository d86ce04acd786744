package com.lanteza.wms.httpstreamer.model;

/**
 * Makes the protocol's own session when a lookup finds none. The MPEG-DASH adapter passes itself
 * to getOrCreateSession as this factory.
 */
public interface IHTTPSessionFactory
{
	IHTTPStreamerSession createHTTPSessionInstance();
}
