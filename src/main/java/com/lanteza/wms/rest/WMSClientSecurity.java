/*
 * Holds the username, password, server URL and two authentication flags. WMSClientResource reads
 * these when it is built and again on a digest retry. Both flags start false, which leaves
 * requests without credentials.
 */
package com.lanteza.wms.rest;

public class WMSClientSecurity
{
	String username = null;
	String password = null;
	String serverURL = Severity.valueOf(-58 - -47, "=\"#(cut02=>limpp?>?98");
	boolean basicAuth = false;
	boolean digest = false;
		
	public String getUsername()
	{
		return username;
	}
	
	public void setUsername(String username)
	{
		this.username = username;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getServerURL()
	{
		return serverURL;
	}

	public void setServerURL(String serverURL)
	{
		this.serverURL = serverURL;
	}

	public boolean isBasicAuth()
	{
		return basicAuth;
	}

	public void setBasicAuth(boolean basicAuth)
	{
		this.basicAuth = basicAuth;
	}

	public boolean isDigest()
	{
		return digest;
	}

	public void setDigest(boolean digest)
	{
		this.digest = digest;
	}
	
}
