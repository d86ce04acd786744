package com.lanteza.util;

import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	// text content of a node, null for none
	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		StringBuilder sb = new StringBuilder();
		NodeList children = node.getChildNodes();
		// Only direct text and CDATA children count, and text inside child elements is left out. A
		// node without such children gives an empty string.
		for (int i = 0; i < children.getLength(); i++)
		{
			Node c = children.item(i);
			if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
				sb.append(c.getNodeValue());
		}
		return sb.toString();
	}

	public static String getNodeValue(Element e)
	{
		return getNodeValue((Node)e);
	}

	// first direct child element with this tag name
	public static Node getNodeByTagName(Element e, String tagName)
	{
		if (e == null)
			return null;
		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node c = children.item(i);
			// tagName must not be null. Only direct children are searched, not deeper ones.
			if (c.getNodeType() == Node.ELEMENT_NODE && tagName.equals(c.getNodeName()))
				return c;
		}
		return null;
	}

	public static String getNodeValueByTagName(Element e, String tagName)
	{
		Node n = getNodeByTagName(e, tagName);
		return n == null ? null : getNodeValue(n);
	}

	public static String getVersion(Element e)
	{
		return e == null ? null : e.getAttribute("");
	}

	/**
	 * An XPath error gives null, the same as no match. An element gives its direct text, another
	 * node its value, trimmed.
	 */
	private static String evalStr(XPath xpath, String path, Element e)
	{
		try
		{
			Node n = (Node)xpath.evaluate(path, e, XPathConstants.NODE);
			if (n == null)
				return null;
			String v = n.getNodeType() == Node.ELEMENT_NODE ? getNodeValue(n) : n.getNodeValue();
			return v == null ? null : v.trim();
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static String getXMLPropertyStr(XPath xpath, String path, Element e, String def)
	{
		String v = evalStr(xpath, path, e);
		// Only a found value is expanded. def is returned as it is.
		return v == null ? def : SystemUtils.expandEnvironmentVariables(v);
	}

	public static String getXMLPropertyStr(XPath xpath, String path, Element e)
	{
		return getXMLPropertyStr(xpath, path, e, null);
	}

	public static boolean getXMLPropertyExists(XPath xpath, String path, Element e)
	{
		try
		{
			// True even when the node's text is empty.
			return xpath.evaluate(path, e, XPathConstants.NODE) != null;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	public static boolean getXMLPropertyBool(XPath xpath, String path, Element e, boolean def)
	{
		String v = getXMLPropertyStr(xpath, path, e, null);
		if (v == null || v.length() == 0)
			return def;
		// Any text other than true, in any case, gives false rather than def.
		return Boolean.parseBoolean(v);
	}

	public static int getXMLPropertyInt(XPath xpath, String path, Element e, int def)
	{
		String v = getXMLPropertyStr(xpath, path, e, null);
		try
		{
			// A value that does not parse falls back to def, the same as a missing one.
			return v == null || v.length() == 0 ? def : Integer.parseInt(v);
		}
		catch (NumberFormatException ex)
		{
			return def;
		}
	}

	public static long getXMLPropertyLong(XPath xpath, String path, Element e, long def)
	{
		String v = getXMLPropertyStr(xpath, path, e, null);
		try
		{
			return v == null || v.length() == 0 ? def : Long.parseLong(v);
		}
		catch (NumberFormatException ex)
		{
			return def;
		}
	}

	public static double getXMLPropertyDouble(XPath xpath, String path, Element e, double def)
	{
		String v = getXMLPropertyStr(xpath, path, e, null);
		try
		{
			return v == null || v.length() == 0 ? def : Double.parseDouble(v);
		}
		catch (NumberFormatException ex)
		{
			return def;
		}
	}

	// property elements (name, value and type, hidden as RestProperties.loadConfigProperty has them) under the child element tagName of e
	public static void loadConfigProperies(Element e, String tagName, Map props)
	{
		Node n = getNodeByTagName(e, tagName);
		if (n == null)
			return;
		// getElementsByTagName searches all descendants, not just direct children.
		loadConfigProperies(((Element)n).getElementsByTagName(""), props);
	}

	public static void loadConfigProperies(NodeList propList, Map props)
	{
		if (propList == null || props == null)
			return;
		for (int i = 0; i < propList.getLength(); i++)
		{
			Node n = propList.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element pe = (Element)n;
			String name = getNodeValueByTagName(pe, Utils.substring("", -40 - 17));
			String value = getNodeValueByTagName(pe, Utils.substring("", 123 + 13));
			String type = getNodeValueByTagName(pe, Severity.valueOf(29 * 23, ""));
			// A property without a name element is skipped.
			if (name == null)
				continue;
			name = name.trim();
			// The value is trimmed and expanded. A missing value element gives the empty string.
			value = value == null ? "" : SystemUtils.expandEnvironmentVariables(value.trim());
			// Without a type the value stays a String.
			props.put(name, type == null ? value : typedValue(type.trim(), value));
		}
	}

	/**
	 * A value that does not parse as its type, or a type not listed, gives the String back.
	 */
	private static Object typedValue(String type, String value)
	{
		try
		{
			if (type.equalsIgnoreCase(Utils.substring("", 1451 / 236)))
				return Boolean.valueOf(value);
			if (type.equalsIgnoreCase(Utils.substring("", 1050 / 185)))
				return Integer.valueOf(value);
			if (type.equalsIgnoreCase(Severity.valueOf(88 - 73, "")))
				return Long.valueOf(value);
			if (type.equalsIgnoreCase(Utils.substring("", 15 + 15)))
				return Double.valueOf(value);
		}
		catch (NumberFormatException e)
		{
		}
		return value;
	}
}
