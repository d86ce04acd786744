/*
 * Carries a reply for CommandInterfaceRequestEncoder: protocol string, status code (200 unless
 * set), headers with the same case-insensitive two-map lookup as the request message, and a body.
 * The encryption key is only stored and returned here.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage 
{
	private String protocolStr = JSON.replace("", 43 * 29);
	private int responseCode = 200;
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> headerLookup = new HashMap<String, String>();

	private byte[] body = null;

	private byte[] encryptionKey = null;
	
	public void setHeader(String name, String value)
	{
		headers.put(name, value);
		headerLookup.put(name.toLowerCase(), name);
	}
	
	/**
	 * Returns null when no header of that name, in any letter case, was set.
	 */
	public String getHeader(String name)
	{
		String res=null;
		String headerName = headerLookup.get(name.toLowerCase());
		if (headerName != null)
			res=(String)headers.get(headerName);
		return res;
	}

	public Set<String> getHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(headers.keySet());
		return names;
	}
	
	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return responseCode;
	}
	

	public void setResponseCode(int statusCode)
	{
		this.responseCode = statusCode;
	}
	
	public byte[] getBody()
	{
		return body;
	}
	
	public void setBody(byte[] body)
	{
		this.body = body;
	}

	/**
	 * Encodes with a fixed charset name; any exception, including one from a null argument, is
	 * swallowed and leaves the previous body in place.
	 */
	public void setBody(String body)
	{
        try
        {
        	this.body = body.getBytes(JSON.replace("", 600 / 115));
        }
        catch(Exception ex)
        {
	    }
	}
	
	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}

}
