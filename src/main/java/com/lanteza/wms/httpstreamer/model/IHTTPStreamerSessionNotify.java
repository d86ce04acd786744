package com.lanteza.wms.httpstreamer.model;

/**
 * Listener for HTTP session creation and destruction, given only the session.
 */
public interface IHTTPStreamerSessionNotify
{
	void onHTTPStreamerSessionCreate(IHTTPStreamerSession httpSession);
	void onHTTPStreamerSessionDestroy(IHTTPStreamerSession httpSession);
}
