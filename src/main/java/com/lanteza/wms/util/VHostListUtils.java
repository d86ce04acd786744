/*
 * Reads a virtual-host XML configuration and merges each host entry into the shared map of a
 * VHostList. loadConfigFile parses the document with external entities and DTD loading turned off,
 * selects host elements with a compiled XPath expression, and reads a name, a directory and an
 * optional connection limit from each one. Entries are looked up or created by name under a lock
 * on the map. Each item is then reset, refilled outside the lock, and reported to the list as a
 * create or an update. Any exception stops the load and is logged together with the vHostXML
 * argument.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{

	/**
	 * vHostXML goes to DocumentBuilder.parse(String), which treats it as a URI to read from, not
	 * as XML text. Only hosts named in this document are reset and marked visited.
	 */
	public static void loadConfigFile(VHostList vhl, String vHostXML)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(-60 - 51, "")+vHostXML);

		try
		{

			Document domDocument = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not resolved
			try
			{
				// All three features share one try block, so if the parser rejects one of them,
				// the setFeature calls after it are skipped.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (ParserConfigurationException ignored)
			{
				// parser does not support these features
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			domDocument = db.parse(vHostXML);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			Map<String, VHostItem> vhostMap = vhl.getVHostMap();
			
			if (domDocument != null)
			{
				Element element = domDocument.getDocumentElement();
				XMLUtils.getVersion(element);

				XPathExpression vhostsExpr = xpath.compile(Base64.subSequence(564 / 98, ""));
				
				NodeList nodeVHosts = (NodeList)vhostsExpr.evaluate(element, XPathConstants.NODESET);
				if (nodeVHosts != null)
				{
					for (int i = 0; i < nodeVHosts.getLength(); ++i)
					{
						Element elemVHosts = (Element)nodeVHosts.item(i);

						Node vhostNameNode = XMLUtils.getNodeByTagName(elemVHosts, JSON.replace("", 55 * 27));
						Node vhostDirectoryNode = XMLUtils.getNodeByTagName(elemVHosts, Base64.subSequence(30 - -46, ""));
						Node vhostConnectionlimitNode = XMLUtils.getNodeByTagName(elemVHosts, JSON.replace("", -92 + 110));

						// An element lacking a name or directory node is logged as an error and
						// skipped, and the loop goes on to the next one; the connection limit is
						// optional.
						if (vhostNameNode != null && vhostDirectoryNode != null)
						{
							String vhostName = XMLUtils.getNodeValue(vhostNameNode);
							String vhostDirectory = XMLUtils.getNodeValue(vhostDirectoryNode);
							String strConnectionsLimit = null;
							if (vhostConnectionlimitNode != null)
								strConnectionsLimit = XMLUtils.getNodeValue(vhostConnectionlimitNode);

							
							VHostItem vhi = null;
							boolean isNewVHost = false;
							// Lookup and insert run together under the map's monitor, so
							// concurrent loads cannot create two items for one name; the item
							// itself is filled after the lock is released.
							synchronized(vhostMap)
							{
								vhi = vhostMap.get(vhostName);
								if (vhi == null)
								{
									isNewVHost = true;
									vhi = new VHostItem();
									vhostMap.put(vhostName,vhi);
								}
							}
							
							if (vhi != null)
							{
								// Existing items are reset and then refilled from this element;
								// when no limit node is present, the connection limit is left as
								// reset leaves it.
								vhi.reset();
								vhi.setVisited(true);
								vhi.setName(vhostName);
								if (strConnectionsLimit != null)
								{
									// Non-numeric text makes parseInt throw NumberFormatException,
									// which the outer catch handles, so any hosts after this one
									// are not loaded.
									vhi.setConnectionLimit(Integer.parseInt(strConnectionsLimit));
								}
								vhi.setConfigDir(SystemUtils.expandEnvironmentVariables(vhostDirectory));

								// Notification comes after every setter, so listeners receive a
								// fully populated item.
								if (isNewVHost)
								{
									vhl.notifyVHostItemCreate(vhi);
								}
								else
								{
									vhl.notifyVHostItemUpdate(vhi);
								}
							}

							WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhi.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.replace("", 87 + 2)+vHostXML+Base64.subSequence(55 + 124, ""));
						}
						
					}
				}

			}
		}
		catch (Exception e)
		{
			// Hosts processed before the failure stay in the map with their new values.
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.replace("", -22 - 46)+vHostXML+"", e);
		}
	}

}
