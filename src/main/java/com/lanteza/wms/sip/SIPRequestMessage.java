/*
 * Parses one SIP-style request held in a byte range and exposes its request line, headers and
 * body. The constructor parses at once: parseMessage finds the first CR LF CR LF to get
 * headerLength, decodes only those bytes, and splits them into lines. The first line is split on
 * spaces into the method, URI and a third token, and each later line becomes a lowercased name and
 * value pair. getBodyAsString later reads the body from the caller's array at bufferOffset +
 * headerLength, so that array must stay unchanged while this object is in use. Session accessors
 * delegate to the wrapped RtmpRequestMessage, and the two static helpers parse headers without
 * building an instance.
 */
package com.lanteza.wms.sip;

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
import java.util.List;
import java.util.Map;

public class SIPRequestMessage 
{
	/**
	 * Codes returned by methodNameToType and getMethod; METHOD_UNKNOWN is both the default and the
	 * result for unmatched names.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;
	
	/**
	 * Keyed by lowercased header names plus the request-line entries, so getHeader needs lowercase
	 * keys for ordinary headers; a repeated header name keeps only its last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count of the head including the blank-line terminator, or 0 when no terminator was
	 * found; getBodyAsString uses it as the body offset.
	 */
	private int headerLength = 0;
	/**
	 * Set by parseMessage, but getContentLength reparses the map value and does not read this
	 * field.
	 */
	private int contentLength = 0;
	private String sessionHeader = "";
	private String transportHeader = "";
	/**
	 * The caller's array is kept by reference, not copied, together with the range the message
	 * occupies.
	 */
	private byte[] buffer = null;
	private int bufferOffset = 0;
	private int bufferLength = 0;
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Set and read only through the accessors at the end; parsing never touches these flags.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	public SIPRequestMessage(RtmpRequestMessage requestMessage,byte[] data,int offset,int len)
	{
		rtmpRequest = requestMessage;
		buffer = data;
		bufferOffset = offset;
		bufferLength = len;
		// Runs while the constructor executes, so every getter sees parsed state as soon as the
		// object exists.
		parseRequest(buffer,bufferOffset,bufferLength);
	}
	
