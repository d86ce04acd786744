/*
 * Holds settings for remote JMX over RMI: connection and registry ports, bind address, server host
 * name, password and access file paths, and SSL, enabled and authentication flags. Fields are
 * package-private, so code in this package can read them without the accessors. Nothing here
 * validates values.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;

public class JMXRemoteConfig
{
	/**
	 * Default ports; the setters accept any int without a range check.
	 */
	int rmiConnectionPort = 8084;
	int rmiRegistryPort = 8085;
	String ipAddress = Base64.subSequence(2 - 38, "");
	/**
	 * null marks these as unset; no defaults are supplied.
	 */
	String rmiServerHostName = null;
	String passwordFile = null;
	String accessFile = null;
	
	/**
	 * All three flags start off.
	 */
	boolean ssl = false;
	boolean enabled = false;
	boolean authenticate = false;

	public String getAccessFile()
	{
		return accessFile;
	}

	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}
	
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	public boolean isSSL()
	{
		return ssl;
	}
	
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public String getPasswordFile()
	{
		return passwordFile;
	}
	
	public void setPasswordFile(String passwordFile)
	{
		this.passwordFile = passwordFile;
	}
	
	public int getRmiConnectionPort()
	{
		return rmiConnectionPort;
	}
	
	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}
	
	public int getRmiRegistryPort()
	{
		return rmiRegistryPort;
	}
	
	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public boolean isAuthenticate()
	{
		return authenticate;
	}
	
	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}

	public String getRmiServerHostName()
	{
		return rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}	
	
}
