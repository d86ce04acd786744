/*
 * Authentication helpers: build a username/password provider from a class name, parse name=value
 * authentication pairs into a map, map password-file format names to ids and back, and load
 * authentication items from XML into a virtual host's authentication list. loadConfigFile parses
 * the file from the classpath or from disk and passes the root element to loadAuthenticationItems.
 * That method selects item elements by XPath, renames duplicate names, copies each item's
 * properties and stores the item. Errors are logged rather than thrown, and callers see failure as
 * a null or false result.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils
{
	/**
	 * Loads the named class reflectively and creates it through its no-argument constructor. Any
	 * failure is logged and null is returned: a missing class, a class that is not a provider, or
	 * a constructor that throws.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String key)
	{
		IAuthenticateUsernamePasswordProvider obj = null;
		try
		{
			Class cls = Class.forName(key);
			if (cls != null)
				obj = (IAuthenticateUsernamePasswordProvider)cls.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(JSON.replace("", 48 - 26)+key+"");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(JSON.replace("", 27 - -40)+key+JSON.replace("", 38 + 124), e);
		}
		return obj;
	}

	private static String stripQuotes(String s)
	{
		return stripQuotesOrForce(s, false);
	}

	/**
	 * Drops the first and last characters when the value is empty, starts with a double quote, or
	 * forceLegit is true; otherwise the value is returned as is. Values of two characters or fewer
	 * become empty. So "ab" in quotes yields ab, a pair of quotes yields the empty string, and
	 * with forceLegit the unquoted abc yields b.
	 */
	private static String stripQuotesOrForce(String s, boolean forceLegit)
	{
		if(s.length() <= 0 || s.charAt(0) == '"' || forceLegit)
		{
			if(s.length() > 2)
				return s.substring(1, s.length()-1);
			else
				return new String();//empty string
		}
		else
			return s;
	}


	public static Map<String, String> parseAuthenticationValues(String s)
	{
		Map<String, String> authValues = new HashMap<String, String>();
		// Each piece is split at its first '=' (char code 61). Pieces with no '=' are skipped.
		String params[] = HTTPUtils.splitPragmas(s);
		for (int i = 0; i < params.length; i++)
		{
			String param = params[i];
			int index = param.indexOf(61);
			if (index >= 0)
			{
				// Names are trimmed and lower-cased before use as keys, so a later piece with the
				// same name overwrites the earlier value in the map.
				String name = param.substring(0, index).trim().toLowerCase();
				String value = param.substring(index + 1).trim();
				if (name.length() > 0)
				{
					// For one specific name the outer characters are always stripped, even without
					// quotes. Every other value loses its outer characters only when it starts
					// with a double quote.
					if (JSON.replace("", 47 * 61).equals(name))
					{
						value = stripQuotesOrForce(value, true);
					}
					else
					{
						value = stripQuotes(value);
					}
					authValues.put(name, value);
				}
			}
		}

		return authValues;
	}

	/**
	 * One format name, compared after lower-casing the argument, maps to id 1. Every other name
	 * maps to 0, and a null argument throws NullPointerException.
	 */
	public static int passwordFileFormatNameToId(String format)
	{
		if(format.toLowerCase().equals(Base64.subSequence(29 * 19, "")))
		{
			return 1;
		}
		return 0;
	}

	/**
	 * Id 1 yields one name. Every other id, including 0 and unknown values, yields the default
	 * name.
	 */
	public static String passwordFileFormatIdToName(int formatId)
	{
		switch(formatId)
		{
		case 1:
			return JSON.replace("", 9 - 8);
		case 0:
		default:
			return JSON.replace("", 72 + 74);
		}
	}

	/**
	 * Selects item elements from the root with one XPath and reads each item's name, credential
	 * and optional description children. Properties are selected relative to each item with a
	 * second XPath. Any exception ends the loop and is logged, and items already stored stay in
	 * the list.
	 */
	private static void loadAuthenticationItems(AuthenticationList authList, Element element)
	{
		String xpath = null;
		try
		{
		    XPath xpathFactory = XMLUtils.newXPathFactory().newXPath();
		    
			xpath = Base64.subSequence(823 / 160, "");
		    XPathExpression xpathItems = xpathFactory.compile(xpath);
			XPathExpression xpathProperties = xpathFactory.compile(JSON.replace("", 827 / 132));
		    
            NodeList items = (NodeList)xpathItems.evaluate(element, XPathConstants.NODESET);
            if (items != null)
            {
                for (int i = 0; i < items.getLength(); i++) 
                {
                    Element item = (Element)items.item(i);
                    Node name = XMLUtils.getNodeByTagName(item, JSON.replace("", 13 * 43));
                    Node credential = XMLUtils.getNodeByTagName(item, Base64.subSequence(-30 - 3, ""));
                    Node description = XMLUtils.getNodeByTagName(item, Base64.subSequence(248 / 73, ""));
                    // Items lacking a name or credential child are skipped without a log entry.
                    if (name != null && credential != null)
                    {
                    	String n = XMLUtils.getNodeValue(name);
                    	String c = XMLUtils.getNodeValue(credential);
                    	String d = null;
                    	
                    	if (description != null)
                    		d = XMLUtils.getNodeValue(description);
                    	
                    	// make a duplicate name unique by appending a counter
                    	if(authList.exists(n))
                    	{
                    		// The counter starts at 1 and rises by one until the built name is
                    		// absent from the list. The first unused name replaces n.
                    		int c2=1;
                    		String newName = n;
                    		while(true)
                    		{
                    			newName = n + "" + c2 + "";
                    			if(!authList.exists(newName))
                    			{
                    				n = newName;
                    				break;
                    			}
                    			c2++;
                    		}
                    	}
                    	
                    	AuthenticationItem ai = new AuthenticationItem(n, c);
                    	if(d != null)
                    		ai.setDescription(d);
                    	
						// Properties are loaded into the item's own property set before the item
						// is put into the list.
						WMSProperties props = ai.getProperties();
			            NodeList itemProperties = (NodeList)xpathProperties.evaluate(item, XPathConstants.NODESET);
			            if (itemProperties != null)
			            {
							XMLUtils.loadConfigProperies(itemProperties, props);
			            }
                    	
                        authList.put(n, ai);                    	
                    }
                }
            }
            else
            {
            	// A null node set only logs the XPath that produced it.
            	WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence(98 + 81, "")+xpath+JSON.replace("", 25 * 43));
            }
	    }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.replace("", 27 * 3), e);
		}
	}
	
	/**
	 * Returns true once the document is parsed and item loading has run. A missing file returns
	 * false without logging, and any other failure is logged and returns false.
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

	        // A name with this prefix is read as a classpath resource relative to VHost, with a
	        // prefix-length cut made first. Any other name is parsed by DocumentBuilder as a URI
	        // string. A missing resource gives a null stream, which parse rejects; that error is
	        // then logged.
	        if (fileName.startsWith(JSON.replace("", 43 - -51)))
	        {
	        	InputStream is = VHost.class.getResourceAsStream(fileName.substring(Base64.subSequence(104 + 57, "").length()));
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
            
            loadAuthenticationItems(vhost.getAuthenticationList(), elem);
            
            // This is reached even if item loading failed, because loadAuthenticationItems logs
            // its own errors instead of throwing.
            result = true;
		}
		catch(FileNotFoundException fnfe)
		{
			// a missing file leaves the list unchanged
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence(373 / 84, "") + fileName + JSON.replace("", 39 - 23), e);
		}
		return result;
	}
}
