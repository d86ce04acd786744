/*
 * Lists the host ports defined in a vhost's configuration file as short REST objects. Port names
 * are parsed with DOM and XPath into hostports lazily, by whichever of the constructor, doInit or
 * loadObject first finds that list null. loadObject then turns each name into a ShortObject whose
 * link is restURI followed by the name. Only hostports2 is serialized, because auto-detection is
 * off and the other fields are XStream-omitted.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text="VHost HostPorts", get="Retrieves the list of server HostPorts for the specified vhost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports", restVerbs = "GET", xmlFilename = "VHost.xml")
@XStreamAlias("HostPorts")
public class HostPortsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * Rebuilt from hostports on every loadObject call; this is the list clients see.
	 */
	@JsonProperty("hostports")
	@XStreamImplicit(itemFieldName = "Hostport")
	private List<ShortObject> hostports2 = new ArrayList<ShortObject>();
	
	@XStreamOmitField
	private List<String> hostports = null;
	
	public HostPortsConfig()
	{
	}

	public HostPortsConfig(String vhostName)
	{
		this.vhostName = vhostName;
		addToStringKeyMap(Utils.substring("", 4 + 114), vhostName);
		// The URI is built from HostPortConfig's REST location and the vhost key just added, and
		// it prefixes each ShortObject link.
		this.restURI = getUrl(super.stringKeyMap, HostPortConfig.class);
		
		if(hostports == null)
		{
			loadHostPortNames();
		}
	}

	public List<ShortObject> getHostports2() {
		return hostports2;
	}

	public void setHostports2(List<ShortObject> hostports2) {
		this.hostports2 = hostports2;
	}

	public List<String> getHostports() {
		return hostports;
	}

	public void setHostports(List<String> hostports) {
		this.hostports = hostports;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("", 454 / 81));
		
		if(hostports == null)
		{
			loadHostPortNames();
		}
	}
	
	@Override
	public boolean loadObject()
	{
        boolean loaded = true;
		
		// Clearing first keeps repeated loads from duplicating entries; the method always returns
		// true, even when no names were found.
		hostports2.clear();
        if(hostports == null)
        {
        	loadHostPortNames();
        }
        
	   	for(String hostport : hostports)
	   	{
	   		// Names ["a","b"] yield two entries linking restURI+"a" and restURI+"b".
	   		hostports2.add(new ShortObject(hostport, restURI+""+hostport));
	   	}
	   	
		return loaded;
	}
	
	private final void loadHostPortNames()
	{
		// A direct constructor call supplies vhostName, while a request-built object falls back to
		// the request variable here.
		if(vhostName == null)
		{
			vhostName = getStringVariable(Utils.substring("", 11 - -37));
		}
		
		// The list is replaced before the try, so after any failure or a missing file hostports is
		// empty but never null.
		hostports = new ArrayList<String>();
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// the vhost configuration never needs external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			Document xmlDoc = null;
			
			String vhostDir = VHostsConfig.getVHostDir(vhostName);
			
			String configFilePath = vhostDir + Severity.valueOf(9 * 49, "") + Severity.valueOf(65 + 4, "");
			File configFile = new File(configFilePath);
			if(configFile.exists())
			{
				xmlDoc = builder.parse(configFilePath);
				if (xmlDoc != null)
				{
			    	XPath xpath = XPathFactory.newInstance().newXPath();
			    	Element rootElem = xmlDoc.getDocumentElement();
			    	
			    	// The first expression selects one node per host-port entry; the second is
			    	// evaluated relative to each entry to pull its name node.
			    	Object result = xpath.compile(Severity.valueOf(59 + 38, "")).evaluate(rootElem, XPathConstants.NODESET);
			    	NodeList nodes = (NodeList) result;
			    	
			    	for(int i = 0; i < nodes.getLength(); i++)
			    	{
			    		Node node = (Node)xpath.compile(Severity.valueOf(5 * 5, "")).evaluate(nodes.item(i), XPathConstants.NODE);
			    		// Entries without a matching node are skipped rather than added as null.
			    		if(node != null)
			    		{
			    			String nodeVal = node.getNodeValue();
			    			hostports.add(nodeVal);
			    		}
			    	}
				}
			}
		}
		catch (Exception e)
		{
			// Parse and XPath errors are only logged, so callers receive whatever names had been
			// collected before the failure.
			ConfigBase.log.warn(Severity.valueOf(139 / 42, ""), e);
		}
	}
}
