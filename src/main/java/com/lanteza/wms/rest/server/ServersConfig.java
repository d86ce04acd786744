/*
 * Serves the server list as a read-only REST collection and hands creation requests to a
 * single-server config object. Loading fills the list with one freshly loaded ServerConfig.
 * Posting builds a new ServerConfig, lets it handle the request, then copies its status and any
 * error XML onto this resource's response.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Server")
@WMSDescription(text = "Servers Configuration", get = "Retrieves the list of Servers")
@WMSConfig(restLocation = "/v2/servers", restVerbs = "GET", xmlFilename = "Server.xml")

public class ServersConfig extends ConfigBase
{
	/**
	 * Starts empty and is only ever appended to, so each loadObject call adds one more entry;
	 * calling it twice yields two entries.
	 */
	@JsonProperty("servers")
	@XStreamImplicit(itemFieldName = "Servers")
    private List<ServerConfig> servers = new ArrayList<ServerConfig>();    
    
    public List<ServerConfig> getServers() {
		return servers;
	}

	public void setServers(List<ServerConfig> servers) {
		this.servers = servers;
	}
	
    public ServersConfig() {
		super();
		initUrl();
	}
	
	@Override
	public boolean loadObject() {
		
		// Returns true whatever the nested load does, so a failure shows only in the nested
		// object's state.
		ServerConfig serverConfig = new ServerConfig();
		serverConfig.loadObject();
		servers.add(serverConfig);
		
		return true;
	}

	@Override
    public Representation post(Representation content) {      	    	
    	ServerConfig serverConfig = new ServerConfig();
    	
    	Representation ret = serverConfig.post(content, getRequest());
    	// The status is copied before the error entity is set, so the error XML goes out with the
    	// nested object's status.
    	setStatus(serverConfig.getStatus());
    	if(serverConfig.currentException != null)
    		getResponse().setEntity(serverConfig.currentException.getXML(), MediaType.APPLICATION_XML);
    	return ret;
    }

	public static ServersConfig getObjectFromREST(WMSClientSecurity wmsClientSecurity) {
		return (ServersConfig) ConfigBase.getObjectFromREST(ConfigBase.getUrl(ServersConfig.class), ServersConfig.class, wmsClientSecurity);
	}
    
}
