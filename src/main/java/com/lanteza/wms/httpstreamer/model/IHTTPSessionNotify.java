package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Listener for HTTP session creation and destruction, told the application instance the session
 * belongs to.
 */
public interface IHTTPSessionNotify
{
	void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession);
	void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession);
}
