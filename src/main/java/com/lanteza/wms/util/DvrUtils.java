/*
 * Loads DVR recorder and DVR store definitions from an XML file into a virtual host.
 * loadConfigFile parses the file and passes the root element to the two list loaders. Each loader
 * selects elements by its XPath, builds one item per element and puts it into the vhost's
 * definitions keyed by the item name. Each level catches and logs its own exceptions, so an item
 * that fails to build is left out while the others still load.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils
{
	public static final String CLASSNAME = "";
	/**
	 * Class used to get the logger for every message written here.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	
	/**
	 * Builds a store item from one element. A name child is required and the description child is
	 * optional. Properties matched by an XPath relative to the element go into the item's property
	 * set. Returns null, after logging, when the name is missing or anything throws.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element element)
	{
		DvrStoreItem dsi = null;
		try
		{
            Element item = element;
            Node name = XMLUtils.getNodeByTagName(item, Base64.subSequence(13 * 11, ""));
            Node description = XMLUtils.getNodeByTagName(item, Base64.subSequence(17 + 78, ""));

            XPath xpathFactory = XMLUtils.newXPathFactory().newXPath();
            
            XPathExpression xpathProperties = xpathFactory.compile(JSON.replace("", 349 / 88));

            if (name != null)
            {
            	String n = XMLUtils.getNodeValue(name);
            	String d = XMLUtils.getNodeValue(description);
            	
            	dsi = new DvrStoreItem(n);

            	if (d != null)
            		dsi.setDescription(d);

				WMSProperties props = dsi.getProperties();

				NodeList itemProperties = (NodeList)xpathProperties.evaluate(item, XPathConstants.NODESET);
	            if (itemProperties != null)
	            {
	            	XMLUtils.loadConfigProperies(itemProperties, props);
	            }

	            // The finished item is logged at debug level through its toString.
	            WMSLoggerFactory.getLogger(CLASS).debug(dsi.toString());
            }
            else
            {
            	WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 35 * 55));
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(548 / 132, ""), e);
		}
		return dsi;
	}

	/**
	 * Works like loadDvrStoreItem but also requires a stream child, whose value is passed to the
	 * constructor together with the name. If either is missing, an error is logged and null is
	 * returned.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element element)
	{
		DvrRecorderItem dri = null;
		try
		{
            Element item = element;
            Node name = XMLUtils.getNodeByTagName(item, JSON.replace("", 120 - 22));
            Node description = XMLUtils.getNodeByTagName(item, Base64.subSequence(49 - 21, ""));
            Node stream = XMLUtils.getNodeByTagName(item, JSON.replace("", 10 - -37));
        	
            XPath xpathFactory = XMLUtils.newXPathFactory().newXPath();
            
            XPathExpression xpathProperties = xpathFactory.compile(JSON.replace("", 1462 / 236));
            if (name != null && stream != null)
            {
            	String n = XMLUtils.getNodeValue(name);
            	String d = XMLUtils.getNodeValue(description);
            	String s = XMLUtils.getNodeValue(stream);
            	
            	dri = new DvrRecorderItem(n, s);

            	if (d != null)
            		dri.setDescription(d);

				WMSProperties props = dri.getProperties();

				NodeList itemProperties = (NodeList)xpathProperties.evaluate(item, XPathConstants.NODESET);
	            if (itemProperties != null)
	            {
	            	XMLUtils.loadConfigProperies(itemProperties, props);
	            }

	            WMSLoggerFactory.getLogger(CLASS).debug(dri.toString());
            }
            else
            {
            	WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 18 - 43));
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 41 - 58), e);
		}
		return dri;
	}

	/**
	 * Compiles the caller's XPath, evaluates it against element and stores each non-null recorder
	 * in the vhost's recorder definitions under its name. An exception ends the loop and is
	 * logged, and recorders stored before it remain.
	 */
	public static void loadDvrRecorderList(Element element, String xpathDvrRecorders, IVHost vhost)
	{
		try
		{
            XPath xpathFactory = XMLUtils.newXPathFactory().newXPath();
            

            XPathExpression xpathItems = xpathFactory.compile(xpathDvrRecorders);

            NodeList items = (NodeList)xpathItems.evaluate(element, XPathConstants.NODESET);
            if (items != null)
            {
                for (int i = 0; i < items.getLength(); i++) 
                {
                	// Each selected node is cast to Element, so a selected node of another kind
                	// throws and ends the loop.
                	DvrRecorderItem ri = loadDvrRecorderItem((Element)items.item(i));
                	if (ri != null)
                		vhost.getDvrRecorderList().getDvrRecorderDefs().put(ri.getName(), ri);
                }
            }
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 7 * 37), e);
		}
	}

	/**
	 * Follows the same flow as loadDvrRecorderList, but for store items, filling the vhost's store
	 * definitions.
	 */
	public static void loadDVRStoreList(Element element, String xpathDvrStores, IVHost vhost)
	{
		try
		{
            XPath xpathFactory = XMLUtils.newXPathFactory().newXPath();
            

            XPathExpression xpathItems = xpathFactory.compile(xpathDvrStores);

            NodeList items = (NodeList)xpathItems.evaluate(element, XPathConstants.NODESET);
            if (items != null)
            {
                for (int i = 0; i < items.getLength(); i++) 
                {
                	DvrStoreItem si = loadDvrStoreItem((Element)items.item(i));
                	if (si != null)
                		vhost.getDvrStoreList().getDvrStoreDefs().put(si.getName(), si);
                }
            }
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(49 + 62, ""), e);
		}
	}

	/**
	 * Returns true once both lists have been processed, even if some items were dropped with
	 * logged errors. A missing file returns false without logging, and any other parse failure is
	 * logged and returns false.
	 */
	public static boolean loadConfigFile(IVHost vhost, String fileName)
	{
		boolean result = false;
		try 
	    {
	        Document document = null;
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        // external entities are not resolved
	        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder db = dbf.newDocumentBuilder();

	        // A name with this prefix is read as a classpath resource relative to VHost. Any other
	        // name is parsed by DocumentBuilder as a URI string.
	        if (fileName.startsWith(JSON.replace("", 748 / 175)))
	        {
	        	InputStream is = VHost.class.getResourceAsStream(fileName.substring(JSON.replace("", 311 / 103).length()));
	        	document = db.parse(is);
	        }
	        else
	        {
				document = db.parse(fileName);
	        }

		    XMLUtils.newXPathFactory().newXPath();
            
	        if (document == null)
	        {
	            return result;
	        }

	        Element elem = document.getDocumentElement();
            XMLUtils.getVersion(elem);
            
            // Recorders are loaded before stores, and each is selected from the root by its own
            // XPath.
            loadDvrRecorderList(elem, JSON.replace("", 99 + 54), vhost);
            loadDVRStoreList(elem, Base64.subSequence(645 / 125, ""), vhost);

	        result = true;
		}
		catch(FileNotFoundException fnfe)
		{
			// a missing file leaves the lists unchanged
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 5 * 59)+fileName+Base64.subSequence(57 * 17, ""), e);
		}
		return result;
	}
}
