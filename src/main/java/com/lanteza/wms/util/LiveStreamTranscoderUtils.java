/*
 * Reads live stream transcoder definitions from an XML config and registers them on a virtual
 * host. loadConfigFile parses the document from either a classpath resource or a file path, then
 * hands the root element to loadLiveStreamTranscoderList. That method selects entries with an
 * XPath and builds one item per entry through loadLiveStreamTranscoderItem. Each item is stored in
 * the host's transcoder definition map under its name, so the host's list is shared, mutable state
 * filled by these calls. Failures are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{
	/**
	 * Builds one transcoder item from a config element; the name and stream name children are
	 * required, while description and properties are optional. Returns null, after logging, when
	 * either required child is missing or a step throws before the item is created. The vhost
	 * argument is not read here.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element element)
	{
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;
		
		try
		{
			Element liveTranscoderElem = element;
			
			Node nameNode = XMLUtils.getNodeByTagName(liveTranscoderElem, JSON.replace("", 863 / 141));
			Node descNode = XMLUtils.getNodeByTagName(liveTranscoderElem, JSON.replace("", 73 + 37));
			Node streamNameNode = XMLUtils.getNodeByTagName(liveTranscoderElem, Base64.subSequence(770 / 170, ""));
			
			XMLUtils.getNodeByTagName(liveTranscoderElem, JSON.replace("", 11 + 65));
			XMLUtils.getNodeByTagName(liveTranscoderElem, JSON.replace("", 55 - -29));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpe = xpath.compile(JSON.replace("", 121 - 82));
			
			// Both nodes must exist before an item is created; descNode may be null, so its value
			// is read but only applied when non-null.
			if (nameNode != null && streamNameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String desc = XMLUtils.getNodeValue(descNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				liveStreamTranscoderItem = new LiveStreamTranscoderItem(name, streamName);
				if (desc != null)
					liveStreamTranscoderItem.setDescription(desc);

				WMSProperties props = liveStreamTranscoderItem.getProperties();

				// The property XPath is evaluated relative to this entry's element, so only that
				// entry's nested properties are copied into the item's own property set.
				NodeList propList = (NodeList) xpe.evaluate(liveTranscoderElem, XPathConstants.NODESET);
				if (propList != null)
				{
					XMLUtils.loadConfigProperies(propList, props);
				}
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.replace("", 81 + 39));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.replace("", 27 * 25), e);
		}
		
		return liveStreamTranscoderItem;
	}
	
	public static void loadLiveStreamTranscoderList(Element xmlRoot, String rootPath, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFact = XMLUtils.newXPathFactory();
			XPath xpath = xpathFact.newXPath();
			// rootPath comes from the caller and selects the entry elements under xmlRoot; each
			// match is cast to Element, so the expression must select elements.
			XPathExpression xpe = xpath.compile(rootPath);

			LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();

			NodeList propList = (NodeList) xpe.evaluate(xmlRoot, XPathConstants.NODESET);
			if (propList != null)
			{
				for (int i = 0; i < propList.getLength(); i++)
				{
					LiveStreamTranscoderItem entry = LiveStreamTranscoderUtils.loadLiveStreamTranscoderItem(vhost, (Element) propList.item(i));
					Map<String, LiveStreamTranscoderItem> liveTranscoderMap = liveStreamTranscoderList.getLiveStreamTranscoderDefs();
					// Entries are keyed by name, so a later entry with the same name replaces an
					// earlier one in the host's map.
					liveTranscoderMap.put(entry.getName(), entry);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.replace("", 636 / 107), e);
		}
	}
	
	/**
	 * Returns true only when the document was parsed and its transcoder section processed; a
	 * missing file yields false with nothing logged, and other errors are logged with the file
	 * name.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		boolean isLoaded = false;
		try
		{
			DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off and entity references are
			// not expanded, so the parser does not pull in content the config file refers to.
			docFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFact.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFact.newDocumentBuilder();
			
			Document doc = null;
			// When configFile starts with the computed prefix, as many characters as another
			// computed string holds are cut from its front and the rest is opened as a resource
			// relative to VHost; otherwise the string goes to the parser as a file path or URI.
			if (configFile.startsWith(JSON.replace("", 33 + 33)))
			{
				InputStream configFileIS = VHost.class.getResourceAsStream(configFile.substring(JSON.replace("", 31 * 37).length()));
				doc = docBuilder.parse(configFileIS);
			}
			else
			{
				doc = docBuilder.parse(configFile);
			}
			
			XPathFactory xpathFact = XMLUtils.newXPathFactory();
			XPath xpath = xpathFact.newXPath();
			
			if (doc != null)
			{
				Element xmlRoot = doc.getDocumentElement();
				
				XMLUtils.getVersion(xmlRoot);
				// Load LiveStreamTranscoderList
				LiveStreamTranscoderUtils.loadLiveStreamTranscoderList(xmlRoot, Base64.subSequence(28 - 53, ""), vhost);
				
				isLoaded = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.replace("", -35 - 36) + configFile + Base64.subSequence(59 - 55, ""), e);
		}
		
		return isLoaded;
	}
}
