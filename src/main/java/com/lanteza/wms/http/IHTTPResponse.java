package com.lanteza.wms.http;

import java.io.OutputStream;
import java.util.Map;

/**
 * Outgoing HTTP response: headers, status code and a body written through getOutputStream.
 */
public interface IHTTPResponse
{
	void setHeader(String key, String value);
	void removeHeader(String key);
	Map<String, String> getHeaders();
	void setContentType(String contentType);
	void setResponseCode(int code);
	int getResponseCode();
	OutputStream getOutputStream();
	int getHeaderSize();
	int getBodyLength();
	void clearBody();
	void setHeadResponse(boolean headResponse);
	boolean isHeadResponse();
}