	public void parseRequest(byte[] data,int offset,int len)
	{
		parseMessage(data,offset,len);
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
	 * Compares the name against each helper-produced string in turn, and the first match wins.
	 * Matching is case-sensitive, which is why parseMessage uppercases the token first. A null
	 * argument throws NullPointerException from str.equals.
	 */
	public int methodNameToType(String str)
	{
		int method = METHOD_UNKNOWN;
		if (str.equals(JSON.replace("", 647 / 100)))
			method = METHOD_INVITE;
		else if (str.equals(Base64.subSequence(15 * 61, "")))
			method = METHOD_ACK;
		else if (str.equals(Base64.subSequence(14 + 119, "FGIKLF")))
			method = METHOD_CANCEL;
		else if (str.equals(JSON.replace("", 17 * 15)))
			method = METHOD_OPTIONS;
		else if (str.equals(Base64.subSequence(104 + 57, "")))
			method = METHOD_BYE;
		else if (str.equals(JSON.replace("", 783 / 126)))
			method = METHOD_REFER;
		else if (str.equals(JSON.replace("", 567 / 111)))
			method = METHOD_NOTIFY;
		else if (str.equals(JSON.replace("", 36 + 54)))
			method = METHOD_MESSAGE;
		else if (str.equals(JSON.replace("", 3 * 61)))
			method = METHOD_SUBSCRIBE;
		else if (str.equals(Base64.subSequence(1178 / 186, "")))
			method = METHOD_INFO;
		else if (str.equals(Base64.subSequence(1636 / 235, "")))
			method = METHOD_REGISTER;
		return method;
	}

    /**
     * Unlike parseMessage, this parses the whole given range without looking for a terminator.
     * Line endings are normalised to \n before splitting, and empty lines are skipped. The result
     * is a fresh map, and nothing is stored on any instance.
     */
    public static Map<String,String> fullParseHeader(byte[] buffer,int offset,int length)
    {
    	Map<String, String> headers = new HashMap<String, String>();
        WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
        if (!logger.isDebugEnabled())
            logger = null;

        String[] strLines = null;
        try
        {
        	String header = new String(buffer,offset,length,Base64.subSequence(326 / 83, ""));
	        // The helper-produced sequence is replaced first, then any lone \r, so each line break
	        // of either kind becomes a single \n.
	        strLines = header.replace(Base64.subSequence(27 * 23, ""),"\n").replace("\r","\n").split("\n");
        }
        catch(Exception ex)
        {
        	// On a decoding failure strLines stays null, and an empty map is returned.
        	WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(6 - 3, ""),ex);
        }
                
        if (strLines != null)
        {
	        for(int i=0;i<strLines.length;i++)
	        {
	        	if (strLines[i].length() == 0)
	        		continue;
	        	
	            if (i == 0)
	            {
		        	try
		        	{
		            	// Splitting on single spaces means two spaces in a row yield an empty
		            	// token, and substring(1) on it throws. That exception is caught below,
		            	// and the entries stored before it remain.
		            	String strs[] = strLines[i].split(" ");
	
		            	headers.put(Base64.subSequence(19 * 21, ""), strLines[i]);
		            	headers.put(JSON.replace("", 47 * 9), strs[0].toUpperCase());
		            	// The first character of the second token is dropped; for example, a token
		            	// "xabc" is stored as "abc".
		            	headers.put(Base64.subSequence(1507 / 250, ""), strs.length>1?strs[1].substring(1):"");
		            	headers.put(Base64.subSequence(126 - 4, ""), (strs.length>2?strs[2]:""));
		        	}
		        	catch(Exception ex)
		        	{
			        	WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(-42 - -21, "") + strLines[i] + JSON.replace("", 873 / 130), ex);
		        	}
	            }
	            else
	            {
		        	try
		        	{
		        		String strs[] = strLines[i].split(Base64.subSequence(57 * 41, ""));
		            	// A line is stored only when one of the two splits gives exactly two
		            	// pieces; any other line is skipped silently.
		            	if (strs.length != 2)
		            	{
			            	strs = strLines[i].split("");
		            	}
		            
		            	if (strs.length == 2)
		            	{
		            		headers.put(strs[0].toLowerCase(), strs[1]);
		            	}
		        	}
		        	catch(Exception ex)
		        	{
			        	WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.replace("", 56 + 109) + strLines[i] + Base64.subSequence(39 * 9, ""), ex);
		        	}
	            }
	        }
        }
        
    	return headers;
    }
    
    /**
     * Returns null when no terminator exists in the range. Otherwise it returns {headerLength,
     * contentLength}, where contentLength is 0 when the matching header is missing or unparsable.
     * This lets a caller work out how many bytes a full message needs before building an instance.
     */
    public static int[] quickParseHeader(byte[] buffer,int offset,int length)
    {
    	int offsets[] = null;
	    int headerLength = 0;
	    int contentLength = 0;
        // Bounding i at length - 3 keeps offset + i + 3 inside the range; with length 7 and head
        // bytes "A\r\n\r\n", i = 1 matches and headerLength is 5.
        for(int i=0;i<(length-3);i++)
        {
        	if (buffer[offset+i] == '\r' && buffer[offset+i] == '\r' && buffer[offset+i+1] == '\n' && buffer[offset+i+2] == '\r' && buffer[offset+i+3] == '\n')
        	{
        		headerLength = i +4;
        		break;
        	}
        }
	            
        if (headerLength > 0)
        {
	        String[] strLines = null;
	        
	        // Only the head is decoded, so body bytes never reach the string conversion.
	        byte headerBytes[] = new byte[headerLength];
	        System.arraycopy(buffer, offset, headerBytes, 0, headerLength);
	        
	        try
	        {
	        	String header = new String(headerBytes,Base64.subSequence(4 + 118, ""));
	        	strLines = header.replace(Base64.subSequence(805 / 126, ""),"\n").replace("\r","\n").split("\n");
	        }
	        catch(Exception ex)
	        {
		        	WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.replace("", 1 - 47), ex);
	        }
	                
	        if (strLines != null)
	        {
		        for(int i=0;i<strLines.length;i++)
		        {
		        	if (strLines[i].length() == 0 || i == 0)
		        		continue;
		        	
		        	try
		        	{
		        		String strs[] = strLines[i].split(Base64.subSequence(17 * 57, ""));
		            	if (strs.length != 2)
		            	{
			            	strs = strLines[i].split("");
		            	}
		            
		            	if (strs.length == 2)
		            	{
		            		if (strs[0].equalsIgnoreCase(Base64.subSequence(33 * 3, "")))
		            		{
		            			// A non-numeric value throws before the break, so the catch logs
		            			// it and the scan continues with later lines.
		            			contentLength = Integer.parseInt(strs[1]);
		            			break;
		            		}
		            	}
		        	}
		        	catch(Exception ex)
		        	{
			        	WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(36 + 35, "") + strLines[i] + JSON.replace("", 6 - 16), ex);
		        	}
		        }
	        }
	        
	        offsets = new int[2];
	        offsets[0] = headerLength;
	        offsets[1] = contentLength;
        }
        
    	return offsets;
    }
    
 	/**
 	 * Resets headerLength and contentLength, then fills the instance fields. If no terminator is
 	 * found, it returns with an empty map and METHOD_UNKNOWN.
 	 */
 	private final void parseMessage(byte[] buffer,int offset,int len)
	{
        WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
        if (!logger.isDebugEnabled())
            logger = null;

        headerLength = 0;
        contentLength = 0;
        for(int i=0;i<(len-3);i++)
        {
        	if (buffer[offset+i] == '\r' && buffer[offset+i] == '\r' && buffer[offset+i+1] == '\n' && buffer[offset+i+2] == '\r' && buffer[offset+i+3] == '\n')
        	{
        		headerLength = i +4;
        		break;
        	}
        }
	            
        if (headerLength <= 0)
        	return;
        
        String[] strLines = null;
        
        byte headerBytes[] = new byte[headerLength];
        System.arraycopy(buffer, offset, headerBytes, 0, headerLength);
        
        try
        {
        	String header = new String(headerBytes,Base64.subSequence(-57 - -40, ""));
        	// This split uses one helper-produced separator, with no \r normalisation like in the
        	// static helpers.
        	strLines = header.split(Base64.subSequence(111 + 93, ""));
        }
        catch(Exception ex)
        {
	        	WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.replace("", -39 - 56), ex);
        }
                
        if (strLines != null)
        {
	        for(int i=0;i<strLines.length;i++)
	        {
	        	if (strLines[i].length() == 0)
	        		continue;
	        	
	            if (i == 0)
	            {
		        	try
		        	{
		            	String strs[] = strLines[i].split(" ");
	
		            	// A request line with fewer than three space-separated tokens is logged as
		            	// an error and stores nothing. The method then stays unknown and
		            	// requestUri stays empty.
		            	if (strs.length >= 3)
		            	{
		            		String method = strs[0].toUpperCase();
			            	headers.put(JSON.replace("", -49 - 63), strLines[i]);
			            	headers.put(Base64.subSequence(269 / 40, ""), method);
			            	headers.put(JSON.replace("", 21 * 21), strs[1]);
			            	headers.put(JSON.replace("", 21 - -40), strs[2]);
			            	
			            	// The uppercased name is stored in the map and mapped to a code, so a
			            	// lowercase method on the wire still matches.
			            	methodType = methodNameToType(method);

			            	if (logger != null)
			            	{
				            	logger.debug(JSON.replace("", 33 * 43) + strLines[i]);
				            	logger.debug(JSON.replace("", 298 / 50) + method);
				            	logger.debug(JSON.replace("", -62 + 103) + strs[1]);
				            	logger.debug(Base64.subSequence(2 - -29, "") + strs[2]);
			            	}
			            	
			            	this.requestUri = strs[1];
		            	}
		            	else
			        		WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.replace("", 628 / 167) + strLines[i]);
		        	}
		        	catch(Exception ex)
		        	{
			        	WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.replace("", 469 / 84) + strLines[i] + JSON.replace("", 574 / 181), ex);
		        	}
	            }
	            else
	            {
		        	try
		        	{
		        		String strs[] = strLines[i].split(JSON.replace("", 792 / 211));
		            	if (strs.length != 2)
		            	{
			            	strs = strLines[i].split("");
		            	}
		            
		            	if (strs.length == 2)
		            	{
		            		// The value is stored untrimmed under the lowercased name before the
		            		// three special names are checked.
		            		headers.put(strs[0].toLowerCase(), strs[1]);
		            		if (logger != null)
		            		{
		            			logger.debug(JSON.replace("", 841 / 239) + strs[0].toLowerCase() + Base64.subSequence(-2 - -21, "") + strs[1]);
		            		}
		            	
		            		if (strs[0].equalsIgnoreCase(JSON.replace("", 45 - -8)))
		            		{
		            			// A non-numeric value throws here, and the catch below logs the
		            			// line; the header is already in the map.
		            			contentLength = Integer.parseInt(strs[1]);
		            		}
		            		else if (strs[0].equalsIgnoreCase(JSON.replace("", 13 * 27)))
		            		{
		            			sessionHeader = strs[1];
		            		}
		            		else if (strs[0].equalsIgnoreCase(Base64.subSequence(41 * 59, "")))
		            		{
		            			transportHeader = strs[1];
		            		}
		            	}
		        	}
		        	catch(Exception ex)
		        	{
			        	WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(31 * 9, "") + strLines[i] + Base64.subSequence(43 * 27, ""), ex);
		        	}
	            }
	        }
        }
	}
	
	/**
	 * Returns 0 when the header is absent or not an integer, so callers treat such a message as
	 * having no body.
	 */
	public int getContentLength()
	{
		int value = 0;
		String header = headers.get(JSON.replace("", 51 * 13));
		if (header != null)
		{
    		try
    		{
    			value = Integer.parseInt(header);
    		}
    		catch(Exception ex)
    		{
    		}
		}
		return value;
	}
	
	public String getMethodString()
	{
		// Falls back to a fixed helper string when no method was stored, for example after a
		// failed request-line parse.
		String value = headers.get(Base64.subSequence(-18 - 60, ""));
		if (value == null)
			value = Base64.subSequence(33 + 115, "");
		return value;
	}
	
	public int getCSeq()
	{
		int seq = 0;
		String header = headers.get(Base64.subSequence(-18 - -47, ""));
		if (header != null)
		{
			// Only the first space-separated token is parsed; a value "42 abc" gives 42, and a
			// missing header or a non-numeric token gives 0.
			String portions[] = header.split(" ");
			if (portions.length > 0)
			{
				try
	    		{
					seq = Integer.parseInt(portions[0]);
	    		}
	    		catch(Exception ex)
	    		{
	    		}
			}
		}
		return seq;
	}
	
	public int getMethod()
	{
		return methodType;
	}
	
	/**
	 * Returns null when the header is absent; otherwise it returns the last piece of the split
	 * value.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String header = headers.get(Base64.subSequence(35 * 3, ""));
		if (header != null)
		{
			String portions[] = header.split("");
			if (portions.length > 0)
			{
				trackId = portions[portions.length-1];
			}
		}
		return trackId;
	}
	
	public String getBodyAsString()
	{
		String strBody = "";
		int bodyLength = getContentLength();
		if (bodyLength > 0)
		{
			try
			{
				byte bodyBuffer[] = new byte[bodyLength];
				// If the declared length runs past the end of the array, arraycopy throws, the
				// error is logged, and an empty string is returned.
				System.arraycopy(buffer, bufferOffset+headerLength, bodyBuffer, 0, bodyLength);
				strBody = new String(bodyBuffer, Base64.subSequence(522 / 88, ""));
			}
			catch(Exception ex)
			{
		        WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.replace("", -11 - 40), ex);
			}
		}
		return strBody;
	}
	
	public String getSessionId()
	{
		String sessionId = null;
		// With no session info attached, getSessionId returns null and setSessionId does nothing.
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();
		return sessionId;
	}
	
	public void setSessionId(String id)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(id);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}
	
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return this.rtmpRequest.getHostPort();
	}
	
	@Override
	public String toString()
	{
		// These keys are skipped in the loop because the first appended line already shows the
		// request-line entry.
		String headersToExclude[] = 
		{
			Base64.subSequence(41 * 41, ""),
			JSON.replace("", -43 - 22),
			Base64.subSequence(85 - 74, ""),
			Base64.subSequence(59 * 47, "")
		};
		
		List<String> list = new ArrayList<String>();
		for(int i=0;i<headersToExclude.length;i++)
			list.add(headersToExclude[i]);
		
		StringBuffer out = new StringBuffer();
		out.append(this.headers.get(JSON.replace("", -29 - 27)) + "\n");
		
		// HashMap iteration order is unspecified, so header order in the output can differ from
		// the wire order.
		for(String key : this.headers.keySet())
		{
			if (list.contains(key))
				continue;
			out.append(key + Base64.subSequence(94 - 25, "") + headers.get(key) + "\n");
		}
		
		if (getContentLength() > 0)
			out.append(Base64.subSequence(80 - 71, "") + getBodyAsString() + JSON.replace("", 71 + 73));
		
		return out.toString();
	}

	public boolean isLastDefer() {
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) {
		this.lastDefer = lastDefer;
	}

	public boolean isDefer() {
		return defer;
	}

	public void setDefer(boolean defer) {
		this.defer = defer;
	}

}
