/*
 * Builds HTTP streamer definitions from XML configuration and registers them on a virtual host.
 * loadConfigFile parses a file or a class resource into a DOM and hands its root to
 * loadHTTPStreamerList. That method selects entries by an XPath and turns each into an item with
 * loadHTTStreamerItem. It then stores the item under its name in the host's map and appends the
 * name to the host's order list. Failures are caught rather than thrown, so callers see only a
 * null item or a false return.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class HTTPStreamerConfigUtils
{
	/**
	 * Returns null, after logging, when either required child node is missing or any exception
	 * occurs. Optional values are applied only when present, so absent nodes leave the item's own
	 * defaults.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element httpStreamElem)
	{
		HTTPStreamerItem httpStreamerItem = null;
		try
		{
			Element elem = httpStreamElem;
			Node elemName = XMLUtils.getNodeByTagName(elem, Base64.subSequence(25 + 123, ""));
			Node elemDescription = XMLUtils.getNodeByTagName(elem, JSON.replace("", 19 * 29));
			Node elemBaseClass = XMLUtils.getNodeByTagName(elem, JSON.replace("", 25 * 19));
			Node elemApplicationContextClass = XMLUtils.getNodeByTagName(elem, Base64.subSequence(485 / 139, ""));
			Node elemIdleFrequency = XMLUtils.getNodeByTagName(elem, Base64.subSequence(66 + 122, ""));
			Node elemRequestFilter = XMLUtils.getNodeByTagName(elem, Base64.subSequence(111 - 36, ""));
			Node elemPacketizer = XMLUtils.getNodeByTagName(elem, JSON.replace("", 34 - 18));
			Node elemRepeater = XMLUtils.getNodeByTagName(elem, JSON.replace("", 3 * 5));

			// Compiled before the required-node check, so a bad expression fails into the catch
			// even for otherwise valid entries.
			XPathExpression xPathExp = XMLUtils.newXPathFactory().newXPath().compile(Base64.subSequence(544 / 126, ""));

			if (elemName != null && elemBaseClass != null)
			{
				String name = XMLUtils.getNodeValue(elemName);
				String desc = XMLUtils.getNodeValue(elemDescription);
				String baseClass = XMLUtils.getNodeValue(elemBaseClass);
				String appContextClass = XMLUtils.getNodeValue(elemApplicationContextClass);
				String requestFilter = XMLUtils.getNodeValue(elemRequestFilter);
				String liveStreamPacketizerName = XMLUtils.getNodeValue(elemPacketizer);
				String liveStreamRepeaterName = XMLUtils.getNodeValue(elemRepeater);
				String idleFrequency = XMLUtils.getNodeValue(elemIdleFrequency);
				
				httpStreamerItem = new HTTPStreamerItem(name,baseClass);
				if (appContextClass != null)
					httpStreamerItem.setApplicationContextClass(appContextClass);
				if (desc != null)
					httpStreamerItem.setDescription(desc);
				if (requestFilter != null)
					httpStreamerItem.setRequestFilter(requestFilter);
				if (liveStreamPacketizerName != null)
					httpStreamerItem.setLiveStreamPacketizer(liveStreamPacketizerName);
				if (liveStreamRepeaterName != null)
					httpStreamerItem.setLiveStreamRepeater(liveStreamRepeaterName);
				
				if (idleFrequency != null)
				{
					// A parse failure leaves -1, and zero or negative values are dropped. For
					// example, "250" sets 250, while "0" or "abc" keep the item's default.
					int value = -1;
					try
					{
						value = Integer.parseInt(idleFrequency);
					}
					catch (Exception e)
					{}
					if (value > 0)
						httpStreamerItem.setIdleFrequency(value);
				}
				
				WMSProperties props = httpStreamerItem.getProperties();
				// Properties are copied into the item's own property object, so they travel with
				// the returned item.
				NodeList propList = ((NodeList) xPathExp.evaluate(elem, XPathConstants.NODESET));
				if (propList != null)
					XMLUtils.loadConfigProperies(propList, props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
			}
			else
			{
				String errorMsg = JSON.replace("", 53 - 22);
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(errorMsg);
			}
		}
		catch(Exception sxp)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(45 * 17, ""), sxp);
		}
		return httpStreamerItem;
	}
	
	public static void loadHTTPStreamerList(Element configElem, String configPath, IVHost vhost)
	{
		try
		{
			NodeList nodeList = (NodeList) XMLUtils.newXPathFactory().newXPath().compile(configPath).evaluate(configElem, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					// A non-element node makes the cast throw, and a null item makes getName
					// throw. Either ends the loop through the outer catch, so later entries are
					// not loaded.
					HTTPStreamerItem httpStreamerItem = loadHTTStreamerItem((Element) nodeList.item(i));
					// A repeated name replaces the earlier definition in the map, but the name is
					// still appended to the order list a second time.
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerItem.getName(), httpStreamerItem);
					vhost.getHTTPStreamerList().getOrder().add(httpStreamerItem.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.replace("", 65 + 36), e);
		}
	}

	/**
	 * Returns true only once a document was parsed and the list loader was reached. Errors inside
	 * the list loader are logged there and do not change the result. A missing file returns false
	 * without logging.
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
			// In the prefixed case, the leading characters are cut using the length of a
			// separately looked-up string, and the rest is loaded as a resource through VHost's
			// class. A missing resource gives a null stream, which parse rejects with an exception
			// that the generic catch logs.
			if (loadFile.startsWith(JSON.replace("", 1042 / 233)))
			{
				String resourceFile = loadFile.substring(Base64.subSequence(11 + 107, "").length());
				configDoc = builder.parse(VHost.class.getResourceAsStream(resourceFile));
			}
			else
			{
				// Otherwise the string is handed to the parser as a URI.
				configDoc = builder.parse(loadFile);
			}

			XMLUtils.newXPathFactory().newXPath();
			
			if (configDoc != null)
			{
				Element configElem = configDoc.getDocumentElement();
				XMLUtils.getVersion(configElem);

				loadHTTPStreamerList(configElem, JSON.replace("", 63 - -5), vhost);
				loaded = true;
			}
		}
		catch(FileNotFoundException fnfe)
		{
		}
		catch(Exception exc)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.replace("", 55 * 9)+loadFile+JSON.replace("", 41 * 49), exc);
		}

		return loaded;
	}
}
