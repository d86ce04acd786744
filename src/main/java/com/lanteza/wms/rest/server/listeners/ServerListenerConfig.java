/*
 * Holds one server listener entry, identified by its base class and placed by an order number.
 * Equality looks only at baseClass, while sorting looks only at order, so list lookups and sorting
 * depend on different fields.
 */
package com.lanteza.wms.rest.server.listeners;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "Server.xml")
@XStreamAlias("ServerListener")
public class ServerListenerConfig extends ConfigBase implements Comparable<ServerListenerConfig> 
{
	/**
	 * Kept out of XStream output, so the removal mark exists only in memory.
	 */
	@XStreamOmitField
	protected boolean removed;
	
	@JsonProperty("order")
	@XStreamAlias("Order")
	protected int order;
	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath = "/Root/Server/ServerListeners/ServerListener[BaseClass='{baseclass}']/BaseClass/text()")
	public String baseClass;

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public int getOrder() 
	{
		return order;
	}
	
	public void setOrder(int order)
	{
		this.order = order;
	}
	
	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	@Override
	public boolean equals(Object obj) 
	{
		boolean ret = false;
		
		ServerListenerConfig otherServerListenerConfig = (ServerListenerConfig)obj;
		// A null baseClass on either side gives false, so a listener without a base class never
		// equals anything, itself included.
		if (baseClass != null && otherServerListenerConfig.baseClass != null)
			ret = baseClass.equals(otherServerListenerConfig.baseClass);
		
		return ret;
	}

	@Override
	public int compareTo(ServerListenerConfig othServerListenerConfig) {
		
		// Compares order only; two listeners with equal order compare as 0 even if their base
		// classes differ.
		if (order > othServerListenerConfig.order)
			return 1;
		
		if (order < othServerListenerConfig.order)
			return -1;
		
		return 0;
	}
}
