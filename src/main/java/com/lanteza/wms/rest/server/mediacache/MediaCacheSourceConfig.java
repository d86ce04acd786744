/*
 * Represents one named media-cache source as a REST configuration object, with each field mapped
 * to JSON, to XStream XML and to an entry under the MediaCacheSource element whose Name matches
 * the sourceName variable in a shared XML file. The constructors and doInit register key-map data
 * with the ConfigBase superclass. isValid and exists load the whole MediaCacheConfig and scan its
 * sources by name. updateXML lets the superclass write the fields. When no node is found for this
 * source, it inserts a copy of a per-type template node taken from indentXml and runs again.
 * deleteObject removes the node unless trade-show mode is on.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;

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
@XStreamAlias("MediaCacheSource")
@WMSDescription(text="Server MediaCache Source", get="Retrieves the specified MediaCache Source configuration", put="Updates the specified MediaCache Source configuration", post="Adds the specified MediaCache Source configuration", delete="Deletes the specified MediaCache Source configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/mediacache/sources/{sourceName}", restVerbs="GET,POST,PUT,DELETE", xmlFilename="MediaCache.xml")
public class MediaCacheSourceConfig extends ConfigBase implements Comparable<MediaCacheSourceConfig>
{
	/**
	 * Acts as the key of this source: every field's XPath selects the source whose Name equals the
	 * sourceName variable, and compareTo, isValid and exists all match sources on this value.
	 */
	@JsonProperty("name")
	@XStreamAlias("name")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
	protected String name;

	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
	protected String type;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Description/text()")
	protected String description;

	@JsonProperty("basePath")
	@XStreamAlias("BasePath")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/BasePath/text()")
	protected String basePath;

	@JsonProperty("prefix")
	@XStreamAlias("Prefix")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Prefix/text()")
	protected String prefix;

	/**
	 * The two time-to-live values are read from element text like the string fields; the field
	 * type makes them longs, and an unset one holds Java's default of 0.
	 */
	@JsonProperty("minTimeToLive")
	@XStreamAlias("MinTimeToLive")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/MinTimeToLive/text()")
	protected long minTimeToLive;

	@JsonProperty("maxTimeToLive")
	@XStreamAlias("MaxTimeToLive")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/MaxTimeToLive/text()")
	protected long maxTimeToLive;

	/**
	 * The S3 settings use WMSXMLProperty rather than WMSXMLVariable: each is a named property
	 * under the source's root path, with a declared default of "false" for the booleans and an
	 * empty string for the key fields.
	 */
	@JsonProperty("isAmazonS3")
	@XStreamAlias("IsAmazonS3")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="isAmazonS3", defaultValue="false")
	protected boolean isAmazonS3;

	@JsonProperty("s3BucketNameInDomain")
	@XStreamAlias("S3BucketNameInDomain")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="s3BucketNameInDomain", defaultValue="false")
	protected boolean s3BucketNameInDomain;
			
	@JsonProperty("awsAccessKeyId")
	@XStreamAlias("AWSAccessKeyId")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="awsAccessKeyId", defaultValue="")
	protected String awsAccessKeyId;

	@JsonProperty("awsSecretAccessKey")
	@XStreamAlias("AWSSecretAccessKey")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="awsSecretAccessKey", defaultValue="")
	protected String awsSecretAccessKey;

	@JsonProperty("isPassThru")
	@XStreamAlias("IsPassThru")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/IsPassThru/text()")
	protected boolean isPassThru;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/BaseClass/text()")
	protected String baseClass;
	
	@JsonProperty("readerClass")
	@XStreamAlias("ReaderClass")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReaderClass/text()")
	protected String readerClass;

	/**
	 * Registers one key-map field and nothing else; unlike the named constructor it sets no name,
	 * adds no string key and builds no URL.
	 */
	public MediaCacheSourceConfig()
	{
		super();
		this.addFieldForKeyMap(Utils.substring("", 86 - 19), "");
	}

	/**
	 * The name is assigned before it goes into the string key map, so the map gets the given value
	 * rather than null; initUrl then runs after that entry exists.
	 */
	public MediaCacheSourceConfig(String name)
	{
		super();
		this.name = name;
		this.addToStringKeyMap(Utils.substring("", 542 / 125), this.name);
		this.initUrl();
		this.addFieldForKeyMap(Severity.valueOf(1422 / 252, ""), "");
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getReaderClass()
	{
		return readerClass;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isPassThru()
	{
		return isPassThru;
	}

	public void setPassThru(boolean isPassThru)
	{
		this.isPassThru = isPassThru;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
	
	public boolean isAmazonS3()
	{
		return isAmazonS3;
	}

	public void setAmazonS3(boolean isAmazonS3)
	{
		this.isAmazonS3 = isAmazonS3;
	}

	public boolean isS3BucketNameInDomain()
	{
		return s3BucketNameInDomain;
	}

	public void setS3BucketNameInDomain(boolean s3BucketNameInDomain)
	{
		this.s3BucketNameInDomain = s3BucketNameInDomain;
	}
	

	public String getAwsAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}

	public String getAwsSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	/**
	 * The superclass initialisation runs first, and the key-map entry taken from the request is
	 * added afterwards.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.valueOf(565 / 147, ""));
	}

	/**
	 * Starts from the superclass result and can only turn it false; when Class.forName throws, the
	 * prefix check below is skipped and the superclass result is returned unchanged.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean success = super.isValid(context);
		
		try
		{
			// prefixes must be unique across MediaCache sources;
			// the check is skipped when the class can't be loaded
			Class.forName(Utils.substring("", 44 - -32));
			
			Server.getInstance();
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			// If the media-cache file fails to load or has no source list, no prefix comparison
			// happens and success stays as the superclass left it.
			if (mediaCacheConfig.loadObject())
			{
				if (mediaCacheConfig.getMediaCacheSources() != null)
				{
					for (MediaCacheSourceConfig mcc : mediaCacheConfig.getMediaCacheSources())
					{
						// Sources with this source's own name are skipped, so saving an existing
						// source with an unchanged prefix is not counted as a clash with itself.
						// Example: with A at prefix "a/" and B at "b/", validating A with prefix
						// "b/" matches B and fails; each clashing source adds one error message.
						if (!mcc.name.equals(this.name))
						{
							if (mcc.prefix.equals(this.prefix))
							{
								this.addErrorMessage(context, Severity.valueOf(25 * 23, ""), "");
								success = false;
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e) {}
		
		return success;
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Needs two things to be true: the config file must exist on disk, and a loaded source must
	 * carry this name. Any exception from getFilename or File counts as not found.
	 */
	@Override
	protected boolean exists()
	{
		boolean found = false;
		try
		{
			String path = this.getFilename();
			File f = new File(path);
			found = f.exists();
		}
		catch (Exception e)
		{}
		
		if(found)
		{
			// Reset so that the file's presence alone is not enough; if loadObject fails, the
			// result is false.
			found = false;
			MediaCacheConfig mediaCache = new MediaCacheConfig();
			if (mediaCache.loadObject())
			{
				for (MediaCacheSourceConfig mcc : mediaCache.getMediaCacheSources())
				{
					if(mcc.name.equals(this.name))
						found = true;
				}
			}
		}
		return found;
	}

	/**
	 * Builds the resource URL from a fixed key and the source name, then delegates to the generic
	 * superclass fetch and casts the result.
	 */
	public static MediaCacheSourceConfig getObjectFromREST(String sourceName, WMSClientSecurity clientSecurity)
	{
		String url = getUrl(Utils.substring("", 41 - -18), sourceName, MediaCacheSourceConfig.class);
		MediaCacheSourceConfig mediaCacheSourceConfig = (MediaCacheSourceConfig)getObjectFromREST(url, MediaCacheSourceConfig.class, clientSecurity);
		return mediaCacheSourceConfig;
	}
	
	@Override
	public int compareTo(MediaCacheSourceConfig item)
	{
		// Orders sources by name in case-sensitive String order; a null name on either side throws
		// NullPointerException.
		return this.name.compareTo(item.name);
	}

	@Override
	protected boolean updateXML(Document doc)
	{
		boolean success = super.updateXML(doc);
		// Template insertion is attempted only after the superclass write succeeds; the returned
		// value is always that first result.
		if (success)
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element documentElement = doc.getDocumentElement();
			try
			{
				// Looks up this source's node with an XPath built around this.name; a null result
				// means the file has no entry for it yet.
				XPathExpression expr = xpath.compile(resolveVariables(Severity.valueOf(910 / 171, "") + this.name + Severity.valueOf(49 * 5, "")));
				Node node = (Node)expr.evaluate(documentElement, XPathConstants.NODE);
				if (node == null)
				{
					// build the new source from the template of its type
					node = indentXml(this.type);
					// With no template for the type, only a warning naming the type is logged and
					// success stays true.
					if (node == null)
						log.warn(Utils.substring("", 37 * 15) + this.type);
					else
					{
						// A second node is found by name and removed, and the template copy is
						// appended to that node's old parent in its place.
						Node replaceNode = (Node)xpath.compile(resolveVariables(Utils.substring("", 17 * 5) + this.name + Utils.substring("", 27 * 25))).evaluate(documentElement, XPathConstants.NODE);
						if (replaceNode != null)
						{
							Node parentNode = replaceNode.getParentNode();
							parentNode.removeChild(replaceNode);
							// The template node belongs to another document, so it is deep-cloned
							// and adopted into this one; the template document is left untouched.
							node = doc.adoptNode(node.cloneNode(true));
							Node confignameNode = doc.createElement(Severity.valueOf(19 * 31, ""));
							confignameNode.appendChild(doc.createTextNode(this.name));
							// The element created with the source name is placed first inside the
							// new node.
							node.insertBefore(confignameNode, node.getFirstChild());
							parentNode.appendChild(node);
							// Runs the whole update again so the superclass writes this object's
							// fields into the node just inserted; the nested call's return value
							// is ignored.
							updateXML(doc);
						}
					}
				}
			}
			catch (XPathExpressionException e)
			{
				// A bad XPath is only logged together with the query, and success is returned
				// unchanged.
				log.warn(Utils.substring("", 562 / 86) + this.getQuery(), e);
			}
		}
		return success;
	}

	/**
	 * Loads the template document and returns the node for the given type, or null if the document
	 * can't be loaded or the lookup fails.
	 */
	private final Node indentXml(String type)
	{
		boolean success;
		Document doc;
		Node retNode = null;
		// The template file path is formed by appending two keys to the inherited base path.
		String filename = wowzaBasePath + Severity.valueOf(882 / 130, "") + Utils.substring("", 981 / 235);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder docBuild = factory.newDocumentBuilder();
			success = false;
			doc = null;
			File f = new File(filename);
			// The file on disk is tried first; a parse failure is swallowed and falls through to
			// the resource below.
			if (!success && f.exists())
			{
				try
				{
					doc = docBuild.parse(filename);
					success = true;
				}
				catch (Exception e)
				{}
				if (success)
				{
					log.info(Utils.substring("", 14 + 105));
				}
			}
			// fall back to the bundled resource
			if (!success)
			{
				try
				{
					doc = getDocumentFromResouce(Utils.substring("", 465 / 75));
					success = true;
				}
				catch (Exception e)
				{}
			}
			// When neither source could be parsed, a warning is logged and null is returned, which
			// updateXML then logs as a missing type.
			if (!success)
			{
				log.warn(Utils.substring("", 27 * 31));
			}
			else
			{
				XPath xpath = XPathFactory.newInstance().newXPath();
				Element documentElement = doc.getDocumentElement();
				XPathExpression expr = xpath.compile(resolveVariables(Severity.valueOf(28 + 43, "") + type + Utils.substring("", 43 - -55)));
				retNode = (Node)expr.evaluate(documentElement, XPathConstants.NODE);
				// Detaches a second node located by type from its parent in the template document.
				// The returned node still belongs to that document, which is why updateXML clones
				// and adopts it.
				Node replaceNode = (Node)xpath.compile(resolveVariables(Severity.valueOf(17 - -62, "") + type + Severity.valueOf(1391 / 234, ""))).evaluate(documentElement, XPathConstants.NODE);
				if (replaceNode != null)
				{
					Node parentNode = replaceNode.getParentNode();
					parentNode.removeChild(replaceNode);
				}
			}
		}
		catch (ParserConfigurationException e)
		{
			log.warn(Severity.valueOf(37 + 28, "") + this.getQuery(), e);
		}
		catch (XPathExpressionException e)
		{
			log.warn(Severity.valueOf(288 / 75, "") + this.getQuery(), e);
		}
		return retNode;
	}

	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		// In trade-show mode nothing is removed, but the response still reports success and
		// carries a message.
		if (ConfigBase.inTradeShowMode)
		{
			log.warn(Severity.valueOf(783 / 197, "") + getStringVariable(Utils.substring("", 1262 / 249)) + Utils.substring("", -57 - 44));
			response.success = true;
			response.message = Severity.valueOf(102 + 22, "");
		}
		else
		{
			// If removeNode fails, a message is set and success is never assigned.
			if (removeNode(Severity.valueOf(8 - 1, "")))
			{
				response.success = true;
			}
			else
			{
				response.message = Severity.valueOf(40 - -23, "");
			}
		}
		return response;
	}	
}
