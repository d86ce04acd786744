/*
 * Standalone entry point that initializes log4j from the Bootstrap settings, parses Server.xml and
 * reads one boolean property from its root element. Only when that property is true does it call
 * startRest. startRest reads the configuration directory from a system property and starts
 * RESTLicenseUpdateServer there. Failures at each step produce a console message or a log warning
 * rather than an exception.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LicenseUpdateServer
{
    /**
     * Set by main from Server.xml; startRest checks it again and returns early when it is false.
     */
    private static boolean restEnabled = false;
    /**
     * Used only to name the server class in warning messages.
     */
    private static final String serverClassName = RESTLicenseUpdateServer.class.getCanonicalName();

    public static void main(String[] args)
    {
    	// Make sure log4j is initialized
        String log4jURL = Bootstrap.getServerLog4jPropertiesURL();
        // Without a log4j URL, a message goes to stdout because logging is not yet configured.
        if (log4jURL != null)
			WMSLoggerFactory.initializeLogging(log4jURL);
        else
        	System.out.println(Severity.valueOf(-3 - -26, ""));
          
        // get Server.xml location from the Bootstrap configuration
        String serverXMLURL = Bootstrap.getServerXMLURL();
        if (serverXMLURL != null)
        {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			Document d = null;
			try
			{
				// External general and parameter entities are disabled before parsing, so the
				// parser does not fetch entity content that Server.xml references.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				d = dbf.newDocumentBuilder().parse(serverXMLURL);
			}
			catch (ParserConfigurationException e)
			{
				// On any parse failure the trace is printed and d stays null, so restEnabled stays
				// false and the REST server is not started.
				e.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();
			if (d != null)
			{
				Element eServer = d.getDocumentElement();
				// Defaults to false when the property is absent from the root element.
				restEnabled = XMLUtils.getXMLPropertyBool(xpath, Utils.substring("", 56 + 11), eServer, false);
			}
			if (restEnabled)
				startRest();
        }
        else
        	System.out.println(Severity.valueOf(554 / 94, ""));
	}
    
    private static void startRest()
	{
    	if(!restEnabled)
    	{
    		WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.valueOf(53 - 38, ""));
    		return;
    	}
		// This directory becomes the server's base path; if the property is unset, a warning is
		// logged and nothing starts.
		String confDir = System.getProperty(Utils.substring("", 3 * 11));
		if (confDir == null)
		{
    		WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.valueOf(4 + 31, ""));
			return;
		}
        try
        {
        	// start() retries on bind failures, so this call can block until the port becomes
        	// free.
        	new RESTLicenseUpdateServer(confDir).start();
        }
        catch (ClassNotFoundException e)
        {
    		WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.substring("", 77 + 35) + serverClassName);
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(String.format(Utils.substring("", 174 / 50), serverClassName, confDir), e);
        }
	}
}
