/*
 * Maps the server node of Server.xml to a REST resource served by GET and PUT. Each annotated
 * field ties one XPath in the XML to a JSON property and an XStream alias, and ConfigBase does the
 * reading, writing and validation. loadObject adds the suggested handler and transport thread
 * counts from the running server's tuning handler before the base load runs. The static getters
 * fetch the same resource from a remote server; the quiet variant returns null and logs at debug
 * level, except when it rethrows a ResourceException.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.listeners.ServerListenersConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;
import javax.validation.constraints.NotNull;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

/**
 * REST Configuration file for <Root><Server> node
 * 
 * 
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Server")
@WMSDescription(text = "Server Configuration", get = "Retrieves the Server configuration", put = "Updates the Server configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class ServerConfig extends ConfigBase
{

    @JsonProperty("name")
    @XStreamAlias("Name")
    @WMSXMLVariable(xpath = "/Root/Server/Name/text()")
    protected String name;

    @JsonProperty("description")
    @XStreamAlias("Description")
    @WMSXMLVariable(xpath = "/Root/Server/Description/text()")
    protected String description;

    @JsonProperty("defaultStreamPrefix")
    @XStreamAlias("DefaultStreamPrefix")
    @WMSXMLVariable(xpath = "/Root/Server/Streams/DefaultStreamPrefix/text()")
    protected String defaultStreamPrefix;

    @NotNull
    @JsonProperty("ipAddress")
    @XStreamAlias("IPAddress")
    @WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/IpAddress/text()")
    protected String ipAddress;

    @JsonProperty("port")
    @XStreamAlias("Port")
    @WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/Port/text()")
    protected int port;

    /**
     * Held as a string read straight from the PoolSize text; its computed counterpart is
     * handlerThreadPoolAutoValue.
     */
    @JsonProperty("handlerThreadPool")
    @XStreamAlias("HandlerThreadPool")
    @WMSXMLVariable(xpath = "/Root/Server/HandlerThreadPool/PoolSize/text()")
    protected String handlerThreadPool;

    /**
     * Carries no XPath binding. loadObject fills it with the suggested handler thread count as
     * decimal text, and it stays null on a fresh object if that step is skipped.
     */
    @JsonProperty("handlerThreadPoolAutoValue")
    @XStreamAlias("HandlerThreadPoolAutoValue")
    protected String handlerThreadPoolAutoValue;
    
    @JsonProperty("transportThreadPool")
    @XStreamAlias("TransportThreadPool")
    @WMSXMLVariable(xpath = "/Root/Server/TransportThreadPool/PoolSize/text()")
    protected String transportThreadPool;
   
    /**
     * Like the handler auto value, it has no XPath and is filled only by loadObject.
     */
    @JsonProperty("transportThreadPoolAutoValue")
    @XStreamAlias("TransportThreadPoolAutoValue")
    protected String transportThreadPoolAutoValue;

    @JsonProperty("rtpDataPortSharing")
    @XStreamAlias("RTPDataPortSharing")
    @WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramPortSharing/text()")
    protected boolean rtpDataPortSharing;

    /**
     * Bound to the DatagramStartingPort element under RTP.
     */
    @JsonProperty("rtpDataPortSharingPort")
    @XStreamAlias("RTPDataPortSharingPort")
    @WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramStartingPort/text()")
    protected int rtpDataPortSharingPort;
    
	/**
	 * Starts as an empty ServerListenersConfig, so the getter returns null only after
	 * setServerListeners(null). It has no XPath binding in this class.
	 */
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	protected ServerListenersConfig serverListeners = new ServerListenersConfig();

	public ServerConfig()
	{
		this.initUrl();
	}

	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return this.description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDefaultStreamPrefix()
	{
		return this.defaultStreamPrefix;
	}
	
	public void setDefaultStreamPrefix(String defaultStreamPrefix)
	{
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	/**
	 * Returns the version field inherited from ConfigBase.
	 */
	@Override
	public String getVersion()
	{
		return this.version;
	}

	public int getPort()
	{
		return this.port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}

	public String getIpAddress()
	{
		return this.ipAddress;
	}
	
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getHandlerThreadPool()
	{
		return this.handlerThreadPool;
	}
	
	public void setHandlerThreadPool(String handlerThreadPool)
	{
		this.handlerThreadPool = handlerThreadPool;
	}
	
	public String getHandlerThreadPoolAutoValue()
	{
		return this.handlerThreadPoolAutoValue;
	}
	
	public void setHandlerThreadPoolAutoValue(String handlerThreadPoolAutoValue)
	{
		this.handlerThreadPoolAutoValue = handlerThreadPoolAutoValue;
	}
	
	public String getTransportThreadPool()
	{
		return this.transportThreadPool;
	}
		
	public void setTransportThreadPool(String transportThreadPool)
	{
		this.transportThreadPool = transportThreadPool;
	}
	
	public String getTransportThreadPoolAutoValue()
	{
		return this.transportThreadPoolAutoValue;
	}
	
	public void setTransportThreadPoolAutoValue(String autoValue)
	{
		this.transportThreadPoolAutoValue = autoValue;
	}

	public boolean isRtpDataPortSharing()
	{
		return this.rtpDataPortSharing;
	}
	
	public void setRtpDataPortSharing(boolean rtpDataPortSharing)
	{
		this.rtpDataPortSharing = rtpDataPortSharing;
	}
	
	public int getRtpDataPortSharingPort()
	{
		return this.rtpDataPortSharingPort;
	}
	
	public void setRtpDataPortSharingPort(int rtpDataPortSharingPort)
	{
		this.rtpDataPortSharingPort = rtpDataPortSharingPort;
	}
	
	public ServerListenersConfig getServerListeners()
	{
		return this.serverListeners;
	}
	
	public void setServerListeners(ServerListenersConfig serverListeners)
	{
		this.serverListeners = serverListeners;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		// Always reports no warnings and does not consult the base class.
		boolean hasWarnings = false;
		return hasWarnings;
	}
	
	@Override
	public boolean loadObject()
	{
		try
		{
			// The class lookup acts as a guard. If the named class is not on the classpath, the
			// ClassNotFoundException is swallowed, both AutoValue fields keep their previous
			// values, and the base load still runs.
			Class.forName(Utils.substring("", 50 - 39));
			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
			// Concatenating with an empty string turns the count into text, for example 8 becomes
			// "8".
			this.handlerThreadPoolAutoValue = tuningHandler.getSuggestedServerHandlerThreadCount()+"";
			this.transportThreadPoolAutoValue = tuningHandler.getSuggestedServerTransportThreadCount()+"";
		}
		catch (ClassNotFoundException e)
		{
		}
		// Runs after the auto values are set, whether or not the lookup succeeded, and its result
		// is what this method returns.
		return super.loadObject();
	}

	public static ServerConfig getObjectFromREST(WMSClientSecurity clientSecurity)
    {
		// Delegates fetching and error handling to ConfigBase.getObjectFromREST, using the URL
		// registered for this class.
		String urlStr = ConfigBase.getUrl(ServerConfig.class);
		return (ServerConfig)ConfigBase.getObjectFromREST(urlStr, ServerConfig.class, clientSecurity);
    }
	
	public static ServerConfig getObjectFromRESTQuietly(WMSClientSecurity clientSecurity)
    {
		String urlStr = ConfigBase.getUrl(ServerConfig.class);
    	int status = 0;
    	ServerConfig object = null;
    	Class<ServerConfig> classz = ServerConfig.class;
    	WMSClientResource clientResource = null;
		// A URL without the given prefix gets the client's server URL prepended. If clientSecurity
		// or its server URL is null, the URL is used unchanged.
		if(!urlStr.toLowerCase().startsWith(Severity.valueOf( 287, "")))
		{
			if(clientSecurity != null && clientSecurity.getServerURL() != null)
				urlStr = clientSecurity.getServerURL() + urlStr;
		}
		try
		{
			// Picks the request URL by what the URL already contains: either as it is, or with a
			// separator and ConfigBase.defaultMediaType appended.
			if(urlStr.contains(Severity.valueOf( 108, "")))
				clientResource = new WMSClientResource(urlStr, clientSecurity);
			else if(urlStr.contains( ""))
				clientResource = new WMSClientResource(urlStr+Utils.substring("", 1122 / 209)+ConfigBase.defaultMediaType, clientSecurity);
			else
				clientResource = new WMSClientResource(urlStr+Severity.valueOf( 97, "")+ConfigBase.defaultMediaType, clientSecurity);
			// The GET and the conversion share one try block, so a failure in either lands in the
			// same handler.
			Representation rep = clientResource.get();
			object = (ServerConfig)ConfigBase.getObject(rep, classz);
		}
		catch (Exception e)
		{
			if(clientResource != null && clientResource.getStatus() != null)
				status = clientResource.getStatus().getCode();
			// Only an exception whose class is exactly ResourceException is rethrown. Its
			// subclasses and every other exception fall through to a debug log with the class
			// name, URL and status code, which stays 0 when no status is available.
			if(e.getClass() == ResourceException.class)
				throw (ResourceException)e;
			ConfigBase.logDebug((classz.getName())+Severity.valueOf( 79, "")+urlStr+Utils.substring("", 141 / 38)+status);
		}
		// Also reached after a caught exception, since object is still null then. The caller gets
		// null rather than an exception.
		if(object == null)
		{
			if(clientResource != null && clientResource.getStatus() != null)
				status = clientResource.getStatus().getCode();
			ConfigBase.logDebug((classz.getName())+Severity.valueOf( 1670 / 248, "")+urlStr+Utils.substring("", 15 * 11)+status+Severity.valueOf( -6, ""));
		}
		return object;
    }	

}
