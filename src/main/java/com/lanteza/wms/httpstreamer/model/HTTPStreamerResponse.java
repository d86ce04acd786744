/*
 * Adapts an RTMP response message to the HTTP response type. Header and body send flags and the
 * forced content length are forwarded to the wrapped message, and toString gives a one-line
 * summary of response code, body length and, for 206 responses, range information.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.Map;

public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage resp)
	{
		this.resp = resp;
		// Headers are set up in minimal form as soon as the wrapper is created.
		resp.initHeadersMinimal();
	}

	public void setContentLength(long contentLength)
	{
		resp.setForcedContentLength(contentLength);
	}
	
	public void setProtocolStr(String protocolStr)
	{
		resp.setProtocolStr(protocolStr);
	}

	public void setSendHeader(boolean sendHeader)
	{
		resp.setSendHeader(sendHeader);
	}

	public boolean isSendHeader()
	{
		return resp.isSendHeader();
	}
	
	public void setSendBody(boolean sendBody)
	{
		resp.setSendBody(sendBody);
	}

	public boolean isSendBody()
	{
		return resp.isSendBody();
	}

	/**
	 * The int overload writes the same forced length as setContentLength.
	 */
	public void setForcedContentLength(int forcedContentLength)
	{
		resp.setForcedContentLength(forcedContentLength);
	}
	
	public long getForcedContentLength()
	{
		return resp.getForcedContentLength();
	}

	@Override
	public String toString()
	{
		String rangeInfo = "";
		
		// 206 Partial Content
		if (resp.getResponseCode() == 206)
		{
			// Only the first matching header supplies range text; other response codes leave it
			// empty.
			for(Map.Entry<String, String> entry : resp.getHeaders().entrySet())
			{
				if (entry.getKey() == JSON.replace("", -25 - 40))
				{
					rangeInfo = Base64.subSequence(96 + 37, "") + entry.getValue();
					break;
				}
			}
		}
		
		return String.format(Base64.subSequence(9 + 103, ""), resp.getResponseCode(), resp.getBodyLength(), rangeInfo);
		
	}	
}
