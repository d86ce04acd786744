package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ShortObject;

import org.codehaus.jackson.annotate.JsonProperty;

/** A virtual host entry of the vhosts list, with its test player address. */
public class VHostShortObject extends ShortObject
{
	/**
	 * All three test player values are kept as strings, including the port and the SSL flag.
	 */
	@JsonProperty("testPlayerIPAddress")
	@XStreamAlias("TestPlayerIPAddress")
	protected String testPlayerIPAddress;

	@JsonProperty("testPlayerPort")
	@XStreamAlias("TestPlayerPort")
	protected String testPlayerPort;

	@JsonProperty("testPlayerSSLEnable")
	@XStreamAlias("TestPlayerSSLEnable")
	protected String testPlayerSSLEnable;

	public VHostShortObject()
	{
		super();
	}

	/**
	 * restURI is this entry's own link; VHostsConfig passes the list URI followed by "/" and the
	 * vhost name.
	 */
	public VHostShortObject(String id, String testPlayerIPAddress, String testPlayerPort, String testPlayerSSLEnable, String restURI)
	{
		super(id, restURI);
		this.testPlayerIPAddress = testPlayerIPAddress;
		this.testPlayerPort = testPlayerPort;
		this.testPlayerSSLEnable = testPlayerSSLEnable;
	}

	public String getTestPlayerIPAddress()
	{
		return testPlayerIPAddress;
	}

	public String getTestPlayerPort()
	{
		return testPlayerPort;
	}

	public String getTestPlayerSSLEnable()
	{
		return testPlayerSSLEnable;
	}
}
