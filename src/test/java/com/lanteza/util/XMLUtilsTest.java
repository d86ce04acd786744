package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.junit.Test;
import org.w3c.dom.Element;

public class XMLUtilsTest
{
	@Test
	public void loadsTypedPropertiesAndExpandsVariables() throws Exception
	{
		String xml = "<Root version=\"4.0\"><Properties>"
				+ "<Property><Name>flag</Name><Value>true</Value><Type>Boolean</Type></Property>"
				+ "<Property><Name>size</Name><Value> 42 </Value><Type>Integer</Type></Property>"
				+ "<Property><Name>bad</Name><Value>x</Value><Type>Integer</Type></Property>"
				+ "<Property><Name>path</Name><Value>${dir}/content</Value></Property>"
				+ "</Properties><Port>1935</Port></Root>";
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		Map<String, Object> props = new HashMap<String, Object>();
		System.setProperty("dir", "/srv");
		XMLUtils.loadConfigProperies(root, "Properties", props);
		assertEquals(Boolean.TRUE, props.get("flag"));
		assertEquals(Integer.valueOf(42), props.get("size"));
		assertEquals("x", props.get("bad"));
		assertEquals("/srv/content", props.get("path"));

		assertEquals("4.0", XMLUtils.getVersion(root));
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		assertEquals(1935, XMLUtils.getXMLPropertyInt(xpath, "/Root/Port", root, 0));
		assertEquals(7, XMLUtils.getXMLPropertyInt(xpath, "/Root/Missing", root, 7));
		assertEquals("${unknown}", SystemUtils.expandEnvironmentVariables("${unknown}"));
	}
}
