/*
 * Builds live stream packetizer definitions from XML configuration and stores them on a virtual
 * host by name. loadConfigFile parses a file or a class resource and passes its root element to
 * loadLiveStreamPacketizerList. That method selects entries with an XPath and converts each one
 * through loadLiveStreamPacketizerItem. Errors are caught rather than thrown, so callers see only
 * a null item or a false return.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerUtils
{
	/**
	 * Shared logger key for all methods here.
	 */
	private static final Class<LiveStreamPacketizerUtils> CLASS = LiveStreamPacketizerUtils.class;
	
	/**
	 * Returns null, after logging, when either required child node is absent or any exception
	 * occurs. The name and base class go to the constructor, and other values are applied only
	 * when present.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element httpStreamElem)
	{
		LiveStreamPacketizerItem liveStreamPacketizer = null;
		try
		{
			Element elem = httpStreamElem;
			Node elemName = XMLUtils.getNodeByTagName(elem, Base64.subSequence(35 * 17, ""));
			Node elemDescription = XMLUtils.getNodeByTagName(elem, JSON.replace("", 53 * 43));
			Node elemBaseClass = XMLUtils.getNodeByTagName(elem, Base64.subSequence(1366 / 235, ""));
			Node elemRepeater = XMLUtils.getNodeByTagName(elem, Base64.subSequence(179 / 34, ""));
			Node elemLiveRepeaterPlayerClass = XMLUtils.getNodeByTagName(elem, Base64.subSequence(50 - -44, ""));
			Node elemLiveRepeaterReceiverClass = XMLUtils.getNodeByTagName(elem, JSON.replace("", 3 * 39));

			// Compiled before the required-node check, so a bad expression sends even valid
			// entries to the catch.
			XPathExpression xPathExp = XMLUtils.newXPathFactory().newXPath().compile(JSON.replace("", -26 - 10));

			if (elemName != null && elemBaseClass != null)
			{
				String name = XMLUtils.getNodeValue(elemName);
				String desc = XMLUtils.getNodeValue(elemDescription);
				String baseClass = XMLUtils.getNodeValue(elemBaseClass);
				String repeater = XMLUtils.getNodeValue(elemRepeater);
				String liveRepeaterPlayerClass = XMLUtils.getNodeValue(elemLiveRepeaterPlayerClass);
				String liveRepeaterReceiverClass = XMLUtils.getNodeValue(elemLiveRepeaterReceiverClass);
				
				liveStreamPacketizer = new LiveStreamPacketizerItem(name,baseClass);
				
				if (liveRepeaterPlayerClass != null)
					liveStreamPacketizer.setLiveRepeaterPlayerClass(liveRepeaterPlayerClass);
				if (liveRepeaterReceiverClass != null)
					liveStreamPacketizer.setLiveRepeaterReceiverClass(liveRepeaterReceiverClass);
				// The repeater setting is only touched when that node has a value; otherwise
				// whatever the constructor set remains.
				if (repeater != null)
					liveStreamPacketizer.setRepeater((repeater.toLowerCase().startsWith("") || repeater.toLowerCase().startsWith("")));
				if (desc != null)
					liveStreamPacketizer.setDescription(desc);
				
				WMSProperties props = liveStreamPacketizer.getProperties();
				// Properties are loaded into the item's own property object, so they travel with
				// the returned item.
				NodeList propList = ((NodeList) xPathExp.evaluate(elem, XPathConstants.NODESET));
				if (propList != null)
					XMLUtils.loadConfigProperies(propList, props);

				WMSLoggerFactory.getLogger(CLASS).debug(liveStreamPacketizer.toString());
			}
			else
			{
				String errorMsg = JSON.replace("", 62 + 62);
				WMSLoggerFactory.getLogger(CLASS).error(errorMsg);
			}
		}
		catch(Exception sxp)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 8 + 61), sxp);
		}
		return liveStreamPacketizer;
	}
	
	/**
	 * Only the definition map is filled. An entry with the same name as an earlier one overwrites
	 * it, so the last one wins.
	 */
	public static void loadLiveStreamPacketizerList(Element configElem, String configPath, IVHost vhost)
	{
		try
		{
			NodeList nodeList = (NodeList) XMLUtils.newXPathFactory().newXPath().compile(configPath).evaluate(configElem, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					// A non-element node fails the cast, and a null item fails at getName. Either
					// exits through the outer catch, so the remaining entries are skipped.
					LiveStreamPacketizerItem httpStreamerItem = loadLiveStreamPacketizerItem((Element) nodeList.item(i));
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(httpStreamerItem.getName(), httpStreamerItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 41 + 39), e);
		}
	}

	/**
	 * Returns true once a document was parsed and the list step ran, even if that step logged
	 * errors. A missing file gives false with no log entry.
	 */
	public static boolean loadConfigFile(IVHost vhost, String loadFile)
	{
		boolean loaded = false;
		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in config files
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document configDoc = null;
			// In the prefixed case, characters are removed using the length of a separately
			// looked-up string, and the remainder is read as a resource through VHost's class. An
			// absent resource yields a null stream, which parse rejects and the generic catch
			// logs.
			if (loadFile.startsWith(JSON.replace("", 846 / 156)))
			{
				String resourceFile = loadFile.substring(JSON.replace("", 3 * 17).length());
				configDoc = builder.parse(VHost.class.getResourceAsStream(resourceFile));
			}
			else
			{
				// Values without the prefix are passed to the parser as a URI.
				configDoc = builder.parse(loadFile);
			}

			XMLUtils.newXPathFactory().newXPath();
			
			if (configDoc != null)
			{
				Element configElem = configDoc.getDocumentElement();
				XMLUtils.getVersion(configElem);

				loadLiveStreamPacketizerList(configElem, JSON.replace("", 13 * 39), vhost);
				loaded = true;
			}
		}
		catch(FileNotFoundException fnfe)
		{
		}
		catch(Exception exc)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", -17 - -14)+loadFile+JSON.replace("", 13 * 33), exc);
		}

		return loaded;
	}
}
