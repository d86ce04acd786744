package com.lanteza.wms.rest.vhosts.smilfiles;

import static org.junit.Assert.assertEquals;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SMILFileStreamConfigTest
{
	@Test
	public void savingKeepsTheSystemBitrate() throws Exception
	{
		SMILFileStreamConfig stream = new SMILFileStreamConfig();
		stream.setSystemBitrate("500000");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element video = doc.createElement("video");
		video.setAttribute("systemBitrate", "250000");
		doc.appendChild(video);

		stream.updateXML(doc);

		assertEquals("500000", video.getAttribute("systemBitrate"));
	}
}
