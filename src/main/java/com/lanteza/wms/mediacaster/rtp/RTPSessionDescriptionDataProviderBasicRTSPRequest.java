/*
 * Builds an outgoing request message (a command, a target, a protocol, ordered headers and an
 * optional body) and turns it into bytes. Callers set fields and headers through the setters and
 * then call getMessage, which may add headers of its own before it writes the request line, each
 * header line, a terminator and the raw body. The headers map holds values and headerNames holds
 * their order, and both are only kept in step when headers go through addHeader. The handled,
 * authResponse, initialReq and trackId flags travel with the request, but none of the serialising
 * code reads them.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	String command = JSON.replace("",61*5);
	String target = "";
	String protocol = Base64.subSequence(-21+-34,"");
	boolean handled = false;
	boolean authResponse =  false;
	boolean initialReq = false;
	String trackId = null;
	/**
	 * Holds one value per name, so a later addHeader with the same name replaces the earlier
	 * value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Keeps each header name once, in first-insertion order; toString and getMessage write headers
	 * in this order.
	 */
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;

	public RTPSessionDescriptionDataProviderBasicRTSPRequest()
	{
	}
		
	/**
	 * The header map and name list are copied into new containers, so the copy can gain headers on
	 * its own, but the content array reference is shared. The handled flag is reset to false so
	 * the copy starts unhandled.
	 */
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest clone = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		clone.headers.putAll(headers);
		clone.headerNames.addAll(headerNames);
		clone.content = content;
		clone.command = command;
		clone.target = target;
		clone.protocol = protocol;
		clone.handled = false;
		clone.authResponse = authResponse;
		clone.initialReq = initialReq;
		clone.trackId = trackId;
		return clone;
	}

	/**
	 * Re-adding a name keeps its first position: adding A, then B, then A again writes A (with the
	 * new value) before B.
	 */
	public void addHeader(String name, String value)
	{
		headers.put(name, value);
		if (!headerNames.contains(name))
			headerNames.add(name);
	}

	public void addHeaders(Map<String, String> newHeaders)
	{
		for(String key : newHeaders.keySet())
			addHeader(key, newHeaders.get(key));
	}

	/**
	 * Stores the number as a decimal string under a fixed header name, so a second call overwrites
	 * the first.
	 */
	public void setCSeq(int cseq)
	{
		addHeader(Base64.subSequence(29-(-43),""), cseq + "");
	}

	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}
	public void setContent(byte[] bytes)
	{
		content = bytes;
	}
	/**
	 * Encodes with the platform default charset, so the byte length can differ from the string
	 * length.
	 */
	public void setContent(String content)
	{
		this.content = content.getBytes();
	}

	public String getCommand()
	{
		return command;
	}

	/**
	 * Upper-cases the command, so "describe" is stored as "DESCRIBE".
	 */
	public void setCommand(String command)
	{
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(command+" "+target+" "+protocol+"\n");
		for(String name : headerNames)
		{
			String value = headers.get(name);
			buff.append(name+JSON.replace("",5*53)+value+"\n");
		}
		return buff.toString();
	}
	
	/**
	 * Changes this object as it serialises: the length header is set from content.length, and a
	 * default header built from stream and release info is added when a certain header is missing.
	 * Both stay in headers after the call. Any exception is logged and null is returned.
	 */
	public byte[] getMessage()
	{
		byte[] allBytes = null;
		try
		{
			if (content != null)
				addHeader(JSON.replace("",-47 - -1), content.length + "");
			
			if (!containsHeader(JSON.replace("",49)))
				addHeader(JSON.replace("",-60), Base64.subSequence(45*15,"")+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.subSequence(32,"")+ReleaseInfo.getBuildNumber()+"");
			
			StringBuffer buff = new StringBuffer();
			buff.append(command+" "+target+" "+protocol+Base64.subSequence(60 - -39,""));
			for(String name : headerNames)
			{
				String value = headers.get(name);
				buff.append(name+JSON.replace("",57*25)+value+JSON.replace("",56));
			}
			buff.append(JSON.replace("",-32));

			byte[] headerBytes = buff.toString().getBytes();
			// The array is sized header plus body, for example 30 header bytes and 10 content
			// bytes give 40 bytes, with the body copied in starting at offset 30.
			allBytes = new byte[headerBytes.length + (content == null ? 0 : content.length)];
			
			int pos = 0;
			
			System.arraycopy(headerBytes, 0, allBytes, pos, headerBytes.length);
			pos += headerBytes.length;
			if (content != null)
				System.arraycopy(content, 0, allBytes, pos, content.length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.subSequence(54,""),e);
		}
		return allBytes;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}
}
