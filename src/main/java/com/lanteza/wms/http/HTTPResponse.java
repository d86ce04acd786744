package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse
{
	protected RtmpResponseMessage resp = null;
	protected boolean headResponse = false;

	/**
	 * Without a response message, every method that delegates to it fails with a
	 * NullPointerException. Only the head-response flag works.
	 */
	public HTTPResponse()
	{
	}

	public HTTPResponse(RtmpResponseMessage resp)
	{
		this.resp = resp;
		// The headers are put in HTTP form at once, before any can be set through this wrapper.
		resp.initHeadersHTTP();
	}

	public RtmpResponseMessage getResponseMessage()
	{
		return resp;
	}

	public void setHeader(String key, String value)
	{
		resp.setHeader(key, value);
	}

	public void removeHeader(String key)
	{
		resp.removeHeader(key);
	}

	public Map<String, String> getHeaders()
	{
		return resp.getHeaders();
	}

	public void setContentType(String contentType)
	{
		resp.setContentType(contentType);
	}

	public void setResponseCode(int code)
	{
		resp.setResponseCode(code);
	}

	public int getResponseCode()
	{
		return resp.getResponseCode();
	}

	public OutputStream getOutputStream()
	{
		return resp.getOutputStream();
	}

	public int getHeaderSize()
	{
		return resp.getHeaderSize();
	}

	public int getBodyLength()
	{
		return resp.getBodyLength();
	}

	public void clearBody()
	{
		resp.clearBody();
	}

	/**
	 * Only recorded here. Nothing in this class reads the flag besides isHeadResponse.
	 */
	public void setHeadResponse(boolean headResponse)
	{
		this.headResponse = headResponse;
	}

	public boolean isHeadResponse()
	{
		return headResponse;
	}
}
