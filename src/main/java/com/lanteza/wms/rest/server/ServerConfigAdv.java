/*
 * Maps the advanced settings of the Server.xml server node to the REST resource at the adv path.
 * The JMX remote and license proxy fields are left out of XStream output and described by
 * @WMSXMLAdvSetting. The JMX fields are bound by XPath, while the proxy fields are stored as named
 * properties under /Root/Server with declared defaults. The server listener list is bound as a
 * keyed XML list. ConfigBaseAdv does the reading, writing and validation; this class adds a list
 * of undocumented property paths and two static fetch helpers.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.listeners.ServerListenerConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * REST Advanced Configuration file for <Root><Server> node
 * 
 * 
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerAdv")
@WMSDescription(text = "Advanced Server configuration", get = "Retrieves the advanced Server configuration", put = "Updates the advanced Server configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/adv", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class ServerConfigAdv extends ConfigBaseAdv
{

    /**
     * Like each JMX field below, excluded from XStream output and described by an advanced setting
     * in the JMXRemoteConfiguration section, while its XPath ties it to the matching XML element.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "enable")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/Enable/text()")
    protected boolean jmxEnable;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "ipAddress")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/IpAddress/text()")
    protected String jmxIpAddress;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiServerHostName")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIServerHostName/text()")
    protected String rmiServerHostName;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiConnectionPort")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIConnectionPort/text()")
    protected int rmiConnectionPort;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "authenticate")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/Authenticate/text()")
    protected boolean authenticate;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiRegistryPort")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIRegistryPort/text()")
    protected int rmiRegistryPort;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "passwordFile")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/PasswordFile/text()")
    protected String jmxPasswordFile;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "accessFile")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/AccessFile/text()")
    protected String jmxAccessFile;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "sslSecure")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/SSLSecure/text()")
    protected boolean jmxSLLSecure;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyAddress", hasDefault=true, defaultString="")
    @WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyAddress")
    protected String licenseServerProxyAddress;

    /**
     * Its declared default is 8080, the only numeric default among the proxy settings.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyPort", hasDefault=true, defaultInt=8080)
    @WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyPort")
    protected int licenseServerProxyPort;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyUsername", hasDefault=true, defaultString="")
    @WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyUsername")
    protected String licenseServerProxyUsername;

    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyPassword", hasDefault=true, defaultString="")
    @WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyPassword")
    protected String licenseServerProxyPassword;

    /**
     * List entries are matched by the BaseClass element of each ServerListener, with baseclass as
     * the key name. Unlike the advanced-setting fields, this list is also exposed in JSON and
     * XStream output.
     */
    @JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	@WMSXMLList(xpath = "/Root/Server/ServerListeners", keyxpath = "/ServerListener/BaseClass", keyName = "baseclass")
	protected List<ServerListenerConfig> serverListeners;

	public ServerConfigAdv()
	{
		 this.initUrl();
	}
	
	@Override
	protected void subConstructor(boolean check)
	{
		// Base setup runs first. The next lines then replace pathsForUndocumentedProperties with a
		// new list, discarding any list the base set, so exactly these three paths are registered.
		super.subConstructor(check);
    	super.pathsForUndocumentedProperties = new ArrayList<String>();
        super.pathsForUndocumentedProperties.add(Utils.substring("", 41 - 28));
        super.pathsForUndocumentedProperties.add(Severity.valueOf( 127, ""));
        super.pathsForUndocumentedProperties.add(Utils.substring("", 908 / 187));
	}

	public List<ServerListenerConfig> getServerListeners()
	{
		return this.serverListeners;
	}
	
	public void setServerListeners(List<ServerListenerConfig> serverListeners)
	{
		this.serverListeners = serverListeners;
	}
	
	@Override
	public boolean hasWarnings()
	{
		// Delegates entirely to ConfigBaseAdv, and isValid below does the same, adding no
		// server-specific checks.
		boolean hasWarnings = super.hasWarnings();
		return hasWarnings;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);
		return isValid;
	}
	
	public static ServerConfigAdv getObjectFromREST(WMSClientSecurity clientSecurity)
    {
		// Same as the suffix overload called with a null or empty suffix.
		String urlStr = ConfigBase.getUrl(ServerConfigAdv.class);
		return (ServerConfigAdv)ConfigBase.getObjectFromREST(urlStr, ServerConfigAdv.class, clientSecurity);
    }
	
	public static ServerConfigAdv getObjectFromREST(String urlSuffix, WMSClientSecurity clientSecurity)
	{
		String urlStr = ConfigBase.getUrl(ServerConfigAdv.class);
		// A null or empty suffix leaves the class URL unchanged. Otherwise the suffix is appended
		// directly, with no separator added, so the caller must supply any leading slash.
		if(urlSuffix != null && !urlSuffix.isEmpty())
			urlStr= urlStr+""+urlSuffix;
		return (ServerConfigAdv)ConfigBase.getObjectFromREST(urlStr, ServerConfigAdv.class, clientSecurity);
	}

}
