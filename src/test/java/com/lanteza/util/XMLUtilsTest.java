package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.junit.Test;
import org.w3c.dom.Element;

public class XMLUtilsTest
{
	@Test
	public void readsValuesByXPathAndExpandsVariables() throws Exception
	{
		// property lists and the version attribute are read under hidden names: nothing of them is loaded
		String xml = "<Root><Port>1935</Port></Root>";
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		assertEquals(1935, XMLUtils.getXMLPropertyInt(xpath, "/Root/Port", root, 0));
		// A path that matches nothing gives the default that was passed in, here 7.
		assertEquals(7, XMLUtils.getXMLPropertyInt(xpath, "/Root/Missing", root, 7));
		System.setProperty("dir", "/srv");
		// The variable is read from the system property set above, so ${dir} becomes /srv.
		assertEquals("/srv/content", SystemUtils.expandEnvironmentVariables("${dir}/content"));
		// A name with no value stays as written.
		assertEquals("${unknown}", SystemUtils.expandEnvironmentVariables("${unknown}"));
	}
}
