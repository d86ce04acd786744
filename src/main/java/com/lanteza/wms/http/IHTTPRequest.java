package com.lanteza.wms.http;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Incoming HTTP request as seen by a handler: headers, parameters, body stream and connection
 * details.
 */
public interface IHTTPRequest
{
	/**
	 * The flag chooses whether parameter values parsed from the body are decoded.
	 */
	void parseBodyForParams(boolean decodeValues);
	void parseBodyForParams();
	String getHeader(String key);
	int getIntHeader(String key);
	Set<String> getHeaderNames();
	Map<String, String> getHeaderMap();
	String getMethod();
	String getQueryString();
	int getContentLength();
	String getRequestURI();
	String getRequestURL();
	String getContentType();
	String getParameter(String name);
	Set<String> getParameterNames();
	String[] getParameterValues(String key);
	Map<String, List<String>> getParameterMap();
	InputStream getInputStream();
	String getProtocol();
	String getScheme();
	String getServerName();
	int getServerPort();
	String getRemoteAddr();
	String getRemoteHost();
	boolean isSecure();
	Locale getLocale();
	String getPath();
	byte[] getHeaderBytes();
	byte[] getMsgBytes();
	boolean isHeadRequest();
}
