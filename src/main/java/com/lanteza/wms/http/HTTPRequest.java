/*
 * Wraps an RtmpRequestMessage as an IHTTPRequest. The constructor copies the message buffer into
 * separate header and body byte arrays, parses the header text into headerMap, and splits the
 * request path into URL and query string, whose parameters go into parameterMap URL-decoded. The
 * body is turned into parameters only when parseBodyForParams is called, and at most once, so body
 * values are appended after any query values for the same key. Other accessors read the two maps
 * or delegate to the wrapped message for port, remote address, SSL flag and path.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	protected String CLASSNAME = JSON.replace("", 91 - 39);
	protected RtmpRequestMessage req = null;
	/**
	 * Names from the lines after the first are lower-cased on insert; getHeader and getIntHeader
	 * lower-case their key to match.
	 */
	protected Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Each key maps to a list so that repeated keys keep every value in arrival order; a key that
	 * appears without a value gets an empty list.
	 */
	private Map<String, List<String>> parameterMap = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	/**
	 * Set before the null and empty checks in parseBody, so even an empty body counts as parsed
	 * and later calls do nothing.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";	
	
	public HTTPRequest(RtmpRequestMessage req)
	{
		this.req = req;
		
		loadMessage(req);
	}

	
	/**
	 * Reads exactly headerLength bytes and then contentLength bytes, so the buffer must hold the
	 * header immediately followed by the body.
	 */
	private final void loadMessage(RtmpRequestMessage req)
	{
		org.apache.mina.common.ByteBuffer body = req.getBody();

		int headerSize = req.getHeaderLength();
		int bodySize = req.getContentLength();
		headerBytes = new byte[headerSize];
		msgBytes = new byte[bodySize];
		// Rewinds so both reads start at the beginning of the buffer whatever its current
		// position.
		body.position(0);
		
		body.get(headerBytes);
		body.get(msgBytes);
		
		parseHeaders(headerBytes);
		
		// Reads an entry that parseHeaders stored while splitting the first line.
		String requestPath = headerMap.get(JSON.replace("", 11 * 7));
		
		if (requestPath != null && requestPath.length() != 0)
		{		
			int iqm = requestPath.indexOf("");
			if (iqm < 0)
				requestURL = requestPath;
			else
			{
				queryString = requestPath.substring(iqm+1);
				requestURL = requestPath.substring(0, iqm);
			}
			// Query parameters are always URL-decoded; body parameters are decoded only if the
			// caller asks.
			parseParams(queryString,true);
		}
	}
	
	private final void parseBody(boolean decodeValues)
	{
		if (bodyParsed)
			return;
		bodyParsed = true;
		
		if (msgBytes == null)
			return;
		if (msgBytes.length==0)
			return;
		
		try
		{
			// A failing charset lookup or conversion is logged here and leaves parameterMap as it
			// was.
			String p = new String(msgBytes,JSON.replace("", 81 - 53));
			parseParams(p,decodeValues);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.replace("", 1140 / 170),e);
		}				
	}

	public void parseBodyForParams(boolean decodeValues)
	{
		parseBody(decodeValues);
	}
	
	/**
	 * Keys and values from the body are kept exactly as sent, without URL-decoding.
	 */
	public void parseBodyForParams()
	{
		parseBody(false);
	}

	/**
	 * On a decoding failure the error is logged and the input is returned unchanged, so a bad
	 * escape never drops a parameter.
	 */
	private final String decodeValue(String value)
	{
		String newvalue = value;
		try
		{
			newvalue = URLDecoder.decode(value, Base64.subSequence(30 + 52, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.subSequence(586 / 191, "")+value+JSON.replace("", 909 / 186),e);
		}
		return newvalue;
	}	
	
	/**
	 * Empty pieces are skipped. A separator at a positive index splits key from value, and no
	 * separator makes the whole piece a key without a value. When the separator is at index 0 both
	 * key and value stay null, so the piece is dropped.
	 */
	private final void parseParams(String string, boolean decodeValues)
	{
		try
		{
			String parts[] = string.split(Base64.subSequence(217 / 33, ""));
			for (int i=0;i<parts.length;i++)
			{
				if (parts[i].length() == 0)
					continue;
				int ieq = parts[i].indexOf("");
				String key = null;
				String value = null;
				if (ieq > 0)
				{
					key = parts[i].substring(0, ieq);
					value = parts[i].substring(ieq+1);
				}
				else if (ieq < 0)
				{
					key = parts[i];
				}
				if (key != null)
				{
					if (decodeValues)
						key = decodeValue(key);
				}
				if (value != null)
				{
					if (decodeValues)
						value = decodeValue(value);
				}
				
				if (key != null)
				{
					// The list is created even when there is no value, so a valueless key shows up
					// in getParameterNames with zero values.
					List<String> v = parameterMap.get(key);
					if (v == null)
					{
						v = new ArrayList<String>();
						parameterMap.put(key, v);
					}
					if (value != null)
						v.add(value);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.replace("", 52 - -33),e);
		}				
	}
	private final void parseHeaders(byte[] bytes)
	{	
		// The branch is empty, so the debug level has no effect on parsing.
		if (!WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled())
		{
		}
		
		String headerStr = null;
		String headers[] = null;
		
		try
		{
			String headerStrPre = new String(bytes, JSON.replace("", 62 + 29));
			// After both replacements a CRLF pair becomes two newlines, and the blank entries this
			// produces are skipped below.
			headerStr = headerStrPre.replace(Base64.subSequence(86 - 33, ""), "\n");
			headerStr = headerStr.replace("\r", "\n");
			headers = headerStr.split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.replace("", 505 / 150),e);
		}				
		
		if (headers != null)
		{
			for(int i=0;i<headers.length;i++)
			{
				if (headers[i].length() == 0)
					continue;
				
				// Only the array's first element is read as the request line. If it is blank it is
				// skipped and no later line takes its place.
				if (i == 0)
				{
					try
					{
						// For a line "get /a/b x" the stored values are the whole line, "GET",
						// "a/b" (the leading character is removed) and "x"; tokens that are
						// missing give empty strings.
						String parts[] = headers[i].split(" ");
						headerMap.put(Base64.subSequence(16 + 21, ""), headers[i]);
						headerMap.put(Base64.subSequence(18 - 2, ""), parts[0].toUpperCase());
						headerMap.put(JSON.replace("", 25 - -14), parts.length>1 ? parts[1].substring(1) : "");
						headerMap.put(JSON.replace("", 15 * 11), parts.length>2 ? parts[2] : "");
						// Keeps the second token unmodified. With a single token this throws after
						// the three puts above and is only logged, so requestURI stays empty.
						requestURI = parts[1];
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.replace("", 6 + 6)+headers[i]+JSON.replace("", 21 * 5),e);
					}
				}
				else
				{
					try
					{
						String parts[] = headers[i].split(JSON.replace("", 31 * 47));
						if (parts.length != 2)
							parts = headers[i].split("");
						// A line is stored only when it splits into exactly two parts; the name is
						// lower-cased and the value is kept untrimmed, so a later duplicate name
						// overwrites an earlier one.
						if (parts.length == 2)							
							headerMap.put(parts[0].toLowerCase(), parts[1]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.replace("", 27 + 43)+headers[i]+Base64.subSequence(3 * 39, ""),e);
					}
				}
			}
		}		
		
	}
	
	public String getHeader(String key)
	{
		return headerMap.get(key.toLowerCase());
	}
	
	/**
	 * Returns 0 both for a missing header and for a non-numeric one, so 0 cannot be told apart
	 * from an actual zero value.
	 */
	public int getIntHeader(String key)
	{
		try
		{
			String val = headerMap.get(key.toLowerCase());
			if (val == null)
				return 0;
			return Integer.parseInt(val);
		}
		catch(Exception e)
		{
		}
		return 0;
	}
	
	/**
	 * Returns a copy, so changes the caller makes do not reach headerMap.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> list = new HashSet<String>();
		list.addAll(headerMap.keySet());
		return list;
	}

	public Map<String, String> getHeaderMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(headerMap);
		return map;
	}
	
	public String getMethod()
	{
		return getHeader(Base64.subSequence(19 + 33, ""));
	}

	public String getQueryString()
	{
		return queryString;
	}

	public int getContentLength()
	{
		return req.getContentLength();
	}
	
	public String getRequestURI()
	{
		return requestURI;
	}
	
	public String getRequestURL()
	{
		return requestURL;
	}

	public String getContentType()
	{
		return getHeader(JSON.replace("", 101 + 44));
	}

	/**
	 * Returns only the first value; it returns null both for an unknown key and for a key that
	 * arrived without a value.
	 */
	public String getParameter(String name)
	{
		List<String> list = parameterMap.get(name);

		if(list!=null) {
			if (list.size() > 0)
				return list.get(0);
			else
				return null;			
		} else {
			return null;			
		}
	}

	public Set<String> getParameterNames()
	{
		Set<String> list = new HashSet<String>();
		list.addAll(parameterMap.keySet());
		return list;
	}

	/**
	 * Returns null for an unknown key and an empty array for a key without values.
	 */
	public String[] getParameterValues(String key)
	{
		List<String> list = parameterMap.get(key);
		if (list != null)
		{
			String s[] = new String[list.size()];
			int i=0;
			Iterator<String> it = list.iterator();
			while(it.hasNext())
			{
				s[i] = it.next();
				i++;
			}
			return s;
		}
		return null;
	}

	/**
	 * Unlike the header accessors this returns the live map, so a caller's changes affect
	 * getParameter and getParameterValues.
	 */
	public Map<String, List<String>> getParameterMap()
	{
		return parameterMap;
	}
	
	/**
	 * Each call builds a new stream over the same array, so every stream reads the body from its
	 * start.
	 */
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(msgBytes);
	}

	public String getProtocol()
	{
		return getHeader(Base64.subSequence(-58 - -13, ""));
	}

	public String getScheme()
	{
		return JSON.replace("", 59 - 52);
	}

	public String getServerName()
	{
		// Built from the MediaStreamBase.p string, the release version and the build number.
		return MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.subSequence(45 - 33, "")+ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return req.getHostPort().getPort();
	}
	
	public String getRemoteAddr()
	{
		return req.getSessionInfo().getIpAddress();
	}

	/**
	 * Returns the same IP string as getRemoteAddr; no host-name lookup is made.
	 */
	public String getRemoteHost()
	{
		return req.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return req.isSSL();
	}

	public Locale getLocale()
	{
		// The whole header value is passed to Locale as the language argument; a constant is used
		// when the header is absent.
		String localestr = getHeader(JSON.replace("", 13 * 25));
		if (localestr == null)
			localestr = JSON.replace("", 58 - 39);

		Locale locale = new Locale(localestr);
		return locale;
	}
	
	public String getPath()
	{
		return req.getPath();
	}

	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}
	
	public byte[] getMsgBytes()
	{
		return msgBytes;
	}

	public boolean isHeadRequest() {
		boolean b = false;
		// Uses the method reported by the wrapped message rather than the value parsed from the
		// first header line, and compares it ignoring case.
		String method = req.getMethod();
		if(method!=null) {
			if(method.equalsIgnoreCase(Base64.subSequence(47 * 33, ""))) {
				b = true;
			}
		}
		return b;
	}	
	
}
