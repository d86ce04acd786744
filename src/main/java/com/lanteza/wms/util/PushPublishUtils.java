/*
 * Loads push-publish profile definitions from XML into a virtual host's PushPublishContext and
 * provides case-insensitive lookups in string maps. loadConfigFile parses either a file or a
 * classpath resource and selects profile nodes with XPath. For each valid profile, it builds one
 * flat string map from the optional properties element and the class-specific element, using the
 * two private flatten helpers, and stores the map under the lowercased class name. findMapString
 * and its two wrappers first resolve a key ignoring case through GetMapStringKey, then read or
 * remove it.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PushPublishUtils
{
	private static final Class<PushPublishUtils> logClass = PushPublishUtils.class;
    public final static String CLASSNAME = ""; 

    /**
     * Removes and returns the value whose key matches ignoring case, or returns null when nothing
     * matches. The map changes only when a match is found.
     */
    public static String removeMapString(HashMap<String, String> map, String key)
    {
		return findMapString(map, key, true);
    }

    public static String getMapString(HashMap<String, String> map, String key)
    {
		return findMapString(map, key, false);
    }
    
    /**
     * Works in two passes. The key is first resolved to its exact spelling in the map, then get or
     * remove runs on that spelling, because HashMap lookups are case sensitive. For example, the
     * key "Host" finds an entry stored as "host".
     */
    public static String findMapString(HashMap<String, String> map, String key, boolean remove)
    {
    	String foundKey = "";
    	String foundKeyResult = "";
    	
    	foundKey = GetMapStringKey(map.keySet(), key);
    	
		if (foundKey != null)
		{
			if (remove)
				foundKeyResult = map.remove(foundKey);
			else
				foundKeyResult = map.get(foundKey);
		}
		else
			foundKeyResult = null;
		
		return foundKeyResult;
    }

    /**
     * Returns the first key, in iteration order, that equals key ignoring case. If the set holds
     * several keys that differ only in case, which one is returned depends on HashMap order. A
     * null or empty key returns null without scanning the set.
     */
    public static String GetMapStringKey(Set<String> keySet, String key)
    {
    	String foundKey = null;
    	
		if(key == null || key.length() == 0)
			foundKey = null;
		else
		{
	    	for(String checkKey : keySet)
			{
				if (checkKey.equalsIgnoreCase(key))
				{
					foundKey = checkKey;
					break;
				}
			}
		}
    	return foundKey;
    }

    // Flattens nested element text into a map keyed by prefix + element name
    private static HashMap<String, String> flattenNodeValues(Node rootNode, String prefix)
    {
    	HashMap<String, String> returnValues = new HashMap<String, String>();
    	String nodeValue = "";

    	NodeList nodeList = rootNode.getChildNodes();
	    for(int i=0;i<nodeList.getLength();i++)
	    {
	    	Node rootSubNode = nodeList.item(i);
	    	
    		if (rootSubNode.getNodeType() == Node.ELEMENT_NODE)
    		{
		    	Element rootSubElement = (Element)rootSubNode;
		    	
		    	String nodeName = rootSubElement.getNodeName();
		    	// An element with more than one child node is treated as a container and recursed
		    	// into, with its name added to the prefix. Anything else is a leaf whose trimmed
		    	// text becomes the value. For example, <a><b>x</b></a> written on one line gives a
		    	// a single child, so x is stored under a key made from the prefix and a. The same
		    	// markup indented over several lines gives a three children (text, b, text), so
		    	// the method recurses and stores x under a key made from the prefix, a and b.
		    	if (rootSubElement.getChildNodes().getLength() > 1)
		    	{
		    		returnValues.putAll(flattenNodeValues(rootSubNode, prefix+nodeName+""));
		    	}
		    	else
		    	{
		    		nodeValue = rootSubElement.getTextContent();
		    		// A later duplicate of a key overwrites the earlier value, including values
		    		// merged in from recursion.
		    		returnValues.put(prefix+nodeName, nodeValue.trim());
		    	}
    		}
	    }
	            
    	return returnValues;
    }

    /**
     * Handles the top level like flattenNodeValues, with three differences for leaves: keys are
     * lowercased with the English locale, values are not trimmed, and names that match the pattern
     * are dropped. Nested containers are passed to flattenNodeValues, so their keys keep their
     * original case and their values are trimmed.
     */
    private static HashMap<String, String> flattenLowerCaseValues(Node rootNode, String prefix)
    {
    	HashMap<String, String> returnValues = new HashMap<String, String>();

    	NodeList nodeList = rootNode.getChildNodes();
	    for(int i=0;i<nodeList.getLength();i++)
	    {
	    	Node rootSubNode = nodeList.item(i);
	    	String nodeValue = "";
	    	
	    	if (rootSubNode.getNodeType() == Node.ELEMENT_NODE)
	    	{
		    	Element rootSubElement = (Element)rootSubNode;
		    	
		    	String nodeName = rootSubElement.getNodeName();
		    	if (rootSubElement.getChildNodes().getLength() > 1)
		    	{
		    		returnValues.putAll(flattenNodeValues(rootSubNode, prefix+nodeName+""));
		    	}
		    	else
		    	{
		    		nodeValue = rootSubElement.getTextContent();
		    		// The name is lowercased before matching, so the pattern only ever sees
		    		// lower-case names.
		    		if (!nodeName.toLowerCase().matches(com.lanteza.util.Base64.subSequence(6+116,"")))
		    			returnValues.put((prefix+nodeName).toLowerCase(Locale.ENGLISH), nodeValue);
		    	}
	    	}
	    }
	            
    	return returnValues;
    }

    /**
     * Returns true only when the profile query and its loop finish without an exception. Profiles
     * that fail validation are skipped and do not affect the result. A missing file returns false
     * with nothing logged, while other parse errors are logged.
     */
    public static boolean loadConfigFile(IVHost vhost, String configFileName)
    {        
    	boolean success = false;
    	
    	try
        {
    	    PushPublishContext pushPublishContext = vhost.getPushPublishContext();
    	    
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document rootDoc = null;

		    // Names that carry this prefix have it stripped and are loaded from the classpath
		    // relative to VHost. Any other name goes to DocumentBuilder.parse(String), which
		    // treats it as a URI.
		    if (configFileName.startsWith(com.lanteza.util.JSON.replace("", 59-32)))
		    {
		    	rootDoc = builder.parse(VHost.class.getResourceAsStream(
		    	    configFileName.substring(com.lanteza.util.Base64.subSequence(1427/227,"").length())));
		    }
		    else
		    {
		    	rootDoc = builder.parse(configFileName);
		    }
		    
			XPathFactory xpathFactory = com.lanteza.util.XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
            
	        if (rootDoc != null)
	        {
		        Element rootElement = rootDoc.getDocumentElement();
		        String propsString = com.lanteza.util.JSON.replace("", 61*39);
		        
		        // This inner try logs and leaves the result false when XPath evaluation or profile
		        // handling throws. The outer catches cover reading and parsing.
		        try
		        {
	            	XPathExpression xpe_Profiles = xpath.compile(propsString);
	            	NodeList profileList = (NodeList)xpe_Profiles.evaluate(rootElement, XPathConstants.NODESET);
	            	if (profileList != null)
	            	{
		            	for(int i=0; i<profileList.getLength(); i++)
		            	{ 
		            		Node profileNode = profileList.item(i);
		            		if (profileNode == null)
		            			continue;
		            		
		    				Element profileElement = (Element)profileNode;
	            			
	            			// The class name is required. It is lowercased so that profile data is
	            			// keyed without regard to case.
	            			String className = com.lanteza.util.XMLUtils.getNodeValueByTagName(profileElement,com.lanteza.util.Base64.subSequence(29 - -3,""));
	            			
	            			if (className == null)
	            			{
            					WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.replace("", 17*17));
                                continue;
	            			}
	            			className = className.toLowerCase(Locale.ENGLISH);
	            			
	            			// propString is required, and it also forms the name of the
	            			// class-specific element looked up below.
	            			String propString = com.lanteza.util.XMLUtils.getNodeValueByTagName(profileElement,com.lanteza.util.Base64.subSequence(-12-38,""));
	            			
	            			if (propString == null)
	            			{
            					WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.replace("", 773/170) + className);
                                continue;
	            			}
        			
                            // This default is used when the profile has no properties element. If
                            // that element exists but has no description child, the value becomes
                            // null and null is stored later.
                            String profileDescriptionString = com.lanteza.util.JSON.replace("",55*55);

        					HashMap<String, String> classProfileProps = new HashMap<String, String>();
        					Element classProfilePropsElement = (Element)com.lanteza.util.XMLUtils.getNodeByTagName(profileElement, com.lanteza.util.JSON.replace("", 4 - -38));   
        					if (classProfilePropsElement != null)
        					{
                                profileDescriptionString = com.lanteza.util.XMLUtils.getNodeValueByTagName(classProfilePropsElement, com.lanteza.util.JSON.replace("", -22-37));   
                                if (profileDescriptionString != null)
                                    classProfileProps.putAll(flattenLowerCaseValues(classProfilePropsElement,profileDescriptionString+""));
        					}
        					
        					String descString = com.lanteza.util.XMLUtils.getNodeValueByTagName(profileElement,com.lanteza.util.Base64.subSequence(17 - -61,""));
        					if (descString == null)
        					{
        					    WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.subSequence(879/132,"") + className);
        					    continue;
        					}
        					descString = descString.trim();
        					
        					// The class element's name is propString plus a fixed suffix. A
        					// profile without this element is skipped silently, unlike the logged
        					// cases above.
        					Element classElement = (Element)com.lanteza.util.XMLUtils.getNodeByTagName(profileElement, propString+com.lanteza.util.JSON.replace("", -15 - -55));   
        					
        					if (classElement == null)
        					    continue;

        					// Entries from the class element are added after those from the
        					// properties element, so they win when a key clashes. The two fixed
        					// keys added next override both.
        					classProfileProps.putAll(flattenNodeValues(classElement, ""));
        					
        					classProfileProps.put(com.lanteza.util.JSON.replace("", 63 - -49),descString);
        					classProfileProps.put(com.lanteza.util.Base64.subSequence(1091/169,""),profileDescriptionString);
        					
        					pushPublishContext.putProfileData(className, classProfileProps);
		            	}
	            	}
	            	success = true;
		        }
		        catch (Exception e)
		        {
		            WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.replace("", -57-61) + e.toString(), e);
		        }
	        }
        }
        catch (FileNotFoundException e)
        {
        	success = false;
        }
        catch (Exception e)
        {
        	success = false;
            WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.replace("", 54-14) + configFileName + com.lanteza.util.JSON.replace("", -47 - -48)  + e.toString(), e);
        }
        
        return success;
    	
    }
}
