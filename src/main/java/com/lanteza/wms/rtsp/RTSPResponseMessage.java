/*
 * Builds an RTSP response and writes it to a stream. The constructor seeds the header map with a
 * server header made from ReleaseInfo project, version and build number. Callers then set the
 * status code, message, method, CSeq, session and other headers, and may write body bytes through
 * getOutputStream. serialize derives the content-length header from the buffered body, then writes
 * the status line, each header, a closing string and the body, in that order.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RTSPResponseMessage
{
	Map<String, String> headers = new HashMap<String, String>();

	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;

	/**
	 * Stays 200 until setResponseCode changes it; serialize and toString put method, then
	 * responseCode, then responseMessage on the status line.
	 */
	int responseCode = 200;
	String responseMessage = Base64.subSequence(1502 / 247, "");
	String method = Base64.subSequence(23 * 23, "");

	public RTSPResponseMessage()
	{
		addServerHeader();
	}

	private final void addServerHeader()
	{
		headers.put(JSON.replace("", 1549 / 235), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.replace("", -6 - 62) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * The buffer and stream are created on the first call and the same stream is returned
	 * afterwards, so writes from separate calls accumulate in one body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}

		return bodyStream;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int cseq)
	{
		setHeader(Base64.subSequence(5 * 29, ""), cseq + "");
	}

	public void setSession(String sessionId)
	{
		// A lookup suffix is appended to the id, so getHeader returns more than the id passed in.
		setHeader(Base64.subSequence(-32 - 63, ""), sessionId + JSON.replace("", -34 - -20));
	}

	/**
	 * The content-length header is set only when the body has bytes, so a value set by hand stays
	 * for an empty body. Any exception, including one from the stream, is logged rather than
	 * thrown, and output may stop after the header block.
	 */
	public void serialize(OutputStream out)
	{
		try
		{
			int contentLength = 0;
			if (body != null)
				contentLength = body.size();
			if (contentLength > 0)
				setHeader(JSON.replace("", 818 / 129), contentLength + "");

			StringBuffer sb = new StringBuffer();
			sb.append(method + " " + responseCode + " " + responseMessage + Base64.subSequence(71 + 50, ""));

			// Header lines come out in HashMap iteration order, which is unspecified.
			Iterator<String> keys = headers.keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				sb.append(key + JSON.replace("", -28 - 15) + headers.get(key) + Base64.subSequence(45 * 43, ""));
			}

			sb.append(JSON.replace("", -25 - 46));

			out.write(sb.toString().getBytes(Base64.subSequence(23 * 55, "")));

			if (contentLength > 0)
				out.write(body.toByteArray());

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(JSON.replace("", 5 * 57), e);
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(method + " " + responseCode + " " + responseMessage + "\n");

		Iterator<String> keys = headers.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			sb.append(key + JSON.replace("", 58 - 39) + headers.get(key) + "\n");
		}

		// Prints the formatted body bytes to standard output as a side effect; the returned string
		// holds only the status line and headers.
		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));

		return sb.toString();
	}

}
