package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;

/**
 * Plain holder with no locking. Set the type and request before the context is shared between
 * threads.
 */
public class HTTPStreamerRequestContextBase implements IHTTPStreamerRequestContext
{
	protected int requestType = 0;
	protected IHTTPRequest request = null;

	public int getRequestType()
	{
		return requestType;
	}

	public void setRequestType(int requestType)
	{
		this.requestType = requestType;
	}

	public IHTTPRequest getRequest()
	{
		return request;
	}

	public void setRequest(IHTTPRequest request)
	{
		this.request = request;
	}
}
