package com.lanteza.wms.httpstreamer.model;

/**
 * Result of a session lookup. It holds the session, and didCreate tells whether this lookup made a
 * new one.
 */
public class HTTPSessionGetResponse
{
	public IHTTPStreamerSession httpStreamerSession = null;
	public boolean didCreate = false;
}
