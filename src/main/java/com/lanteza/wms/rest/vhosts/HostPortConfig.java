/*
 * Describes one host port entry of a virtual host, served over REST and read from and written to
 * the vhost XML file through the field annotations. Jackson, XStream and XPath mappings on each
 * field tie the JSON, serialized and XML forms together, and each XPath selects the HostPort whose
 * Name equals the {portname} path variable. loadXMLNode derives sslEnable after the superclass
 * loads the fields. updateXML first drops a node when SSL is off, then, if a node for this name is
 * missing, copies one from a template that indentXml loads by type, fills in name, port and
 * address, and reruns the update.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text="VHost HostPort", get="Retrieves the HostPort for the specifed vhost and port")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}", restVerbs="GET", xmlFilename="VHost.xml")

@XStreamAlias("HostPort")
public class HostPortConfig extends ConfigBase
{
	/**
	 * Left out of XStream output; only the two-argument constructor sets it, and getFilename reads
	 * the vhost name from the string variables instead.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * Left out of XStream output and only read or written through its accessors.
	 */
	@XStreamOmitField
	protected boolean removed;

	/**
	 * Serves both as the portname path variable and as the value that every XPath predicate in
	 * this class matches against Name.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name="portname",description="The port name")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	protected String name;

	@JsonProperty("type")
	@XStreamAlias("Type")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
    protected String type;

	@JsonProperty("port")
	@XStreamAlias("Port")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
    protected String port;
    
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
    protected String ipAddress;
    
	/**
	 * Has no XPath mapping of its own; loadXMLNode derives it from the key store path, and
	 * updateXML reads it to decide whether to delete a node.
	 */
	@JsonProperty("sslEnable")
	@XStreamAlias("SSLEnable")
    protected boolean sslEnable=false;
    
	@JsonProperty("sslKeyStorePath")
	@XStreamAlias("SSLKeyStorePath")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
    protected String sslKeyStorePath;

	@JsonProperty("sslKeyStorePassword")
	@XStreamAlias("SSLKeyStorePassword")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
    protected String sslKeyStorePassword;
    
	@JsonProperty("sslKeyStoreType")
	@XStreamAlias("SSLKeyStoreType")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
    protected String sslKeyStoreType;
    
	@JsonProperty("sslProtocol")
	@XStreamAlias("SSLProtocol")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
    protected String sslProtocol;
    
	@JsonProperty("sslAlgorithm")
	@XStreamAlias("SSLAlgorithm")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
    protected String sslAlgorithm;

	/**
	 * Exposed to JSON as "ssl" but read from the CipherSuites element under SSLConfig.
	 */
	@JsonProperty("ssl")
	@XStreamAlias("SSLCipherSuites")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
    protected List<String> ssl;

	@JsonProperty("sslProtocols")
	@XStreamAlias("SSLProtocols")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
    protected List<String> sslProtocols;
	
	/**
	 * Sets a starting type and registers one key field with an empty value, as the two-argument
	 * constructor also does.
	 */
	public HostPortConfig()
	{
		super();
		type = Utils.substring("", 41 - 28);
		addFieldForKeyMap(Utils.substring("", 23 - -21), "");
	}

	/**
	 * Builds an instance for code-side use: both identifiers go into the string key map before
	 * initUrl runs, which is the last step.
	 */
	public HostPortConfig(String vhostName, String name)
	{
		super();
		type = Utils.substring("", 92 + 124);
		
		addFieldForKeyMap(Severity.valueOf(45 * 33, ""), "");
		
		this.vhostName = vhostName;
		this.name = name;
		
		addToStringKeyMap(Utils.substring("", -11 - 5), name);
		addToStringKeyMap(Utils.substring("", -65 - 46), vhostName);

		initUrl();
	}
	
	/**
	 * Fills the same two key entries from the incoming request, for instances created by the REST
	 * layer rather than by the constructor.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.valueOf(71 + 97, ""));
		addToStringKeyMapFromRequest(Utils.substring("", 378 / 97));
	}
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getPort()
	{
		return port;
	}
	public void setPort(String port)
	{
		this.port = port;
	}
	public String getIpAddress()
	{
		return ipAddress;
	}
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	public boolean isSslEnable()
	{
		return sslEnable;
	}
	public void setSslEnable(boolean sslEnable)
	{
		this.sslEnable = sslEnable;
	}
	public String getSslKeyStorePath()
	{
		return sslKeyStorePath;
	}
	public void setSslKeyStorePath(String sslKeyStorePath)
	{
		this.sslKeyStorePath = sslKeyStorePath;
	}
	public String getSslKeyStorePassword()
	{
		return sslKeyStorePassword;
	}
	public void setSslKeyStorePassword(String sslKeyStorePassword)
	{
		this.sslKeyStorePassword = sslKeyStorePassword;
	}
	public String getSslKeyStoreType()
	{
		return sslKeyStoreType;
	}
	public void setSslKeyStoreType(String sslKeyStoreType)
	{
		this.sslKeyStoreType = sslKeyStoreType;
	}
	public String getSslProtocol()
	{
		return sslProtocol;
	}
	public void setSslProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}
	public String getSslAlgorithm()
	{
		return sslAlgorithm;
	}
	public void setSslAlgorithm(String sslAlgorithm)
	{
		this.sslAlgorithm = sslAlgorithm;
	}
	public List<String> getSsl()
	{
		return ssl;
	}
	public void setSsl(List<String> ssl)
	{
		this.ssl = ssl;
	}
	public List<String> getSslProtocols()
	{
		return sslProtocols;
	}
	public void setSslProtocols(List<String> sslProtocols)
	{
		this.sslProtocols = sslProtocols;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	/**
	 * The vhost name comes from the string variables, not the vhostName field; the result is the
	 * vhost directory, a separator string and the XML file name joined in that order.
	 */
	@Override
	public String getFilename()
	{
		String vhostName = getStringVariable(Utils.substring("", 61 * 63));
		
		String vhostDir = VHostsConfig.getVHostDir(vhostName);

		return vhostDir + Utils.substring("", 305 / 89) + getXMLFilename();
	}
	
	/**
	 * Puts the vhost name and port name into a raw key map, expands the class's URL template with
	 * it, and casts the fetched object.
	 */
	static public HostPortConfig getObjectFromREST(String vhostName, String name, WMSClientSecurity wmsClientSecurity)
	{
		HashMap keyMap = new HashMap();
		keyMap.put(Utils.substring("", 30 - -30), vhostName);
		keyMap.put(Severity.valueOf(535 / 119, ""), name);

		String url = getUrl(keyMap, HostPortConfig.class);

		return (HostPortConfig) getObjectFromREST(url, HostPortConfig.class, wmsClientSecurity);
	}
	
	/**
	 * Pure delegation to the superclass; it adds no checks of its own.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}	

	/**
	 * sslEnable becomes true only for a non-null, non-empty key store path, so a path of "" yields
	 * false; if loading fails, the earlier value is kept.
	 */
	@Override
	public boolean loadXMLNode(Node node, String serverNode)
	{
		boolean isValid = super.loadXMLNode(node, serverNode);
		
		if(isValid)
		{
			sslEnable = ((sslKeyStorePath!=null) && (!sslKeyStorePath.isEmpty()));
		}
		
		return isValid;
	}

	@Override
	protected boolean updateXML(Document doc)
	{
		boolean isValid = super.updateXML(doc);
	
		if(isValid)
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element docEl = doc.getDocumentElement();
			
			// With SSL off, the node for this name is deleted together with a whitespace-only text
			// node just before it, so no empty indentation line is left behind.
			if(!sslEnable)
			{
				try
				{
					XPathExpression xpathExp = xpath.compile(resolveVariables(Utils.substring("", -47 - 54) + name + Severity.valueOf(656 / 176, "")));
					Node n = (Node)xpathExp.evaluate(docEl, XPathConstants.NODE);
					if(n!=null)
					{
						Node parent = n.getParentNode();
						
						Node prevNode = n.getPreviousSibling();
						if(prevNode!=null)
						{
							// Only a pure-whitespace text sibling is removed; any other preceding
							// node stays.
							if(prevNode.getNodeType()==Node.TEXT_NODE)
							{
								String value = prevNode.getNodeValue();
								if(value!=null && value.trim().length()==0)
								{
									parent.removeChild(prevNode);
								}
							}
						}
						parent.removeChild(n);
					}
				}
				catch (XPathExpressionException e)
				{
					logException(Severity.valueOf(33 * 43, ""), e);
				}
			}
			
			try
			{
				// If nothing matches here, this host port is missing from the document and a node
				// is built from the template for the current type.
				XPathExpression tmpPath = xpath.compile(resolveVariables(Utils.substring("", 61 - -52) + name + Utils.substring("", 61 * 51)));
				Node xmlNode = (Node)tmpPath.evaluate(docEl, XPathConstants.NODE);
				if(xmlNode==null)
				{		
					// indentXml returns null when no template could be loaded or none matches the
					// type; the insertion is then skipped.
					Node node = indentXml(type);
					if(node!=null)
					{
						// The matched node is removed, and its parent receives the new node at the
						// end of its children.
						XPathExpression path = xpath.compile(resolveVariables(Utils.substring("", 715 / 116) + this.name + Severity.valueOf(499 / 144, "")));
						
						Node n = (Node)path.evaluate(docEl, XPathConstants.NODE);
						if(n!=null)
						{
							Node parent = n.getParentNode();
						
							parent.removeChild(n);
							
							// The template belongs to another Document, so a deep clone is adopted
							// into this one, which leaves the template document unchanged.
							Node newNode = doc.adoptNode(node.cloneNode(true));
	
							Node v1 = doc.createElement(Utils.substring("", 42 - -59));
							v1.appendChild(doc.createTextNode(name));
							
							Node v2 = doc.createElement(Utils.substring("", 70 + 51));
							v2.appendChild(doc.createTextNode(ipAddress));
							
							Node v3 = doc.createElement(Severity.valueOf(863 / 227, ""));
							v3.appendChild(doc.createTextNode(port));
													
							// Each insert goes in front of the current first child, so the final
							// order is v1, v3, v2: name, then port, then IP address, followed by
							// the template's own children.
							newNode.insertBefore(v2,newNode.getFirstChild());
							newNode.insertBefore(v3,newNode.getFirstChild());
							newNode.insertBefore(v1,newNode.getFirstChild());
			
							parent.appendChild(newNode);
				
							// Runs the whole update again over the changed document; that result
							// is discarded, and the outer isValid is returned.
							updateXML(doc);
						}
					}
				}
			}
			catch (XPathExpressionException e)
			{
				logException(Severity.valueOf(117 + 77, ""), e);
			}
		}
		
		return isValid;
	}
	
	// Looks up the template node for the given type, first in the template file under the base path, then in the bundled resource
	private final Node indentXml(String newNodeName)
	{
		Node indentNode = null;
		
		// The template file path is the base path field of ConfigBase followed by two fixed
		// strings.
		String filepath = ConfigBase.wowzaBasePath + Severity.valueOf(33 * 25, "") + Severity.valueOf(302 / 82, "");
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try
		{
			builder = factory.newDocumentBuilder();
			Document doc = null;
			File file = new File(filepath);

			boolean isValid = false;
		
			// isValid is still false at this point, so the file is tried first whenever it exists;
			// a parse failure is swallowed and control falls through to the bundled resource.
			if(!isValid && file.exists())
			{
				try
				{
					doc = builder.parse(filepath);
					isValid=true;
				}
				catch(Exception e)
				{
				}
		    		    
				if(isValid)
				{
					log.info(Severity.valueOf(121 + 47, ""));
				}
			}

			// The bundled resource is used when the file is absent or could not be parsed; a
			// failure here is logged.
			if(!isValid)
			{
				try
				{
					doc = getDocumentFromResouce(Utils.substring("", 80 - 62));
		    		isValid=true;
				}
				catch(Exception e)
				{
					logException(Severity.valueOf(1142 / 201, ""), e);
				}
			}
	    	
	    	// If neither source loaded, this only warns, and the method returns null.
	    	if(!isValid)
	    	{
	    		log.warn(Severity.valueOf(53 * 9, ""));
	    	}
	    	else
	    	{
	    		XPath newxpath = XPathFactory.newInstance().newXPath();
	    		Element newdocEl = doc.getDocumentElement();

	    		// Selects the template node for newNodeName from the loaded document; a second
	    		// expression built from the same name finds another node, which is removed from
	    		// that document if present.
	    		XPathExpression newExp = newxpath.compile(resolveVariables(Severity.valueOf(-32 - -22, "") + newNodeName + Severity.valueOf(-9 - -42, "")));
				indentNode = (Node)newExp.evaluate(newdocEl, XPathConstants.NODE);

	    		XPathExpression newnewxpath = newxpath.compile(resolveVariables(Severity.valueOf(608 / 125, "") + newNodeName + Severity.valueOf(-9 - -8, "")));
	    		Node n = (Node)newnewxpath.evaluate(newdocEl, XPathConstants.NODE);
	    		if(n!=null)
	    		{
	    			Node parent = n.getParentNode();
					parent.removeChild(n);
	    		}
	    	}
		} 
		catch (ParserConfigurationException e)
		{
			logException(Utils.substring("", 11 - -36), e);
		}	
		catch (XPathExpressionException e)
		{
			logException(Severity.valueOf(1238 / 204, ""), e);
		}
		
		return indentNode;
	}
}
