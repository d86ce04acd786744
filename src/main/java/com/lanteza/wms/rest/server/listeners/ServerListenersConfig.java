/*
 * Exposes the server's listener list for reading and updating, mapping each entry to an XML node
 * keyed by its base class. On load, entries are numbered by position and then sorted. On save,
 * they are sorted by whatever order values they carry at that point, so changing an entry's order
 * moves it in the saved list. Membership checks use the listeners' base-class equality.
 */
package com.lanteza.wms.rest.server.listeners;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerListeners")
@WMSDescription(text = "Server Listeners", get = "Retrieves the list of server Listeners", put = "Updates the server Listeners list")
@WMSConfig(restLocation = "/v2/servers/{serverName}/listeners", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class ServerListenersConfig extends ConfigBase
{
	@JsonProperty("serverListeners")
	@XStreamImplicit(itemFieldName = "ServerListener")
	@WMSXMLList(xpath = "/Root/Server/ServerListeners", keyxpath = "/ServerListener/BaseClass", keyName = "baseclass" )
	protected List<ServerListenerConfig> listenersList;
	
	public List<ServerListenerConfig> getListenersList() {
		return listenersList;
	}

	public void setListenersList(List<ServerListenerConfig> listenerList) {
		this.listenersList = listenerList;
	}

	public boolean contains(ServerListenerConfig serverListenerConfig)
	{
		return listenersList.contains(serverListenerConfig);
	}

	public boolean remove(ServerListenerConfig serverListenerConfig)
	{
		return listenersList.remove(serverListenerConfig);
	}

	/**
	 * Because contains matches by baseClass, adding a second entry with the same base class leaves
	 * the list unchanged and still reports true.
	 */
	public boolean add(ServerListenerConfig serverListenerConfig)
	{
		if(listenersList.contains(serverListenerConfig))
			return true;
		return listenersList.add(serverListenerConfig);
	}

	public ServerListenersConfig()
	{
		super();
		listenersList = new ArrayList<ServerListenerConfig>();
	}
	
    public boolean isValid(ConstraintValidatorContext context) {
    	return super.isValid(context);
    }

	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}	

	public boolean loadObject()
	{
		boolean ret = super.loadObject();
		
		// Orders become 0, 1, 2 and so on by list position; three loaded entries get 0, 1 and 2.
		// The sort that follows keeps that sequence, since Collections.sort is stable and the keys
		// already rise.
		int index = 0;
		for(ServerListenerConfig serverListenerConfig: listenersList)
		{
			serverListenerConfig.setOrder(index++);
		}
		Collections.sort(listenersList);
		
		return ret;
	}

	public WMSResponse saveObject() throws ConfigBaseException
	{
		// Entries with equal order keep their current relative position, because the sort is
		// stable.
		Collections.sort(listenersList);
		
		return super.saveObject();
	}
	
	public static ServerListenersConfig getObjectFromREST(WMSClientSecurity wmsClientSecurity)
	{
		return (ServerListenersConfig) ConfigBase.getObjectFromREST(ConfigBase.getUrl(ServerListenersConfig.class), ServerListenersConfig.class, wmsClientSecurity);
	}

}
