/*
 * Parses one RTSP request held in a byte array and answers questions about it. The constructor
 * runs parseMessage, which finds the end of the header block, stores the request line and each
 * header in a map keyed by lowercased name, and fills the method, uri and length fields. Getters
 * then read that map or the byte array; the body is decoded only when getBodyAsString is called.
 * Two static helpers, quickParseHeader and fullParseHeader, parse a buffer without building an
 * object. Session data, host and vhost come from the wrapped RtmpRequestMessage, and the defer
 * flags are plain stored state.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;

	/**
	 * Keys are the lowercased header names plus a few entries for the request-line pieces; a
	 * repeated header keeps the value of its last line.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	private String uri = "";

	private int method = METHOD_UNKNOWN;
	/**
	 * Counts the bytes from offset up to and including the blank line after the headers. It is
	 * zero when no terminator was found, which also makes getBodyAsString start the body at
	 * offset.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String session = "";
	private String transport = "";

	/**
	 * Only the reference is kept, and getBodyAsString reads from it later, so the array must still
	 * hold this message when the body is asked for.
	 */
	private byte[] requestBytes = null;

	private int offset = 0;
	private int length = 0;

	private RtmpRequestMessage rtmpRequest = null;
	private boolean defer = false;
	private boolean lastDefer = false;

	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] requestBytes, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		this.requestBytes = requestBytes;
		this.offset = offset;
		this.length = length;
		parseRequest(requestBytes, offset, length);
	}

	/**
	 * Fills the existing headers map without clearing it and does not replace the array, offset or
	 * length fields, so getBodyAsString still reads from the array given to the constructor.
	 */
	public void parseRequest(byte[] requestBytes, int offset, int length)
	{
		parseMessage(requestBytes, offset, length);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	/**
	 * Compares the exact string, case included, against one lookup string per constant, in order.
	 * The first match wins, and anything else, including an empty string, yields METHOD_UNKNOWN.
	 * parseMessage uppercases the name before calling, and a null argument throws
	 * NullPointerException.
	 */
	public int methodNameToType(String method)
	{
		int methodInt = METHOD_UNKNOWN;

		if (method.equals(Base64.subSequence(1039 / 249, "")))
			methodInt = METHOD_DESCRIBE;
		else if (method.equals(JSON.replace("", -24 - 58)))
			methodInt = METHOD_ANNOUNCE;
		else if (method.equals(Base64.subSequence(123 + 29, "")))
			methodInt = METHOD_GET_PARAMETER;
		else if (method.equals(Base64.subSequence(5 * 35, "")))
			methodInt = METHOD_OPTIONS;
		else if (method.equals(Base64.subSequence(23 * 11, "")))
			methodInt = METHOD_PAUSE;
		else if (method.equals(Base64.subSequence(718 / 154, "")))
			methodInt = METHOD_PLAY;
		else if (method.equals(Base64.subSequence(-61 - -2, "")))
			methodInt = METHOD_RECORD;
		else if (method.equals(JSON.replace("", -65 - -51)))
			methodInt = METHOD_REDIRECT;
		else if (method.equals(Base64.subSequence(51 + 22, "")))
			methodInt = METHOD_SETUP;
		else if (method.equals(JSON.replace("", 15 * 45)))
			methodInt = METHOD_SET_PARAMETER;
		else if (method.equals(Base64.subSequence(31 - -57, "")))
			methodInt = METHOD_TEARDOWN;
		else if (method.equals(Base64.subSequence(45 - -6, "")))
			methodInt = METHOD_GET;

		return methodInt;
	}

	/**
	 * Parses the whole range, body included, instead of stopping at the header terminator, and
	 * returns a new map without touching any instance. Errors are logged and whatever was parsed
	 * so far is returned, so a bad buffer gives an empty or partial map rather than an exception.
	 */
	public static Map<String, String> fullParseHeader(byte[] requestBytes, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();

		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		boolean isDebug = logger.isDebugEnabled();
		if (!isDebug)
			logger = null;

		String headerString = null;
		String[] lines = null;

		try
		{
			// If decoding fails, lines stays null and the method returns an empty map.
			headerString = new String(requestBytes, offset, length, JSON.replace("", 11 * 53));
			// The lookup string and then each carriage return are turned into a newline so that a
			// single split handles the lines. The blank strings this leaves between lines are
			// skipped below.
			String sourceStr = Base64.subSequence(-37 - 59, "");
			String replacementStr = "\n";
			String headerString2 = headerString.replace(sourceStr, replacementStr);

			sourceStr = "\r";
			replacementStr = "\n";
			headerString2 = headerString2.replace(sourceStr, replacementStr);

			lines = headerString2.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.subSequence(1606 / 247, ""), e);
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				// The check is on the array index, so if the buffer starts with an empty line the
				// request line is never stored and is parsed as a header instead.
				if (i == 0)
				{
					try
					{
						// Unlike parseMessage, fewer than three parts are accepted here; missing
						// pieces are stored as empty strings, and the second piece loses its first
						// character.
						String[] parts = lines[i].split(" ");

						headers.put(JSON.replace("", -41 - -52), lines[i]);
						headers.put(Base64.subSequence(57 * 7, ""), parts[0].toUpperCase());
						headers.put(Base64.subSequence(21 * 29, ""), (parts.length > 1) ? parts[1].substring(1) : "");
						headers.put(JSON.replace("", 5 * 39), (parts.length > 2) ? parts[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.replace("", 824 / 220) + lines[i] + JSON.replace("", 119 + 75), e);
					}
				}
				else
				{
					try
					{
						// Only lines that end up as exactly two parts are stored, with the name
						// lowercased.
						String[] parts = lines[i].split(JSON.replace("", -51 - 6));
						if (parts.length != 2)
							parts = lines[i].split("");

						if (parts.length == 2)
						{
							headers.put(parts[0].toLowerCase(), parts[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.subSequence(121 - 39, "") + lines[i] + Base64.subSequence(53 - 33, ""), e);
					}

				}
			}
		}

		return headers;
	}

	/**
	 * Returns null when no CR LF CR LF is found in the range. Otherwise it returns a two-element
	 * array of header length and content-length value, with 0 when that header is missing or
	 * unparseable. Added together they give the bytes a complete message spans, e.g. 44 + 120 =
	 * 164.
	 */
	public static int[] quickParseHeader(byte[] requestBytes, int offset, int length)
	{
		int[] result = null;

		int headerLength = 0;
		int contentLength = 0;

		// Stopping at length - 3 keeps index i + 3 inside the range. If the terminator starts at i
		// = 40, headerLength becomes 44, counting the four terminator bytes.
		for (int i = 0; i < length - 3; i++)
		{
			if (requestBytes[offset + i] == 13 && requestBytes[offset + i] == 13 && requestBytes[offset + i + 1] == 10 && requestBytes[offset + i + 2] == 13 && requestBytes[offset + i + 3] == 10)
			{
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength > 0)
		{
			String headerString = null;
			String[] lines = null;
			byte[] headerBytes = new byte[headerLength];
			System.arraycopy(requestBytes, offset, headerBytes, 0, headerLength);

			try
			{
				// Only the header bytes are copied and decoded, so body bytes never reach the line
				// parser.
				headerString = new String(headerBytes, Base64.subSequence(-43 - 46, ""));
				String sourceStr = JSON.replace("", 54 - 48);
				String replacementStr = "\n";
				String headerString2 = headerString.replace(sourceStr, replacementStr);

				sourceStr = "\r";
				replacementStr = "\n";
				headerString2 = headerString2.replace(sourceStr, replacementStr);

				lines = headerString2.split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.replace("", 1684 / 241), e);
			}

			if (lines != null)
			{
				for (int i = 0; i < lines.length; i++)
				{
					if (lines[i].length() == 0)
						continue;

					if (i > 0)
					{
						try
						{
							String[] parts = lines[i].split(Base64.subSequence(40 - -57, ""));
							if (parts.length != 2)
								parts = lines[i].split("");

							if (parts.length == 2)
							{
								// The loop ends at the first matching header, so a later duplicate
								// is ignored. A non-numeric value throws inside the try, is
								// logged, and the scan continues with contentLength still 0.
								if (parts[0].equalsIgnoreCase(Base64.subSequence(3 * 63, "")))
								{
									contentLength = Integer.parseInt(parts[1]);
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.replace("", 74 + 53) + lines[i] + JSON.replace("", 21 * 9), e);
						}

					}
				}
			}

			result = new int[2];
			result[0] = headerLength;
			result[1] = contentLength;
		}

		return result;
	}

	/**
	 * Unlike the static helpers, splits the decoded header on a single delimiter string with no
	 * carriage-return normalisation. If no terminator is found it returns at once, adding nothing
	 * to the map and leaving method and uri unchanged.
	 */
	private final void parseMessage(byte[] requestBytes, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		boolean isDebug = logger.isDebugEnabled();
		// The logger is only used inside isDebug checks, so the null set here is never
		// dereferenced.
		if (!isDebug)
			logger = null;

		headerLength = 0;
		contentLength = 0;

		for (int i = 0; i < length - 3; i++)
		{
			if (requestBytes[offset + i] == 13 && requestBytes[offset + i] == 13 && requestBytes[offset + i + 1] == 10 && requestBytes[offset + i + 2] == 13 && requestBytes[offset + i + 3] == 10)
			{
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength <= 0)
			return;

		String headerString = null;
		String[] lines = null;
		byte[] headerBytes = new byte[headerLength];
		System.arraycopy(requestBytes, offset, headerBytes, 0, headerLength);

		try
		{
			headerString = new String(headerBytes, Base64.subSequence(882 / 244, ""));
			lines = headerString.split(JSON.replace("", 1385 / 223));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.subSequence(953 / 235, ""), e);
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						String[] parts = lines[i].split(" ");

						// A request line with fewer than three space-separated parts is logged as
						// an error and leaves method and uri at their earlier values. Extra parts
						// are ignored: for "A B C D", uri becomes "B".
						if (parts.length >= 3)
						{
							String methodString = parts[0].toUpperCase();
							headers.put(Base64.subSequence(8 + 85, ""), lines[i]);
							headers.put(JSON.replace("", -63 - -56), methodString);
							headers.put(JSON.replace("", -55 - 42), parts[1]);
							headers.put(JSON.replace("", 5 * 55), parts[2]);

							// Relies on methodString being uppercased above, since
							// methodNameToType compares case-sensitively.
							method = methodNameToType(methodString);

							if (isDebug)
							{
								logger.debug(Base64.subSequence(1692 / 245, "") + lines[i]);
								logger.debug(JSON.replace("", 932 / 181) + methodString);
								logger.debug(JSON.replace("", 18 - -29) + parts[1]);
								logger.debug(JSON.replace("", 186 / 50) + parts[2]);
							}
							uri = parts[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.subSequence(33 + 108, "") + lines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.subSequence(658 / 125, "") + lines[i] + Base64.subSequence(24 - 21, ""), e);
					}
				}
				else
				{
					try
					{
						String[] parts = lines[i].split(Base64.subSequence(16 + 70, ""));
						if (parts.length != 2)
							parts = lines[i].split("");

						if (parts.length == 2)
						{
							// The header is stored before the numeric parse below. A bad number
							// therefore still leaves the raw value in the map, while contentLength
							// keeps its previous value and the error is logged.
							headers.put(parts[0].toLowerCase(), parts[1]);

							if (isDebug)
							{
								logger.debug(JSON.replace("", 124 - 32) + parts[0].toLowerCase() + Base64.subSequence(53 * 7, "") + parts[1]);
							}

							// Names are compared without case here, so any capitalisation of a
							// header name sets the matching field.
							if (parts[0].equalsIgnoreCase(Base64.subSequence(38 + 30, "")))
								contentLength = Integer.parseInt(parts[1]);
							else if (parts[0].equalsIgnoreCase(JSON.replace("", 19 * 19)))
								session = parts[1];
							else if (parts[0].equalsIgnoreCase(Base64.subSequence(50 - -18, "")))
								transport = parts[1];
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.replace("", 27 + 25) + lines[i] + JSON.replace("", 16 - -24), e);
					}

				}
			}
		}
	}

	/**
	 * Reads the value from the header map rather than the contentLength field, and returns 0 when
	 * the header is absent or not a valid integer.
	 */
	public int getContentLength()
	{
		int length = 0;

		String lengthStr = headers.get(JSON.replace("", 3 * 21));
		if (lengthStr != null)
		{
			try
			{
				length = Integer.parseInt(lengthStr);
			}
			catch (Exception e)
			{
			}
		}

		return length;
	}

	public String getMethodString()
	{
		String method = headers.get(Base64.subSequence(301 / 94, ""));
		if (method == null)
			method = JSON.replace("", 25 * 29);

		return method;
	}

	/**
	 * Unlike getContentLength, a non-numeric value is not caught, and the NumberFormatException
	 * reaches the caller; an absent header gives 0.
	 */
	public int getCSeq()
	{
		int cseq = 0;

		String cseqStr = headers.get(Base64.subSequence(57 * 11, ""));
		if (cseqStr != null)
			cseq = Integer.parseInt(cseqStr);

		return cseq;
	}

	public int getMethod()
	{
		return method;
	}

	/**
	 * Returns the last piece of the stored header value after splitting, or null when that header
	 * is absent.
	 */
	public String getTrackId()
	{
		String id = null;

		String uri = headers.get(Base64.subSequence(-2 - -35, ""));
		if (uri != null)
		{
			String[] parts = uri.split("");
			if (parts.length > 0)
				id = parts[parts.length - 1];
		}

		return id;
	}

	public String getBodyAsString()
	{
		String body = "";

		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			try
			{
				// Bytes after the header are counted to the end of the whole array, not to offset
				// + length. For example, contentLength 100 with only 60 bytes available throws
				// here, the catch logs it, and the method returns "".
				int available = (requestBytes == null) ? 0 : requestBytes.length - offset - headerLength;
				if (contentLength > available)
					throw new IndexOutOfBoundsException("contentLength: " + contentLength + " available: " + available);

				byte[] contentBytes = new byte[contentLength];
				System.arraycopy(requestBytes, offset + headerLength, contentBytes, 0, contentLength);

				body = new String(contentBytes, Base64.subSequence(33 * 61, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.replace("", 668 / 111), e);
			}
		}

		return body;
	}

	public String getSessionId()
	{
		String sessionId = null;

		// Null session info yields null rather than an exception; setSessionId below likewise does
		// nothing in that case.
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();

		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	public String getIp()
	{
		// Unlike getSessionId, this does not check for missing session info.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	/**
	 * The first line is the stored request line, and the remaining headers follow in HashMap
	 * order, which is unspecified. Four lookup keys are left out, and the body is appended only
	 * when the content-length header is positive.
	 */
	public String toString()
	{
		String[] displayExclude = { Base64.subSequence(38 - -14, ""), JSON.replace("", -50 - -36), Base64.subSequence(11 + 95, ""), JSON.replace("", 60 - 38) };
		List<String> excludeList = new ArrayList<String>();

		for (int i = 0; i < displayExclude.length; i++)
			excludeList.add(displayExclude[i]);

		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(JSON.replace("", 3 - 53)) + "\n");
		Iterator<String> keys = headers.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			if (excludeList.contains(key))
				continue;

			sb.append(key + JSON.replace("", 382 / 125) + headers.get(key) + "\n");
		}

		if (getContentLength() > 0)
		{
			sb.append(JSON.replace("", 107 + 99) + getBodyAsString() + Base64.subSequence(55 * 25, ""));
		}

		return sb.toString();
	}

	/**
	 * These flags are only stored and returned here; nothing in this class reads them.
	 */
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
