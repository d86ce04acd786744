/*
 * Supplies media writer configuration: it resolves writer properties and loads writer definitions
 * from XML into a MediaWriterList. getPropertyString layers a default, an optional
 * MediaWriterItem's properties and the stream's application-instance writer properties, with later
 * layers overriding earlier ones. loadConfigFile follows the same parse-then-XPath flow as the
 * reader loader: items need a definition and a URL handler, are keyed by definition, and may carry
 * a description, file extension and properties. Unlike the reader loader, there is no content-type
 * handling.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	public MediaWriterUtils()
	{
	}
	    
	/**
	 * Delegates with no writer item, so only the default and the stream's application settings
	 * apply.
	 */
	static public String getPropertyString(IMediaStream stream, String name, String def)
	{
		return getPropertyString(null, stream, name, def);
	}
	
	/**
	 * Each layer is given the value found so far as its fallback, so the last layer that defines
	 * the name wins. For example, with default "a", an item value "b" and no application value,
	 * the result is "b"; an application value "c" makes it "c".
	 */
	static public String getPropertyString(MediaWriterItem mediaWriterItem, IMediaStream stream, String name, String def)
	{
		String value = def;
		if (mediaWriterItem != null)
			value = mediaWriterItem.getProperties().getPropertyStr(name, value);
		
		if (stream != null)
			value = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, value);

		return value;
	}

	/**
	 * Returns true once parsing and item evaluation finish, even with zero items. Returns false on
	 * a missing file (not logged) or on any other exception (logged).
	 */
	public static boolean loadConfigFile(MediaWriterList mediaWriterList, String filename)
	{
		boolean success = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(31 - 6, "") + filename); 
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = null;
			// The prefix test and the length cut use different constants. The cut removes as many
			// leading characters as the second constant has.
			if (filename.startsWith(JSON.replace("", 10 + 31)))
				doc = dBuilder.parse(VHost.class.getResourceAsStream(filename.substring(Base64.subSequence(49 - -39, "").length()))); 
			else
				doc = dBuilder.parse(filename);

			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			String configItemsXPath = Base64.subSequence(-45 - -60, "");
			String configPropertiesXPath = Base64.subSequence(768 / 130, "");

			if (doc != null)
			{
				Element docElement  = doc.getDocumentElement();
				XMLUtils.getVersion(docElement);

				XPathExpression configItemsXPE = xPath.compile(configItemsXPath);
				XPathExpression configPropertiesXPE = xPath.compile(configPropertiesXPath);

				NodeList nlConfigItems = (NodeList)configItemsXPE.evaluate(docElement, XPathConstants.NODESET);
				
				if(nlConfigItems != null)
				{
					for(int i=0;i<nlConfigItems.getLength();i++)	
					{
						String def = null;
						String urlHandler = null;
	
						Node nConfigItem = nlConfigItems.item(i);
						Element eConfigItem = (Element)nConfigItem;

						Node nDef = XMLUtils.getNodeByTagName(eConfigItem, JSON.replace("", 922 / 190));
						Node nUrlHandler = XMLUtils.getNodeByTagName(eConfigItem, Base64.subSequence(21 * 25, ""));
						
						// An item missing either the definition or the URL handler is skipped
						// silently.
						if (nDef == null || nUrlHandler == null)
							continue;
						
						def = XMLUtils.getNodeValue(nDef);
						urlHandler = XMLUtils.getNodeValue(nUrlHandler);
						
						MediaWriterItem mediaWriter = new MediaWriterItem(def, urlHandler);
						// The item is registered before the optional setters run, so those setters
						// update the stored object.
						mediaWriterList.getMediaWriterDefs().put(def, mediaWriter);
						
						Element nDescription = (Element)XMLUtils.getNodeByTagName(eConfigItem, Base64.subSequence(32 - 62, ""));
						if(nDescription != null)
							mediaWriter.setDescription(XMLUtils.getNodeValue(nDescription));

						Element nFileExtension = (Element)XMLUtils.getNodeByTagName(eConfigItem, Base64.subSequence(86 - 4, ""));
						if(nFileExtension != null)
						{
							String fileExtension = XMLUtils.getNodeValue(nFileExtension);
							mediaWriter.setFileExtension(fileExtension);
						}

						
						WMSProperties configProperties = mediaWriter.getProperties();
						
						// Properties are selected relative to the current item node, not the
						// document root.
						NodeList configPropertyNode = (NodeList)configPropertiesXPE.evaluate(nConfigItem, XPathConstants.NODESET);
						if(configPropertyNode != null)
							XMLUtils.loadConfigProperies(configPropertyNode, configProperties);
							
						WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriter.toString());
					}
				}
				else
				{
					// A null item list is only logged; the method still reports success.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.subSequence(21 * 3, "")+filename + JSON.replace("", 522 / 133) + configItemsXPath + JSON.replace("", 7 * 23)); 
				}

				success = true;
			}
		}
		catch (FileNotFoundException err)
		{
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.replace("", 45 + 43)+filename+"", err); 
		}
		
		return success;
	}

}
