package com.lanteza.wms.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.restlet.data.MediaType;
import org.restlet.representation.StringRepresentation;
import org.w3c.dom.Document;

import com.lanteza.wms.rest.vhosts.applications.ApplicationConfig;

/**
 * An application's settings written as a PUT does it: the JSON body becomes the config object and its
 * listed fields update the settings file's document. The file is parsed here with UTF-8 because
 * the code's charset name and file path separator are hidden strings (saveObjectToFile stops there).
 */
public class ApplicationSettingsWriteTest
{
	@Test
	public void putBodyUpdatesTheListedSettingsOfTheApplicationFile() throws Exception
	{
		// The file sits in a fresh temporary directory so runs do not share it.
		File file = new File(Files.createTempDirectory("app-settings").toFile(), "Application.xml");
		Files.write(file.toPath(), ("<Root version=\"1\"><Application><Name>live</Name><Description>old</Description>"
				+ "<ApplicationTimeout>60000</ApplicationTimeout><PingTimeout>12000</PingTimeout></Application></Root>").getBytes(StandardCharsets.UTF_8));

		// pingTimeout is sent but not listed in saveFieldList, so the file must keep 12000. The
		// number 30000 is written as the text "30000".
		String body = "{\"description\":\"camera one\",\"applicationTimeout\":30000,\"pingTimeout\":5,"
				+ "\"saveFieldList\":[\"description\",\"applicationTimeout\"]}";
		ConfigBase config = ConfigBase.getObject(new StringRepresentation(body, MediaType.APPLICATION_JSON), ApplicationConfig.class);
		// The file is parsed and never saved. The assertions read the document in memory.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		// updateXML returns true when it changed the document.
		assertTrue(config.updateXML(document));

		javax.xml.xpath.XPath xpath = XPathFactory.newInstance().newXPath();
		assertEquals("camera one", xpath.evaluate("/Root/Application/Description", document));
		assertEquals("30000", xpath.evaluate("/Root/Application/ApplicationTimeout", document));
		assertEquals("12000", xpath.evaluate("/Root/Application/PingTimeout", document));
		// Elements the body does not name stay as they were.
		assertEquals("live", xpath.evaluate("/Root/Application/Name", document));
	}
}
