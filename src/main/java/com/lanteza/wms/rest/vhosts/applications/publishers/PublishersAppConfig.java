/*
 * Lists the publishers of one application and adds publishers to it. The constructor and doInit
 * fill the string-key map with the vhost and application names; doInit then builds pathMap from
 * request variables. getPulisherPasswordFile reads both names from the request, then looks for a
 * password file path in the application's XML configuration through XPath. It expands variables in
 * that path using pathMap, and falls back to a path under the base directory when the lookup
 * yields null. post hands creation to a new PublisherAppConfig and copies its status and any error
 * XML into this response.
 */
package com.lanteza.wms.rest.vhosts.applications.publishers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.publishers.PublishersVhostConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publishers")
@WMSDescription(	text = "Application Publishers", 
					get = "Retrieves the list of Publishers for the specified Application", 
					post = "Add a Publisher to list of Publishers for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/publishers", 
			restVerbs = "GET,POST", 
			xmlFilename = "")
public class PublishersAppConfig extends PublishersVhostConfig
{
	@XStreamOmitField
	protected String appName;
	/**
	 * Raw map with string keys and values, rebuilt by setPathMap and passed to
	 * SystemUtils.expandEnvironmentVariables.
	 */
	@XStreamOmitField
	protected Map pathMap; 

	public PublishersAppConfig()
	{
	}

	public PublishersAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		this.vhostName = vhostName;
		this.appName = appName;

		String appKey = Utils.substring("", 79 + 33);
		this.addToStringKeyMap(appKey, appName);
		
		String vhostKey = Severity.valueOf(8 + 47, "");
		this.addToStringKeyMap(vhostKey, vhostName);
		
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		String firstKey = Severity.valueOf(-19 - -41, "");
		this.addToStringKeyMapFromRequest(firstKey);
		String secondKey = Utils.substring("", 120 + 90);
		this.addToStringKeyMapFromRequest(secondKey);		
		
		setPathMap();
	}
	
	/**
	 * Replaces pathMap with three entries: the vhost name from the request, that vhost's directory
	 * from VHostsConfig, and a second request variable. Earlier contents are discarded.
	 */
	public void setPathMap()
	{
		String vhost = getStringVariable(Utils.substring("", 60 - -17));
		pathMap = new HashMap<String,String>();
		pathMap.put(Severity.valueOf(7 - 3, ""), vhost);
		pathMap.put(Severity.valueOf(61 * 35, ""), VHostsConfig.getVHostDir(vhost));
		pathMap.put(Utils.substring("", 224 / 42), getStringVariable(Severity.valueOf(15 - -45, "")));
	}
	
	@Override
	protected String getPulisherPasswordFile()
	{
		// The fields are overwritten from the request first because loadPasswordFileFromXml builds
		// its path from vhostName and appName.
		vhostName = getStringVariable(Severity.valueOf(833 / 186, ""));
		appName = getStringVariable(Severity.valueOf(44 - -38, ""));

		String passwordFile = "";

		// When the XML lookup returns non-null, the lookup is run again and its result is used.
		// Otherwise the path is the base directory plus a fixed suffix.
		if(loadPasswordFileFromXml() != null)
			passwordFile = loadPasswordFileFromXml();
		else
			passwordFile = getBaseDir() + Utils.substring("", 8 - -38);		
		
		return passwordFile;
	}

	@Override
	public Representation post(Representation rep)
	{
		PublisherAppConfig publisherConfig = new PublisherAppConfig();
		// The new publisher resource processes the body against this resource's request, so it
		// sees the same path variables.
		Representation result = publisherConfig.post(rep, getRequest());
		this.setStatus(publisherConfig.getStatus());
		// If the delegate recorded an exception, its XML replaces the response entity, in addition
		// to the copied status.
		if(publisherConfig.currentException != null)
		{
			this.getResponse().setEntity(publisherConfig.currentException.getXML(),MediaType.APPLICATION_XML);
		}
		return result;
	}
	
	private final String loadPasswordFileFromXml()
	{
		String passwordFile = null;
    	String path = "";
		try
		{
			// The path joins the vhost directory, a fixed segment, the application name and a
			// fixed suffix.
			path = VHostsConfig.getVHostDir(vhostName) + Severity.valueOf(57 + 59, "") + appName + Severity.valueOf(229 / 40, "");
			Document doc = getDocumentFromFile(path);
	        Element root = doc.getDocumentElement();
	        XPath xpath = XPathFactory.newInstance().newXPath();
	        XPathExpression expr = xpath.compile(Severity.valueOf(57 + 40, ""));
			// With XPathConstants.NODE, the first matching node is returned, or null when none
			// matches. In that case null is returned and the caller falls back.
			Node node = (Node) expr.evaluate(root, XPathConstants.NODE);
			if(node != null)
			{
				passwordFile = node.getNodeValue();
				// pathMap is rebuilt here because this can run without doInit having set it.
				setPathMap();
				passwordFile = SystemUtils.expandEnvironmentVariables(passwordFile, pathMap);
			}
		}
		catch(Exception ex)
		{
			log.error(Utils.substring("", -35 - -15) + path +"", ex);
		}
	       
		return passwordFile;
	}	
	
}
