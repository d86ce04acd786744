/*
 * Reads a server XML configuration file and applies its settings to an IServer: thread pools,
 * command host port, JMX remote access, stream prefix, user agents, admin interface objects,
 * properties, listeners, UDP ports and the REST flag. loadConfigFile is the entry point; it calls
 * the other three methods and wraps all its work between tuneServerStart and tuneServerStop on the
 * server's tuning handler. The two listener loaders load a class by name, create it through its
 * no-argument constructor and register it. Failures are logged, never rethrown, so a bad file or
 * entry leaves the server partly configured rather than stopping startup.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	/**
	 * Takes the trimmed text of the first matching child of configElem as a fully qualified class
	 * name, instantiates it as an IServerNotify and adds it to this server; a missing element or
	 * an unloadable class only produces a log entry.
	 */
	public static void loadServerListener(IServer server, Element configElem)
	{
		try
		{
			Node listenerNode = XMLUtils.getNodeByTagName(configElem, JSON.replace("", 45 - 18));
			if (listenerNode != null)
			{
				String listenerClass = XMLUtils.getNodeValue(listenerNode).trim();
				try
				{
					// Class.forName throws ClassNotFoundException for an unknown name, and
					// newInstance plus the cast throw when there is no accessible no-argument
					// constructor or the class does not implement IServerNotify; all of these
					// reach the inner catch, which logs the class name.
					Class listenerObjClass = Class.forName(listenerClass);
					if (listenerObjClass != null)
					{
						IServerNotify serverListerner = (IServerNotify)listenerObjClass.newInstance();
						if (serverListerner != null)
							server.addServerListener(serverListerner);
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.replace("", -41 - 6) + listenerClass + JSON.replace("", 43 - 42));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.replace("", 33 - -17) + listenerClass + Base64.subSequence(409 / 66, ""));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence(39 * 13, "") + listenerClass + Base64.subSequence(21 * 33, ""), e);
				}
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.replace("", 559 / 114));
		}
		catch (Exception e)
		{
			// Catches anything thrown while locating or reading the listener element itself.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence(87 + 62, ""), e);
		}
	}

	/**
	 * Same lookup and instantiation as loadServerListener, but the IVHostNotify object is
	 * registered through the static VHostSingleton.addVHostListener, which takes no server
	 * argument.
	 */
	public static void loadVHostListener(Element configElem)
	{
		try
		{
			Node listenerNode = XMLUtils.getNodeByTagName(configElem, JSON.replace("", 45 - -2));
			if (listenerNode != null)
			{
				String listenerClass = XMLUtils.getNodeValue(listenerNode).trim();
				try
				{
					Class listenerObjClass = Class.forName(listenerClass);
					if (listenerObjClass != null)
					{
						IVHostNotify serverListerner = (IVHostNotify)listenerObjClass.newInstance();
						if (serverListerner != null)
							VHostSingleton.addVHostListener(serverListerner);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(-15 - 23, "") + listenerClass + Base64.subSequence(58 - -35, ""));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(46 - -41, "") + listenerClass + JSON.replace("", 356 / 56));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.replace("", 49 - -30) + listenerClass + Base64.subSequence(136 / 31, ""), e);
				}
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 17 * 45));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 23 * 17), e);
		}
	}

	/**
	 * Reads nine optional children of jmxConfigElem. Each setting is written only when its element
	 * exists, so absent elements keep whatever cfg already holds. Boolean flags are true when the
	 * lowercased text contains a fixed substring anywhere, and false otherwise.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig cfg, Element jmxConfigElem)
	{
		try
		{
			Node enabledElem = XMLUtils.getNodeByTagName(jmxConfigElem, Base64.subSequence(890 / 180, ""));
			Node ipAddressElem = XMLUtils.getNodeByTagName(jmxConfigElem, Base64.subSequence(31 - 60, ""));
			Node rmiConnectionPortElem = XMLUtils.getNodeByTagName(jmxConfigElem, Base64.subSequence(200 / 43, ""));
			Node rmiRegistryPortElem = XMLUtils.getNodeByTagName(jmxConfigElem, JSON.replace("", 159 / 45));
			Node rmiServerHostNameElem = XMLUtils.getNodeByTagName(jmxConfigElem, Base64.subSequence(1492 / 250, ""));

			// secure access parameters
			Node ssl = XMLUtils.getNodeByTagName(jmxConfigElem, Base64.subSequence(260 / 52, ""));
			Node authenticate = XMLUtils.getNodeByTagName(jmxConfigElem, Base64.subSequence(79 - 42, ""));
			Node passwordFile = XMLUtils.getNodeByTagName(jmxConfigElem, JSON.replace("", 124 + 97));
			Node accessFile = XMLUtils.getNodeByTagName(jmxConfigElem, Base64.subSequence(994 / 170, ""));
			
			if (enabledElem != null)
			{
				String enabledStr = XMLUtils.getNodeValue(enabledElem).toLowerCase();
				cfg.setEnabled(enabledStr.contains(Base64.subSequence(33 * 59, "")));
			}

			if (ssl != null)
			{
				String sslEnabledStr = XMLUtils.getNodeValue(ssl).toLowerCase();
				cfg.setSSL(sslEnabledStr.contains(JSON.replace("", 72 - 30)));
			}
			
			if (authenticate != null)
			{
				String authenticateStr = XMLUtils.getNodeValue(authenticate).toLowerCase();
				cfg.setAuthenticate(authenticateStr.contains(Base64.subSequence(528 / 96, "")));
			}
			
			// Parsing starts from the current port, so unparsable text is logged and the old value
			// is written back. For example, "8084" gives 8084, while " 8084" fails because
			// Integer.parseInt does not trim, and the previous port is kept.
			if (rmiConnectionPortElem != null)
			{
				String portStr = XMLUtils.getNodeValue(rmiConnectionPortElem);
				int port = cfg.getRmiConnectionPort();
				try
				{
					port = Integer.parseInt(portStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.replace("", 118 + 112) + portStr);
				}
				cfg.setRmiConnectionPort(port);
			}
			if (rmiRegistryPortElem != null)
			{
				String portStr = XMLUtils.getNodeValue(rmiRegistryPortElem);
				int port = cfg.getRmiRegistryPort();
				try
				{
					port = Integer.parseInt(portStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence(105 - 89, "") + portStr);
				}
				cfg.setRmiRegistryPort(port);
			}
			// Environment variables in file paths are expanded before the paths are stored; the
			// text is not trimmed.
			if (passwordFile != null)
				cfg.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFile)));
			if (accessFile != null)
				cfg.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFile)));
			if (ipAddressElem != null)
			{
				String ipAddressStr = XMLUtils.getNodeValue(ipAddressElem);
				// Unlike the host name below, an empty address is still stored, and a null value
				// from getNodeValue is passed to setIpAddress unchanged.
				if (ipAddressStr != null)
					ipAddressStr = SystemUtils.expandEnvironmentVariables(ipAddressStr);
				cfg.setIpAddress(ipAddressStr);
			}
			if (rmiServerHostNameElem != null)
			{
				String rmiServerHostNameStr = XMLUtils.getNodeValue(rmiServerHostNameElem);
				if (rmiServerHostNameStr != null)
				{
					rmiServerHostNameStr = SystemUtils.expandEnvironmentVariables(rmiServerHostNameStr);
					// An empty host name after expansion is ignored, leaving any earlier value in
					// place.
					if (rmiServerHostNameStr.length() > 0)
						cfg.setRmiServerHostName(rmiServerHostNameStr);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence(39 * 61, ""), e);
		}
	}

	/**
	 * Runs tuneServerStart, parses the file and applies each section in order, then runs
	 * tuneServerStop. Because tuneServerStop sits after the try/catch, it runs both on success and
	 * after a logged Exception.
	 */
	public static void loadConfigFile(IServer server, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.replace("", 53 * 45) + filePath);
		
		ServerTuningHandler tuningHandler = server.getTuningHandler();
		
		tuningHandler.tuneServerStart(server);
		
		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while reading the configuration file
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// setFeature throws ParserConfigurationException if the parser does not support a
			// feature; that lands in the outer catch and skips the whole file.
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();

			// DocumentBuilder.parse(String) treats its argument as a URI, so filePath is resolved
			// as a system identifier.
			Document doc = builder.parse(filePath);
			
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
	
			if (doc != null)
			{
				Element docElem = doc.getDocumentElement();

				XMLUtils.getVersion(docElem);
				
				// The single count is split between handler and transport pools by integer
				// division: 9 gives 4 and 4, and 1 gives 0 and 0.
				if (XMLUtils.getXMLPropertyExists(xpath, JSON.replace("", 74 + 5), docElem))
				{
					int cntThreadPools = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(5 * 53, ""), docElem, 0);
					
					server.setCoreHandlerPoolSize(cntThreadPools / 2);
					server.setCoreTransportPoolSize(cntThreadPools / 2);
				}
				else
				{
					// These defaults are used when the two properties are absent; both strings are
					// trimmed before the tuning handler sees them.
					String threadPoolTuneStr = Base64.subSequence(39 * 13, "");
					String handlerThreadPoolTuneStr = Base64.subSequence(9 * 49, "");
									
					threadPoolTuneStr = XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 3 * 59), docElem, threadPoolTuneStr);
					handlerThreadPoolTuneStr = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(32 - 5, ""), docElem, handlerThreadPoolTuneStr);
					
					tuningHandler.tuneServerThreadPools(server,threadPoolTuneStr.trim(),handlerThreadPoolTuneStr.trim());
				}
		
				// setup host port to use for look ups
				server.setCommandInterfaceHostPort( VHostUtils.loadHostPort(docElem, null, Base64.subSequence(173 / 50, "")) );
	
				// setup the properties for JMX RMI connection
				String jmxRemoteXpath = Base64.subSequence(53 * 17, "");
				// XPathConstants.NODE returns the first match or null. The cast to Server requires
				// that concrete type; any other IServer throws ClassCastException, which aborts
				// every later step through the outer catch.
				Node jmxRemoteTag = (Node)xpath.compile(jmxRemoteXpath).evaluate(docElem, XPathConstants.NODE);
				if (jmxRemoteTag != null)
					loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element) jmxRemoteTag);
	
				// Passing the current prefix as the default keeps it unchanged when the property
				// is absent.
				server.setDefaultStreamPrefix(XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", -55 - 32), docElem, server.getDefaultStreamPrefix()));
				
				// String.split takes a regular expression, and the resulting entries are not
				// trimmed.
				String userAgentsStr = XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 37 - -30), docElem, null);
				if (userAgentsStr != null)
					server.setUserAgents(userAgentsStr.split(Base64.subSequence(34 - 11, "")));
				
				String adminInterfaceObjects = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(2 + 33, ""), docElem, null);
				if (adminInterfaceObjects != null)
				{
					// The list is cleared only when the property exists, so the configured values
					// replace the old ones. Entries are trimmed and lowercased, and empty ones are
					// dropped: pieces " Foo " and "" give just "foo".
					String[] adminInterfaceObjectArray = adminInterfaceObjects.split(Base64.subSequence(50 - 40, ""));
					
					List<String> adminInterfaceObjectList = server.getAdminInterfaceObjectList();
					adminInterfaceObjectList.clear();
					
					for(int i=0;i<adminInterfaceObjectArray.length;i++)
					{
						String adminInterfaceObject = adminInterfaceObjectArray[i].trim().toLowerCase();
						if (adminInterfaceObject.length() > 0)
							adminInterfaceObjectList.add(adminInterfaceObject);
					}
				}
				XMLUtils.loadConfigProperies(docElem, JSON.replace("", 7 * 51), server.getProperties());
	
				String serverListenerXpath = Base64.subSequence(-48 - 30, "");

				// Each matching element is handled separately; a failing listener is logged inside
				// loadServerListener and the loop continues.
				NodeList listenerNodes = (NodeList) xpath.compile(serverListenerXpath).evaluate(docElem, XPathConstants.NODESET);
				if (listenerNodes != null)
				{
					for (int i = 0; i < listenerNodes.getLength(); i++)
						loadServerListener(server, (Element) listenerNodes.item(i));
				}

				String vhostListenerXpath = Base64.subSequence(50 - 38, "");

				NodeList vhostListenerNodes = (NodeList) xpath.compile(vhostListenerXpath).evaluate(docElem, XPathConstants.NODESET);
				if (vhostListenerNodes != null)
				{
					for (int i = 0; i < vhostListenerNodes.getLength(); i++)
						loadVHostListener((Element) vhostListenerNodes.item(i));
				}
				
				// The current manager values serve as defaults, so absent properties leave UDP
				// settings unchanged.
				UDPPortManager udpPortMgr = server.getUDPPortManager();
				udpPortMgr.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 836 / 229), docElem, udpPortMgr.getDatagramStartingPort()));
				udpPortMgr.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, Base64.subSequence(-13 - -14, ""), docElem, udpPortMgr.isDatagramPortSharing()));				
				XMLUtils.loadConfigProperies(docElem, JSON.replace("", -15 - -18), server.getManagerProperties());
				
				// The default is false, so a missing property switches REST off rather than
				// keeping the current state.
				server.setRestServerEnabled(XMLUtils.getXMLPropertyBool(xpath, JSON.replace("", 699 / 138), docElem, false));
			}
		}
		catch (Exception e)
		{
			// Settings applied before the failure stay in effect; everything after it is skipped.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence(43 * 7, "") + filePath+"", e);
		}
		
		// Closes the tuning bracket opened by tuneServerStart, whether or not parsing succeeded.
		tuningHandler.tuneServerStop(server);
	}

}
