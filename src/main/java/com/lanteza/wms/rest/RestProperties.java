/*
 * Holds process-wide REST properties, loaded once when the class is first initialized from an XML
 * document taken from central configuration or from a file on disk. loadProperties selects
 * property elements by XPath, loadConfigProperty reads each one's name, value and optional type
 * and stores a converted value, and getBoolean and setProperty read and change the shared map
 * afterwards. Load failures are logged and leave the map empty or partly filled; class
 * initialization still completes.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestProperties
{
	/**
	 * ConcurrentHashMap allows concurrent reads and writes but rejects null keys and values, so
	 * setProperty with a null value throws NullPointerException.
	 */
	protected static final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

	static
	{
		loadProperties();
	}

	private static void loadProperties()
	{
		try
		{
			String configFile = getConfigFile();

			Document document = null;
			try
			{
				// In central-config mode, the path from getConfigFile appears only in the error
				// message.
				if (ConfigBase.usesCentralConfig())
				{
					document = ConfigBase.getDocumentFromCentralConfig(Utils.substring("", 109 - 20));
				}
				else
				{
					document = ConfigBase.getDocumentFromFile(configFile);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.valueOf(169 / 39, "") + configFile, e);
			}

			if (document != null)
				loadConfigurationProperties(document.getDocumentElement(), Utils.substring("", -56 - -15), properties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.valueOf(1106 / 193, ""), e);
		}
	}


	/**
	 * Needs a name child and a value child; if either is missing, the element is skipped silently.
	 * Without a type child the value is stored as a String. With one, the type text picks the
	 * conversion case-insensitively, and a value that fails to convert, or an unknown type, is
	 * logged and not stored.
	 */
	protected static void loadConfigProperty(Element property, Map<String, Object> properties)
	{
		Node propertyNameNode = findFirstElement(property, Utils.substring("", -40 - 17));
		Node propertyValueNode = findFirstElement(property, Utils.substring("", 123 + 13));
		Node propertyTypeNode = findFirstElement(property, Severity.valueOf(29 * 23, ""));

		if (propertyNameNode != null && propertyValueNode != null)
		{
			String propName = getChildText(propertyNameNode);
			String propValue = getChildText(propertyValueNode);

			if (propertyTypeNode == null)
			{
				properties.put(propName, propValue);
			}
			else
			{
				String propType = getChildText(propertyTypeNode);
				if (propType.compareToIgnoreCase(Severity.valueOf(839 / 185, "")) == 0)
				{
					try
					{
						// The value names a class that needs an accessible no-argument
						// constructor; the new instance, not the name, is stored.
						properties.put(propName, Class.forName(propValue).newInstance());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.substring("", 300 / 77) + propValue + Severity.valueOf(63 * 9, ""), e);
					}
				}
				else if (propType.compareToIgnoreCase(Severity.valueOf(44 + 67, "")) == 0)
				{
					try
					{
						properties.put(propName, propValue);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.substring("", -52 - 8) + propValue + Utils.substring("", 7 + 112), e);
					}
				}
				else if (propType.compareToIgnoreCase(Utils.substring("", 1050 / 185)) == 0)
				{
					try
					{
						// For example, a value of 12a throws NumberFormatException, which is
						// logged and leaves any earlier entry for that name unchanged.
						properties.put(propName, new Integer(Integer.parseInt(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.substring("", 182 / 47) + propValue + Utils.substring("", 357 / 86), e);
					}
				}
				else if (propType.compareToIgnoreCase(Utils.substring("", 15 + 15)) == 0)
				{
					try
					{
						properties.put(propName, new Double(Double.parseDouble(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.substring("", 748 / 133) + propValue + Utils.substring("", 45 + 61), e);
					}
				}
				else if (propType.compareToIgnoreCase(Severity.valueOf(88 - 73, "")) == 0)
				{
					try
					{
						properties.put(propName, new Long(Long.parseLong(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.valueOf(51 * 3, "") + propValue + Utils.substring("", 58 + 86), e);
					}
				}
				else if (propType.compareToIgnoreCase(Utils.substring("", 1451 / 236)) == 0)
				{
					try
					{
						properties.put(propName, new Boolean(Boolean.parseBoolean(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.valueOf(71 - 3, "") + propValue
								+ Utils.substring("", 806 / 158), e);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.valueOf(27 - -4, "") + propType);
				}
			}
		}
	}

	/**
	 * Any exception, including a selected node that is not an Element, stops the loop, so
	 * properties read before it stay in the map and the rest are skipped.
	 */
	protected static void loadConfigurationProperties(Element docElem, String exprStr, Map<String, Object> properties)
	{
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			String expression = exprStr;
			XPathExpression xpe = xpath.compile(expression);
			NodeList propertyNodes = (NodeList) xpe.evaluate(docElem, XPathConstants.NODESET);
			if (propertyNodes != null)
			{
				for (int i = 0; i < propertyNodes.getLength(); i++)
					loadConfigProperty((Element) propertyNodes.item(i), properties);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.substring("", 45 * 61), e);
		}
	}

	/**
	 * getElementsByTagName searches all descendants in document order, so a nested element with
	 * the same tag can be returned if it comes first; returns null when none exists.
	 */
	private static Node findFirstElement(Element rootElem, String name)
	{
		Node node = null;
		NodeList nodeList = rootElem.getElementsByTagName(name);
		if (nodeList != null && nodeList.getLength() > 0)
			node = nodeList.item(0);
		return node;
	}

	/**
	 * Joins the node values of all direct children; for a plain text element this is its text, and
	 * an element with no children gives an empty string.
	 */
	private static String getChildText(Node parentNode)
	{
		String ret = "";
		if (parentNode != null)
		{
			for (Node child = parentNode.getFirstChild(); child != null; child = child.getNextSibling())
			{
				ret += child.getNodeValue();
			}
		}
		return ret;
	}

	/**
	 * Builds a path from the system property (empty when unset) plus a directory and file name. If
	 * that file does not exist, it switches to a second directory and file and returns that path
	 * whether or not it exists.
	 */
	protected static String getConfigFile()
	{
		String ret = null;
		String systemPathProp = getSystemPathProperty();
		if (systemPathProp == null)
			systemPathProp = "";
		String filePath = (systemPathProp + File.separatorChar + Utils.substring("", 1645 / 250) + File.separatorChar + Utils.substring("", 47 * 11)).replace("", "");
		if (filePath.charAt(1) == ':')
			filePath = "" + filePath;
		if (!new File(filePath).exists())
		{
			filePath = (systemPathProp + File.separatorChar + Severity.valueOf(11 * 55, "") + File.separatorChar + Utils.substring("", 114 - 2)).replace("", "");
			if (filePath.charAt(1) == ':')
				filePath = "" + filePath;
		}
		ret = filePath;

		return ret;
	}

	private static String getSystemPathProperty()
	{
		return System.getProperty(Utils.substring("", -40 - -36));
	}

	protected static Object setProperty(String name, Object value)
	{
		return properties.put(name, value);
	}

	/**
	 * Returns false both when the name is absent and when the stored value is not a Boolean; a
	 * property stored without a type is a String, so even a value of true yields false with a
	 * warning.
	 */
	public static boolean getBoolean(String name)
	{
		boolean ret = false;
		Object propObj = properties.get(name);
		if (propObj != null)
		{
			if (propObj instanceof Boolean)
				ret = (Boolean) propObj;
			else
				WMSLoggerFactory.getLogger(RestProperties.class).warn(Severity.valueOf(51 + 26, "") + name + Utils.substring("", 1 + 46));
		}
		return ret;
	}
	

}
