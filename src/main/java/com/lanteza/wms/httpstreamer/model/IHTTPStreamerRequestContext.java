package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;

/**
 * What a module listener is told about a request: its type and the request. The MPEG-DASH adapter
 * uses 30 for manifests and 31 for media chunks.
 */
public interface IHTTPStreamerRequestContext
{
	int getRequestType();
	void setRequestType(int requestType);
	IHTTPRequest getRequest();
	void setRequest(IHTTPRequest request);
}
