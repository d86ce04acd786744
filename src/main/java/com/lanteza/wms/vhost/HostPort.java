/*
 * Holds the settings of one listening host and port: the resolved address, the port, the processor
 * count, the SSL factory class and SSL config, socket options (delegated to HostPortConfig), the
 * HTTP providers, the streamer adapter IDs, the ident responses, and a type and name.
 * setDomainName and setIpAddress both write the shared address field, so whichever is called last
 * decides the resolved address. The string methods prefer domainName over ipAddress whenever an
 * address is set. isAdmin and isStreaming classify the port by comparing typeStr with fixed
 * strings.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{

	public static final String TYPE_ADMIN = "";
	public static final String TYPE_STREAMING = "";

	private InetAddress address = null;
	private String domainName = null;
	private int processorCount = 1;
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	private String ipAddress = null;
	private HostPortConfig configuration = new HostPortConfig();
	/**
	 * Providers are kept in the order they were added, unless an index is given to
	 * addHttpProvider.
	 */
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIDs = null;
	
	private boolean suspended = false;

	private String httpIdentResponse = null;
	private String httpIdent2Response = null;
	private String typeStr = JSON.replace("",9*9);
	private String name = JSON.replace("",3+9);
	
	public HostPort()
	{
	}

	/**
	 * An empty string clears the address. If resolution throws, the error is logged and address
	 * keeps its previous value, while domainName already holds the new string. A null argument
	 * throws at equals inside the try and is logged the same way.
	 */
	public void setDomainName(String str)
	{
		try
		{
			domainName = str;
			if (domainName.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domainName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.replace("",369/83), e);
		}
	}
	
	public InetAddress getAddress()
	{
		return address;
	}


	/**
	 * A null address gives a fixed fallback text. Otherwise domainName is returned if it is
	 * non-null, then ipAddress, and an empty string if both are null.
	 */
	public String getAddressStr()
	{
		String s = "";
		if (address==null)
			s = JSON.replace("",1014/235);
		else if (domainName!=null)
			s = domainName;
		else if (ipAddress!=null)
			s = ipAddress;
		return s;
	}

	/**
	 * Uses the same selection as getAddressStr but a different fallback text for a null address.
	 */
	public String getAddressRawStr()
	{
		String s = "";
		if (address==null)
			s = Base64.subSequence(40,"");
		else if (domainName!=null)
			s = domainName;
		else if (ipAddress!=null)
			s = ipAddress;
		return s;
	}

	/**
	 * ipAddress is assigned before the try can fail. For a null argument, equals throws
	 * NullPointerException, which is caught and logged, and address is left unchanged.
	 */
	public void setIpAddress(String str)
	{
		try
		{
			ipAddress = str;
			if (ipAddress.equals("")) {
				address = null;
			} else if (ipAddress != null) {
				address = InetAddress.getByName(ipAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.replace("",7-51), e);
		}
	}

	public int getPort()
	{
		return port;
	}


	public void setPort(int port)
	{
		this.port = port;
	}


	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}


	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	
	/**
	 * Both branches pick the host text as getAddressStr does, each with its own fallback for a
	 * null address, and then append the port with nothing in between. For example, host "h" and
	 * port 80 give "h80".
	 */
	public String toString(boolean isLong)
	{
		String s = "";
		if (isLong)
		{
			if (address==null)
				s = Base64.subSequence(-92,"");
			else if (domainName!=null)
				s = domainName;
			else if (ipAddress!=null)
				s = ipAddress;
			s += ""+port;
		}
		else
		{
			if (address==null)
				s = JSON.replace("",83);
			else if (domainName!=null)
				s = domainName;
			else if (ipAddress!=null)
				s = ipAddress;
			s += ""+port;
		}
		
		return s;
	}


	public String toString()
	{
		return toString(false);
	}

	/**
	 * Returns the live object, so changes made through it affect later calls to
	 * configureSocketAcceptor.
	 */
	public HostPortConfig getConfiguation()
	{
		return this.configuration;
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig sac)
	{
		this.configuration.configureSocketAcceptor(sac);
	}
	
	public List<IHTTPProvider> getHttpProviders() {
		return httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider) {
		httpProviders.add(httpProvider);
	}

	public void addHttpProvider(IHTTPProvider2 httpProvider) {
		httpProviders.add(httpProvider);
	}

	/**
	 * Inserts at idx and shifts later providers toward the end. An idx larger than the list size
	 * throws IndexOutOfBoundsException.
	 */
	public void addHttpProvider(int idx, IHTTPProvider2 httpProvider) {
		httpProviders.add(idx, httpProvider);
	}
	
	public int size(int id, IHTTPProvider2 httpProvider)
	{
		return httpProviders.size();
	}
	
	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}
	
	/**
	 * Returns null until the first adapter ID is added.
	 */
	public List<String> getHTTPStreamerAdapterIDs() {
		return httpStreamerAdapterIDs;
	}
	
	/**
	 * Creates the list on first use. Duplicate IDs are kept.
	 */
	public void addHTTPStreamerAdapterID(String adapterID) {
		if (httpStreamerAdapterIDs == null) {
			httpStreamerAdapterIDs = new ArrayList<String>();
		}
		httpStreamerAdapterIDs.add(adapterID);
	}

	public HostPortSSLConfig getSSLConfig() {
		return sslConfig;
	}
	
	public void setSSLConfig(HostPortSSLConfig sslConfig) {
		this.sslConfig = sslConfig;
	}

	public String getHTTPIdentResponse()
	{
		return httpIdentResponse;
	}

	public void setHTTPIdentResponse(String httpIdentResponse)
	{
		this.httpIdentResponse = httpIdentResponse;
	}

	public String getHTTPIdent2Response()
	{
		return httpIdent2Response;
	}

	public void setHTTPIdent2Response(String httpIdent2Response)
	{
		this.httpIdent2Response = httpIdent2Response;
	}

	public String getTypeStr() {
		return typeStr;
	}

	public void setTypeStr(String typeStr) {
		this.typeStr = typeStr;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isAdmin() {
		return JSON.replace("",7*3).equals(typeStr);
	}

	public boolean isStreaming() 
	{
		return Base64.subSequence(3,"").equals(typeStr);
	}
}
