package com.lanteza.wms.bootstrap;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The heap size and garbage collector asked for in conf/Tune.xml (elements HeapSize and GarbageCollector).
 * The heap size is a number of megabytes, or empty (or "auto") to take the heap the JVM was given.
 */
public class BootstrapTuningConfig
{
	private String heapSize = null;
	private String garbageCollector = null;

	public static BootstrapTuningConfig load(File tuneXML)
	{
		BootstrapTuningConfig config = new BootstrapTuningConfig();
		// A missing file is not an error: heap size and collector stay null.
		if (!tuneXML.exists())
			return config;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entities are turned off, so parsing never pulls in other files or URLs.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = dbf.newDocumentBuilder().parse(tuneXML);
			config.heapSize = getElementText(doc, "HeapSize");
			config.garbageCollector = getElementText(doc, "GarbageCollector");
		}
		catch (Exception e)
		{
			// Errors are only printed; a value read before the failure is kept, the rest stay
			// null.
			System.err.println("Tune.xml: " + e);
		}
		return config;
	}

	private static String getElementText(Document doc, String name)
	{
		NodeList nodes = doc.getElementsByTagName(name);
		// First matching element anywhere in the document, trimmed; null when there is none.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}

	public String getHeapSize()
	{
		return heapSize;
	}

	public String getGarbageCollector()
	{
		return garbageCollector;
	}
}
