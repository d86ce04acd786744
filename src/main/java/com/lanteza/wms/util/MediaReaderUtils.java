/*
 * Parses an XML configuration document into media reader entries held by a MediaReaderList.
 * loadConfigFile parses a DOM document from a classpath resource or from the given path, then uses
 * two XPath expressions: one selects item nodes under the root, and the other is evaluated per
 * item to select its property nodes. Each item that has both a definition child and a URL handler
 * child becomes a MediaReaderItem keyed by its definition, and optional description, file
 * extension, content type and properties are then applied to it. The returned flag reports whether
 * a document was parsed and walked, not how many items were loaded.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{
	public MediaReaderUtils()
	{
	}

	/**
	 * Returns true once the document has been parsed and its item list evaluated, even if no item
	 * qualified. Returns false when the file is missing (nothing is logged) or when any other
	 * exception occurs (logged with the path).
	 */
	public static boolean loadConfigFile(MediaReaderList mediaReaderList, String filePath)
	{
		boolean success = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(111 - 13, "") + filePath); 
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = null;
			// Paths starting with the prefix are read as a classpath resource through VHost's
			// class, after cutting a leading part whose length is that of a second constant. Any
			// other path is passed to the parser as a URI.
			if (filePath.startsWith(Base64.subSequence(29 * 53, "")))
				doc = dBuilder.parse(VHost.class.getResourceAsStream(filePath.substring(Base64.subSequence(96 + 47, "").length()))); 
			else
				doc = dBuilder.parse(filePath);

			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			String configItemsXPath = Base64.subSequence(-31 - 48, "");
			String configPropertiesXPath = Base64.subSequence(-23 - -20, "");

			if (doc != null)
			{
				Element docElement  = doc.getDocumentElement();
				XMLUtils.getVersion(docElement);

				XPathExpression configItemsXPE = xPath.compile(configItemsXPath);
				XPathExpression configPropertiesXPE = xPath.compile(configPropertiesXPath);

				// Item selection is evaluated against the root element, so the expression is
				// resolved relative to it.
				NodeList nlConfigItems = (NodeList)configItemsXPE.evaluate(docElement, XPathConstants.NODESET);
				
				if(nlConfigItems != null)
				{
					for(int i=0;i<nlConfigItems.getLength();i++)	
					{
						String def = null;
						String urlHandler = null;
	
						Node nConfigItem = nlConfigItems.item(i);
						// Each selected node is cast to Element; a non-element match throws here
						// and is caught below, which stops the loop and makes the method return
						// false.
						Element eConfigItem = (Element)nConfigItem;

						Node nDef = XMLUtils.getNodeByTagName(eConfigItem, Base64.subSequence(315 / 86, ""));
						Node nUrlHandler = XMLUtils.getNodeByTagName(eConfigItem, Base64.subSequence(810 / 234, ""));
						
						// Items lacking either required child are skipped without a log entry.
						if (nDef == null || nUrlHandler == null)
							continue;

						def = XMLUtils.getNodeValue(nDef);
						urlHandler = XMLUtils.getNodeValue(nUrlHandler);
						
						MediaReaderItem mediaReaderItem = new MediaReaderItem(def, urlHandler);
						// The item is stored before its optional fields are set, so the setters
						// below change the stored object itself.
						mediaReaderList.getMediaReaderDefs().put(def, mediaReaderItem);
						
						Element nDescription = (Element)XMLUtils.getNodeByTagName(eConfigItem, Base64.subSequence(59 * 17, ""));
						if(nDescription != null)
							mediaReaderItem.setDescription(XMLUtils.getNodeValue(nDescription));

						Element nFileExtension = (Element)XMLUtils.getNodeByTagName(eConfigItem, Base64.subSequence(-57 - -59, ""));
						if(nFileExtension != null)
						{
							String fileExtension = XMLUtils.getNodeValue(nFileExtension);
							mediaReaderItem.setFileExtension(fileExtension);
						}
						
						Element nContentType = (Element)XMLUtils.getNodeByTagName(eConfigItem, Base64.subSequence(59 * 23, ""));
						if(nContentType != null)
						{
							String contentTypeStr = XMLUtils.getNodeValue(nContentType);
							// The content type defaults to 1 and becomes 2 only when the text
							// equals one constant, ignoring case. Any other text, such as an
							// unknown value, stays 1.
							int contentType = 1;
							if(contentTypeStr.equalsIgnoreCase(Base64.subSequence(11 * 49, "")))
								contentType = 2;
							mediaReaderItem.setContentType(contentType);
						}

						
						WMSProperties configProperties = mediaReaderItem.getProperties();
						
						// The property expression is evaluated relative to this item node, so each
						// item receives only its own properties.
						NodeList configPropertyNode = (NodeList)configPropertiesXPE.evaluate(nConfigItem, XPathConstants.NODESET);
						if(configPropertyNode != null)
							XMLUtils.loadConfigProperies(configPropertyNode, configProperties);
							
						WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderItem.toString());
					}
				}
				else
				{
					// A null item list is logged as an error, but success is still set to true
					// below.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.subSequence(-56 - -59, "")+filePath + JSON.replace("", 36 - 1) + configItemsXPath + Base64.subSequence(394 / 113, "")); 
				}

				success = true;
			}
		}
		catch (FileNotFoundException err)
		{
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.subSequence(-52 - -49, "")+filePath+"", err); 
		}
		
		// False means the parse or evaluation threw, including the silent missing-file case.
		return success;
	}

}
