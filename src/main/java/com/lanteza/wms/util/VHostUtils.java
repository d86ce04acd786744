/*
 * Reads a virtual host's XML configuration and builds the runtime objects from it: host ports with
 * their socket, SSL and HTTP provider settings, HTTP streamer adapters, UDP datagram settings,
 * startup streams, caption character mappings and an MP3 tag map. loadConfigFile is the main entry
 * point. It parses the document and hands parts of it to loadHostPortList, loadHostPort,
 * loadHTTPStreamerAdapters, loadDatagramConfig and loadHostPortConfig. Processor and thread counts
 * go to the server's tuning handler between its tuneVHostStart and tuneVHostStop calls. Every
 * loader method catches Exception around its body and logs it, so a failure ends only the method
 * it happens in.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

/**
 * Has no fields; all state lives in the vhost, host port and config objects that callers pass in
 * and that these methods fill.
 */
public class VHostUtils 
{		
	public static void clearLoggingContext()
	{
        // The per-thread logging context is cleared only when the caller runs on a
        // VHostWorkerThread; on any other thread the method does nothing.
        Thread currentThread = Thread.currentThread();
        if (currentThread != null && currentThread instanceof VHostWorkerThread) 
        {
        	((VHostWorkerThread)Thread.currentThread()).clear();
        }
	}
	
// HTTP Providers
	public static void loadHTTPProvider(Element configElement, IVHost vhost, HostPort hostPort)
	{
		// Loads one HTTP provider from its XML element and attaches it to hostPort. A missing
		// class-name tag, or a value that is blank after trimming, makes the method return without
		// logging and without adding anything.
		try
		{
			// This XPath is used only for the IHTTPProvider2 lookups further down.
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			Node root = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(1139 / 177, ""));
			if(root != null)
			{
				String rootName = XMLUtils.getNodeValue(root);
				if(rootName != null)
				{
					rootName = rootName.trim();
					if(rootName.length()>0)
					{
						// Class.forName and newInstance need a loadable class with a public
						// no-argument constructor. A missing class, or one that does not implement
						// IHTTPProvider, throws; the outer catch logs it and the host port gets no
						// provider.
						Class<?> c = java.lang.Class.forName(rootName);
						if(c != null)
						{
							IHTTPProvider httpProvider = (IHTTPProvider) c.newInstance();
							if(httpProvider != null)
							{
								try
								{
									String defaultPrefix = JSON.replace("", 108 / 36);
									// Properties come from the element's property entries under a
									// fixed prefix and go into a fresh WMSProperties. A failure
									// here is logged, but the provider is still configured and
									// added below.
									WMSProperties props = new WMSProperties();
									XMLUtils.loadConfigProperies(configElement, defaultPrefix, props);
									httpProvider.setProperties(props);
								}
								catch(Exception e2)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(26 - -49, ""), e2);
								}

								// Request filters and authentication method are read by XPath with
								// the provider's current values as defaults, so an absent tag
								// keeps whatever the provider class set itself.
								if(httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence(9 * 43, ""), configElement, ((IHTTPProvider2)httpProvider).getRequestFilters()));
									((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence(13 * 55, ""), configElement, ((IHTTPProvider2)httpProvider).getAuthenticationMethod()));
								}

								// Registration comes before init(), and init() comes last, after
								// properties, filters, authentication method and registration.
								// Anything init reads from those must therefore already be set at
								// this point.
								hostPort.addHttpProvider(httpProvider);

								if(httpProvider instanceof IHTTPProvider2)
									((IHTTPProvider2)httpProvider).init();
	
							}
							else
								WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.replace("", 483 / 75)+rootName+Base64.subSequence(25 + 29, ""));
						}
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence(39 * 53, "")+rootName+Base64.subSequence(31 * 35, ""));
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 1187 / 196), e);
		}
	}

// UDPDatagramConfig
	public static void loadDatagramConfig(Element configElement, RTPUDPDatagramConfig datagramConfig) 
	{
		// Copies up to eight optional UDP socket settings from child tags into datagramConfig.
		// Each tag is handled on its own, and an absent tag leaves the config's existing value
		// untouched.
		try
		{
			Node reuseAddress = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(7 * 57, ""));
			Node multicastBindToAddress = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(19 + 91, ""));
			Node multicastInterfaceAddress = XMLUtils.getNodeByTagName(configElement, JSON.replace("", 39 * 53));
			Node receiveBufferSize = XMLUtils.getNodeByTagName(configElement, JSON.replace("", 33 * 21));
			Node sendBufferSize = XMLUtils.getNodeByTagName(configElement, JSON.replace("", 25 * 11));
			Node trafficClass = XMLUtils.getNodeByTagName(configElement, JSON.replace("", 58 + 32));
			Node multicastTimeout = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(-62 - 13, ""));
			Node maximumPacketSize = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(51 * 9, ""));
	        
			// These strings keep the raw text so that an error message can show exactly what was
			// in the file.
			String strReuseAddress = null;
			String strMulticastBindToAddress = null;
			String strMulticastInterfaceAddress = null;
			String strReceiveBufferSize = null;
			String strSendBufferSize = null;
			String strTrafficClass = null;
			String strMulticastTimeout = null;
			String strMaximumPacketSize = null;

			// Boolean.parseBoolean never throws. Any text other than "true", ignoring case, sets
			// false, and so does a missing value. The catch below therefore only guards the
			// setter.
			if (reuseAddress != null)
			{
				strReuseAddress = XMLUtils.getNodeValue(reuseAddress);
				try
				{
					datagramConfig.setReuseAddress(Boolean.parseBoolean(strReuseAddress));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 57 - -27)+strReuseAddress+JSON.replace("", 55 * 37), e);
				}			
			}

			if (multicastBindToAddress != null)
			{
				strMulticastBindToAddress = XMLUtils.getNodeValue(multicastBindToAddress);
				try
				{
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(strMulticastBindToAddress));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 11 * 61)+strMulticastBindToAddress+JSON.replace("", 47 - 7), e);
				}			
			}

			// The interface address is trimmed, and only a non-empty result is applied; a blank
			// tag is ignored without logging.
			if (multicastInterfaceAddress != null)
			{
				strMulticastInterfaceAddress = XMLUtils.getNodeValue(multicastInterfaceAddress);
				if(strMulticastInterfaceAddress != null)
				{
					strMulticastInterfaceAddress = strMulticastInterfaceAddress.trim();
					if(strMulticastInterfaceAddress.length()>0)
					{
						datagramConfig.setMulticastInterfaceAddress(strMulticastInterfaceAddress);
					}
				}			
			}

			// Integer.parseInt does not trim, so a value of " 65536" or "64k" throws
			// NumberFormatException. The raw text is logged, the setter is skipped and the
			// previous size stays, and the remaining settings are still read.
			if (receiveBufferSize != null)
			{
				strReceiveBufferSize = XMLUtils.getNodeValue(receiveBufferSize);
				try
				{
					datagramConfig.setReceiveBufferSize(Integer.parseInt(strReceiveBufferSize));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", -51 - -38)+strReceiveBufferSize+JSON.replace("", 3 - -40), e);
				}			
			}
			if (sendBufferSize != null)
			{
				strSendBufferSize = XMLUtils.getNodeValue(sendBufferSize);
				try
				{
					datagramConfig.setSendBufferSize(Integer.parseInt(strSendBufferSize));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 57 * 27)+strSendBufferSize+Base64.subSequence(7 + 34, ""), e);
				}			
			}
			if (trafficClass != null)
			{
				strTrafficClass = XMLUtils.getNodeValue(trafficClass);
				try
				{
					// Traffic class, multicast timeout and maximum packet size follow the same
					// rule: bad text is logged and that one setting is left unchanged.
					datagramConfig.setTrafficClass(Integer.parseInt(strTrafficClass));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(7 + 30, "")+strTrafficClass+Base64.subSequence(69 + 74, ""), e);
				}			
			}

			if (multicastTimeout != null)
			{
				strMulticastTimeout = XMLUtils.getNodeValue(multicastTimeout);
				try
				{
					datagramConfig.setMulticastTimeout(Integer.parseInt(strMulticastTimeout));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 451 / 90)+strMulticastTimeout+JSON.replace("", -1 - 47), e);
				}			
			}
			if (maximumPacketSize != null)
			{
				strMaximumPacketSize = XMLUtils.getNodeValue(maximumPacketSize);
				try
				{
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(strMaximumPacketSize));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(760 / 250, "")+strMaximumPacketSize+Base64.subSequence(37 * 33, ""), e);
				}			
			}
		}
		catch(Exception e)
		{
			// Reached only by a failure outside the per-setting catches, such as the tag lookups
			// themselves; settings already applied stay applied.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(1061 / 173, ""), e);
		}
	}

// Config
	public static void loadHostPortConfig(Element configElement, IVHost vhost, HostPortConfig hostPortConfig)
	{
		// Applies up to eleven optional TCP socket settings to hostPortConfig, in the same pattern
		// as loadDatagramConfig. Booleans go through Boolean.parseBoolean, so unparseable text
		// means false; integers go through Integer.parseInt, so unparseable text is logged and
		// skipped. The method serves a host port's own tuning element as well as the vhost-wide
		// net connection and media caster configs.
		try
		{
			Node reuseAddress = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(11 * 55, ""));
			Node receiveBufferSize = XMLUtils.getNodeByTagName(configElement, JSON.replace("", 254 / 77));
			Node readBufferSize = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(11 * 7, ""));
			Node sendBufferSize = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(20 + 82, ""));
			Node trafficClass = XMLUtils.getNodeByTagName(configElement, JSON.replace("", 53 - 60));
			Node keepAlive = XMLUtils.getNodeByTagName(configElement, JSON.replace("", 90 + 99));
			Node oobInline = XMLUtils.getNodeByTagName(configElement, JSON.replace("", 594 / 143));
			Node soLinger = XMLUtils.getNodeByTagName(configElement, JSON.replace("", 114 - 12));
			Node tcpNoDelay = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(29 + 97, ""));
			Node acceptorBackLog = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(7 - 45, ""));
			Node connectionTimeout = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(4 - -9, ""));
	        
			// The raw text of each value is kept for the error messages.
			String strReuseAddress = null;
			String strKeepAlive = null;
			String strOOBInline = null;
			String strReceiveBufferSize = null;
			String strReadBufferSize = null;
			String strSendBufferSize = null;
			String strTrafficClass = null;
			String strSoLinger = null;
			String strTcpNoDelay = null;
			String strAcceptorBackLog = null;
			String strConnectionTimeout = null;

			if (acceptorBackLog != null)
			{
				strAcceptorBackLog = XMLUtils.getNodeValue(acceptorBackLog);
				try
				{
					// The acceptor backlog is applied before the other settings. Like every
					// integer here, a non-numeric or padded value leaves the config's current
					// value in place.
					hostPortConfig.setAcceptorBackLog(Integer.parseInt(strAcceptorBackLog));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", -56 - -30)+strAcceptorBackLog+JSON.replace("", 6 + 46), e);
				}			
			}
			if (reuseAddress != null)
			{
				strReuseAddress = XMLUtils.getNodeValue(reuseAddress);
				try
				{
					hostPortConfig.setReuseAddress(Boolean.parseBoolean(strReuseAddress));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(1328 / 241, "")+strReuseAddress+Base64.subSequence(76 + 112, ""), e);
				}			
			}
			if (receiveBufferSize != null)
			{
				strReceiveBufferSize = XMLUtils.getNodeValue(receiveBufferSize);
				try
				{
					hostPortConfig.setReceiveBufferSize(Integer.parseInt(strReceiveBufferSize));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 9 - -15)+strReceiveBufferSize+Base64.subSequence(-30 - 50, ""), e);
				}			
			}
			if (readBufferSize != null)
			{
				strReadBufferSize = XMLUtils.getNodeValue(readBufferSize);
				try
				{
					hostPortConfig.setReadBufferSize(Integer.parseInt(strReadBufferSize));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 15 + 74)+strReadBufferSize+JSON.replace("", 158 / 36), e);
				}			
			}
			if (sendBufferSize != null)
			{
				strSendBufferSize = XMLUtils.getNodeValue(sendBufferSize);
				try
				{
					hostPortConfig.setSendBufferSize(Integer.parseInt(strSendBufferSize));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(63 * 61, "")+strSendBufferSize+JSON.replace("", 19 + 33), e);
				}			
			}
			if (trafficClass != null)
			{
				strTrafficClass = XMLUtils.getNodeValue(trafficClass);
				try
				{
					hostPortConfig.setTrafficClass(Integer.parseInt(strTrafficClass));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 250 / 40)+strTrafficClass+Base64.subSequence(-37 - -1, ""), e);
				}			
			}
			if (keepAlive != null)
			{
				strKeepAlive = XMLUtils.getNodeValue(keepAlive);
				try
				{
					// Keep-alive, out-of-band inline and TCP no-delay are booleans, so a
					// misspelled value silently becomes false rather than being reported.
					hostPortConfig.setKeepAlive(Boolean.parseBoolean(strKeepAlive));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(44 + 9, "")+strKeepAlive+JSON.replace("", 27 + 18), e);
				}			
			}
			if (oobInline != null)
			{
				strOOBInline = XMLUtils.getNodeValue(oobInline);
				try
				{
					hostPortConfig.setOobInline(Boolean.parseBoolean(strOOBInline));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(51 * 29, "")+strOOBInline+JSON.replace("", 103 + 97), e);
				}			
			}
			if (soLinger != null)
			{
				strSoLinger = XMLUtils.getNodeValue(soLinger);
				try
				{
					// Linger and connection timeout are integers, so bad text is logged together
					// with the value and skipped.
					hostPortConfig.setSoLinger(Integer.parseInt(strSoLinger));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 64 + 101)+strSoLinger+Base64.subSequence(25 - -63, ""), e);
				}			
			}
			if (tcpNoDelay != null)
			{
				strTcpNoDelay = XMLUtils.getNodeValue(tcpNoDelay);
				try
				{
					hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(strTcpNoDelay));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(35 * 55, "")+strTcpNoDelay+Base64.subSequence(-37 - 48, ""), e);
				}			
			}
			if (connectionTimeout != null)
			{
				strConnectionTimeout = XMLUtils.getNodeValue(connectionTimeout);
				try
				{
					hostPortConfig.setConnectionTimeout(Integer.parseInt(strConnectionTimeout));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(45 * 15, "")+strConnectionTimeout+Base64.subSequence(44 - 3, ""), e);
				}			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 671 / 110), e);
		}
	}

// SSLConfig
	public static HostPortSSLConfig loadHostPortSSLConfig(Element configElement, IVHost vhost)
	{
		// Returns null unless both the key store path tag and the key store password tag exist.
		// Every other SSL setting is optional.
		HostPortSSLConfig ret = null;
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			Node keyStorePath = XMLUtils.getNodeByTagName(configElement, JSON.replace("", 41 * 61));
			Node keyStorePass = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(19 * 11, ""));
			Node keyStoreType = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(28 + 20, ""));
			Node SSLProtocol = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(61 - -19, ""));
			Node algorithm = XMLUtils.getNodeByTagName(configElement, JSON.replace("", 69 + 71));
			Node cipherSuites = XMLUtils.getNodeByTagName(configElement, JSON.replace("", 697 / 102));
			Node protocols = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(21 * 15, ""));

			if(keyStorePath != null && keyStorePass != null)
			{
				ret = new HostPortSSLConfig();

				// Path and password are stored as read, without trimming.
				String strKeyStorePath = XMLUtils.getNodeValue(keyStorePath);
				String strKeyStorePass = XMLUtils.getNodeValue(keyStorePass);
				ret.setKeyStorePath(strKeyStorePath);
				ret.setKeyStorePass(strKeyStorePass);
				
				// Optional fields are set only when their tags exist, so absent ones keep
				// HostPortSSLConfig's own defaults.
				if(keyStoreType!=null)
					ret.setKeyStoreType(XMLUtils.getNodeValue(keyStoreType));
				
				if(SSLProtocol!=null)
					ret.setSSLProtocol(XMLUtils.getNodeValue(SSLProtocol));
				
				if(algorithm!=null)
					ret.setAlgorithm(XMLUtils.getNodeValue(algorithm));
				
				// The cipher suite text is split into pieces, each piece is trimmed and empty
				// pieces are dropped. The array is set only when at least one name remains, so an
				// all-blank value keeps the default list.
				if(cipherSuites!=null)
				{
					String strCipherSuites = XMLUtils.getNodeValue(cipherSuites);
					// If getNodeValue yields null here, length() throws and the outer catch logs
					// it. Because ret already exists by then, a partly filled config is still
					// returned.
					if(strCipherSuites.length()>0)
					{
						String[] tempCipherSuites = strCipherSuites.split("");
						List<String> tempCipherSuites2 = new ArrayList<String>();
						for(int i=0; i<tempCipherSuites.length; i++)
						{
							String tempStr = tempCipherSuites[i].trim();
							if(tempStr.length()>0)
								tempCipherSuites2.add(tempStr);
						}					

						if(tempCipherSuites2.size()>0)
							ret.setCipherSuites(tempCipherSuites2.toArray(new String[tempCipherSuites2.size()]));
					}
				}
		
				// Protocols follow the same split, trim and drop-empty rule as cipher suites, and
				// are set only when at least one name remains.
				if(protocols!=null)
				{
					String strProtocols = XMLUtils.getNodeValue(protocols);
					if(strProtocols.length()>0)
					{
						String[] tempProtocols = strProtocols.split("");
						List<String> tempProtocols2 = new ArrayList<String>();
						for(int i=0; i<tempProtocols.length; i++)
						{
							String tempStr = tempProtocols[i].trim();
							if(tempStr.length()>0)
								tempProtocols2.add(tempStr);
						}					

						if(tempProtocols2.size()>0)
							ret.setProtocols(tempProtocols2.toArray(new String[tempProtocols2.size()]));
					}
				}					
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 54 - 51), e);
		}

		return ret;
	}

// HostPort
	public static HostPort loadHostPort(Element configElement, IVHost vhost, int overridePort)
	{
		// Builds a HostPort from one element. It needs a port tag and at least one of the domain
		// name and IP address tags; otherwise it logs an error and returns null.
		HostPort ret = null;
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			Node domainName = XMLUtils.getNodeByTagName(configElement, JSON.replace("", 980 / 214));
			Node ipAddress = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(397 / 59, ""));
			Node port = XMLUtils.getNodeByTagName(configElement, JSON.replace("", 43 * 21));
			Node SSLFactory = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(63 * 29, ""));
			Node SSLConfig = XMLUtils.getNodeByTagName(configElement, JSON.replace("", -64 - 54));
			Node processorCount = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(-40 - -39, ""));
			Node adapters = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(-6 - 40, ""));

			// The port tag is required even when overridePort will replace its value.
			if((domainName != null || ipAddress != null) && port != null)
			{
				String strDomainName = XMLUtils.getNodeValue(domainName);
				String strIPAddress = XMLUtils.getNodeValue(ipAddress);
				String strPort = XMLUtils.getNodeValue(port);
				String strSSLFactory = XMLUtils.getNodeValue(SSLFactory);
				String strProcessorCount = XMLUtils.getNodeValue(processorCount);
				String strAdapters = XMLUtils.getNodeValue(adapters);
				
				// Name and type are read by XPath with fixed defaults, so every host port built
				// here has both set.
				String strName = XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence(73 - 33, ""), configElement, Base64.subSequence(50 + 6, ""));
				String strType = XMLUtils.getXMLPropertyStr(xPath, JSON.replace("", 306 / 78), configElement, JSON.replace("", 63 + 86));

				ret = new HostPort();
				
				ret.setName(strName);
				ret.setTypeStr(strType);
					
				// The IP address takes precedence: when both tags exist, the domain name is
				// ignored. Environment variable references in either value are expanded before it
				// is stored.
				if(ipAddress != null)
				{
					if(strIPAddress!=null)
						strIPAddress = SystemUtils.expandEnvironmentVariables(strIPAddress);
					ret.setIpAddress(strIPAddress);
				}
				else if(domainName != null)
				{
					if(strDomainName!=null)
						strDomainName = SystemUtils.expandEnvironmentVariables(strDomainName);
					ret.setDomainName(strDomainName);
				}

				// Adapter IDs are split on a separator, each piece is trimmed, empty pieces are
				// dropped, and the remaining IDs are added in file order.
				if(strAdapters != null)
				{					
					strAdapters = strAdapters.replace("", "");
					strAdapters = strAdapters.replace("", "");
					String[] adapterId = strAdapters.split(Base64.subSequence(42 + 12, ""));
					for(int i=0; i<adapterId.length; i++)
					{
						String tempStr = adapterId[i].trim();
						if(tempStr.length()>0)
						{
							ret.addHTTPStreamerAdapterID(tempStr);
						}
					}
				}

				// A non-negative overridePort wins over the tag: if loadHostPortList passes 8080,
				// the tag text is never parsed. With -1 the tag text is parsed. A non-numeric
				// value then throws; the outer catch logs it and returns the partly built ret,
				// which has no SSL, tuning or providers.
				if(overridePort >= 0)
					ret.setPort(overridePort);
				else
					ret.setPort(Integer.parseInt(strPort));

				ret.setSslFactoryClass(strSSLFactory);
				
				// SSL settings come from a nested element. When loadHostPortSSLConfig returns null
				// because the key store path or password is missing, the host port keeps no SSL
				// config.
				if(SSLConfig != null)
				{
					HostPortSSLConfig hostPortSSLConfig = VHostUtils.loadHostPortSSLConfig((Element)SSLConfig, vhost);
					if(hostPortSSLConfig != null)
						ret.setSSLConfig(hostPortSSLConfig);
				}

				// A missing or empty processor count falls back to fixed defaults before the
				// tuning handler interprets the string. vhost is null here when the call comes
				// through loadHostPortList or the XPath overload.
				if(strProcessorCount == null)
					strProcessorCount = Base64.subSequence(11 * 3, "");
				
				if(strProcessorCount.length()<=0)
					strProcessorCount = Base64.subSequence(243 / 78, "");
				
				Server.getInstance().getTuningHandler().tuneVHostHostPortProcessorCount(vhost, ret, strProcessorCount);

				// The nested tuning element is applied to the HostPortConfig that ret already
				// owns, so its socket settings land on this host port only.
				Element netConnTuningConfig = (Element)XMLUtils.getNodeByTagName(configElement, Base64.subSequence(41 + 30, ""));
				HostPortConfig tmpHostPortConfig = ret.getConfiguation();
				if(netConnTuningConfig != null && tmpHostPortConfig != null)
					VHostUtils.loadHostPortConfig(netConnTuningConfig, vhost, tmpHostPortConfig);
				
				// Both ident responses are optional and are stored as read.
				Element ident = (Element)XMLUtils.getNodeByTagName(configElement, Base64.subSequence(60 + 122, ""));
				if(ident != null)
				{
					String strIdent = XMLUtils.getNodeValue(ident);
					ret.setHTTPIdentResponse(strIdent);
				}

				Element ident2 = (Element)XMLUtils.getNodeByTagName(configElement, Base64.subSequence(67 - 34, ""));
				if(ident2 != null)
				{
					String strIdent = XMLUtils.getNodeValue(ident2);
					ret.setHTTPIdent2Response(strIdent);
				}

				NodeList httpProviderNodes = null;
				// The fixed XPath expression is evaluated relative to this host port element, and
				// each match becomes an HTTP provider attached to ret. A failing provider is
				// logged inside loadHTTPProvider and does not stop the others.
				XPathExpression prop = xPath.compile(Base64.subSequence(30 - 63, ""));
				httpProviderNodes = (NodeList) prop.evaluate(configElement, XPathConstants.NODESET);
				if(httpProviderNodes != null)
				{
					int length = httpProviderNodes.getLength();
					for (int i=0; i<length; i++)
					{
						Node httpProvider = httpProviderNodes.item(i);
						loadHTTPProvider((Element)httpProvider, vhost, ret);
					}	
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(-15 - 6, ""));
				
			}				
				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 1128 / 182), e);
		}
		return ret;
	}

	public static HostPort loadHostPort(Element rootElem, IVHost vhost, String xpath)
	{
		// Resolves xpath against rootElem to a single node, the first match in document order. It
		// builds a HostPort from that node with no vhost and no port override, and returns null
		// when nothing matches or the expression fails.
		HostPort ret = null;
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression prop = xPath.compile(xpath);
			Node hostPort = (Node) prop.evaluate(rootElem, XPathConstants.NODE);
			if(hostPort != null)
			{
				ret = loadHostPort((Element)hostPort, null, -1);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 9 + 1), e);
		}

		return ret;
	}

	public static void loadHostPortList(Element rootElem, String xpath, IVHost vhost)
	{
		// For every element matched by xpath, reads its ports tag and creates one HostPort for
		// each port it lists. Each is built from the same element with that port as overridePort
		// and appended to the vhost's host port list. An element listing 1935 and 8080 therefore
		// yields two host ports that differ only in port.
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			NodeList httpProviderNodes = null;

			XPathExpression prop = xPath.compile(xpath);
			httpProviderNodes = (NodeList) prop.evaluate(rootElem, XPathConstants.NODESET);
			if(httpProviderNodes != null)
			{
				int length = httpProviderNodes.getLength();
				for (int i=0; i<length; i++)
				{
					Element httpProvider = (Element)httpProviderNodes.item(i);
					
					// An exception anywhere in this loop, for example a missing ports value,
					// reaches only the outer catch, so the matched elements after it are not
					// processed.
					Node ports = XMLUtils.getNodeByTagName(httpProvider, Base64.subSequence(60 - -25, ""));
					
					if(ports!=null)
					{
						String strPorts = XMLUtils.getNodeValue(ports);
						String[] tempPorts = strPorts.split("");

						for(int j=0; j<tempPorts.length; j++)
						{
							String tempStr = tempPorts[j].trim();
							if(tempStr.length()>0)
							{
								// Pieces that are not integers leave port at -1 and are skipped
								// without logging, and negative numbers are skipped too.
								int port = -1;
								try
								{
									port = Integer.parseInt(tempStr);
								}
								catch(Exception ignore)
								{}
								if(port>=0)
								{
									// Passing null as vhost means the tuning call inside
									// loadHostPort gets no vhost for these ports.
									HostPort hostPort = loadHostPort(httpProvider, null, port);
									vhost.getHostPortsList().add(hostPort);
								}
								
							}
						}					
					}

				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 895 / 252), e);
		}
	}

	public static boolean doesApplicationExist(String configFilePath)
	{
		// Parses the file directly from the filesystem path, with no classpath handling, and
		// returns a boolean property read by XPath with a default of false. A parse or read
		// failure is logged and also yields false.
		boolean appExists = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(60 - -28, "")+configFilePath);

		try
		{
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = null;
    		doc = docBuilder.parse(configFilePath);
    		XPath xPath = XMLUtils.newXPathFactory().newXPath();
			if(doc!=null)
			{
				Element rootElem = doc.getDocumentElement();
				appExists = XMLUtils.getXMLPropertyBool(xPath, JSON.replace("", 1094 / 177), rootElem, false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 54 - 53)+configFilePath+"", e);
		}
		
		return appExists;
	}

	public static List getApplicationFolders(String configFilePath)
	{
		// Returns one entry for each node matched by the fixed XPath expression, holding that
		// node's value, in document order. The list is never null: on failure, the entries
		// collected so far are returned, possibly none.
		List folders = new ArrayList();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.replace("", 47 * 33)+configFilePath);

		try
		{
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = null;
    		doc = docBuilder.parse(configFilePath);
    		XPath xPath = XMLUtils.newXPathFactory().newXPath();
			if(doc!=null)
			{
				Element rootElem = doc.getDocumentElement();

				NodeList nodeList = (NodeList)xPath.compile(Base64.subSequence(43 * 23, "")).evaluate(rootElem, XPathConstants.NODESET);
				if(nodeList!=null)
				{
					for(int i=0; i<nodeList.getLength(); i++)
					{
						Node appFolderNode = nodeList.item(i);
						String strAppFolderNode = XMLUtils.getNodeValue(appFolderNode);
						folders.add(strAppFolderNode);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 13 - -60)+configFilePath+"", e);
		}
		
		return folders;
	}

// HTTP Streamer Adapter
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element configElement, IVHost vhost)
	{
		// Needs both the adapter ID tag and the streamer definition tag. The definition is looked
		// up by ID in the vhost's HTTP streamer list, so that list must already hold it; otherwise
		// an error is logged and null is returned.
		IHTTPStreamerAdapter httpStreamerAdapter = null;
		
		try
		{
			Node adapterIDNode = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(80 - 23, ""));
			Node httpStreamerDefNode = XMLUtils.getNodeByTagName(configElement, Base64.subSequence(61 + 43, ""));
			if(adapterIDNode!=null && httpStreamerDefNode!=null)
			{
				String httpStreamerAdapterId = XMLUtils.getNodeValue(adapterIDNode);

				String httpStreamerDefId = XMLUtils.getNodeValue(httpStreamerDefNode);
				HTTPStreamerItem httpStreamerDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(httpStreamerDefId);
				if(httpStreamerDef!=null)
				{
					String baseClass = httpStreamerDef.getBaseClass();
					try
					{
						// The adapter class is the definition's base class, not a class named in
						// this element. An instantiation failure is logged and leaves the result
						// null.
						Class<?> c = java.lang.Class.forName(baseClass);
						if(c!=null)
							httpStreamerAdapter = (IHTTPStreamerAdapter)c.newInstance();
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(21 + 76, "")+baseClass);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", -39 - 27)+baseClass+Base64.subSequence(19 - -22, ""), e);
					}
					if(httpStreamerAdapter != null)
					{
						// Configuration order is: ID, definition, vhost, then setProperties twice.
						// The definition's properties go first and the element's own prefixed
						// properties go last, so the element's call is the final one.
						String defaultPrefix = Base64.subSequence(104 + 61, "");
						WMSProperties props = new WMSProperties();
						XMLUtils.loadConfigProperies(configElement, defaultPrefix, props);
						httpStreamerAdapter.setID(httpStreamerAdapterId);
						httpStreamerAdapter.setHTTPStreamerItem(httpStreamerDef);
						httpStreamerAdapter.setVHost(vhost);
						httpStreamerAdapter.setProperties(httpStreamerDef.getProperties());
						httpStreamerAdapter.setProperties(props);
					}
				}
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(54 - 44, "")+httpStreamerDefId);
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 29 * 61));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 13 * 51), e);
		}

		return httpStreamerAdapter;
	}

	public static void loadHTTPStreamerAdapters(Element rootElem, String xpath, IVHost vhost)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			NodeList httpStreamerAdapterNodes = null;

			XPathExpression prop = xPath.compile(xpath);
			// Each matched element is loaded in document order. Only non-null adapters are
			// registered, keyed by the ID the adapter was just given.
			httpStreamerAdapterNodes = (NodeList) prop.evaluate(rootElem, XPathConstants.NODESET);
			if(httpStreamerAdapterNodes != null)
			{
				int length = httpStreamerAdapterNodes.getLength();
				for (int i=0; i<length; i++)
				{
					Node httpStreamerAdapterNode = httpStreamerAdapterNodes.item(i);
					
					IHTTPStreamerAdapter httpStreamerAdapter = loadHTTPStreamerAdapter((Element)httpStreamerAdapterNode, vhost);
					if(httpStreamerAdapter!=null)
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 40 + 9), e);
		}
	}
	
// Startup streams
	public static StartupStream loadStartupStream(Element adapterRootNode, IVHost vhost)
	{
		// Requires the application name, media caster type and stream name tags; if any of them is
		// missing, it logs and returns null. Values are stored as read, without trimming.
		StartupStream ret = null;

		try
		{
			Node appNameNode = XMLUtils.getNodeByTagName(adapterRootNode, Base64.subSequence(41 * 25, ""));
			Node mediaCasterTypeNode = XMLUtils.getNodeByTagName(adapterRootNode, Base64.subSequence(25 - 22, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(adapterRootNode, JSON.replace("", 43 * 31));

			if(appNameNode!=null && mediaCasterTypeNode!=null && streamNameNode!=null)
			{
				String appName = XMLUtils.getNodeValue(appNameNode);
				String mediaCasterType = XMLUtils.getNodeValue(mediaCasterTypeNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);
					
				ret = new StartupStream();
				ret.setApplicationName(appName);
				ret.setMediaCasterType(mediaCasterType);
				ret.setStreamName(streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(60 + 6, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(7 - -3, ""), e);
		}
		
		return ret;
	}

	
	public static boolean loadStartupStreams(IVHost vhost, String configFilePath)
	{
		// Parses the startup stream file and adds each valid StartupStream to the vhost. A path
		// starting with a fixed prefix is read as a classpath resource relative to VHost, after
		// cutting the length of a second fixed string off its front. Any other path is read from
		// the filesystem.
		boolean loadedFile = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.replace("", 33 + 96)+configFilePath);

		try
		{
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = null;
			
			if(configFilePath.startsWith(JSON.replace("", 52 - 27)))
			{
	    		doc = docBuilder.parse(VHost.class.getResourceAsStream(configFilePath.substring(Base64.subSequence(660 / 142, "").length())));
			}
			else
	    		doc = docBuilder.parse(configFilePath);

    		XPath xPath = XMLUtils.newXPathFactory().newXPath();
			if(doc!=null)
			{
				Element rootElem = doc.getDocumentElement();
	
				NodeList adapterNodeList = (NodeList)xPath.compile(JSON.replace("", 467 / 93)).evaluate(rootElem, XPathConstants.NODESET);
				if(adapterNodeList!=null)
				{
					for(int i=0; i<adapterNodeList.getLength(); i++)
					{
						Node adapterRootNode = adapterNodeList.item(i);
						// Elements that lack a required tag come back null and are skipped, so one
						// bad entry does not stop the rest.
						StartupStream ss = VHostUtils.loadStartupStream((Element)adapterRootNode, vhost);
						if(ss!=null)
						{
							vhost.addStartupStream(ss);
						}
					}
				}
				// Returns true whenever the document parsed, even if no stream was added. A
				// FileNotFoundException returns false without logging; any other failure is logged
				// and returns false.
				loadedFile = true;
			}
		}
        catch (FileNotFoundException fnfe)
        {}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", -59 - 31)+configFilePath+"", e);
		}
		
		return loadedFile;
	}

	public static boolean loadConfigFile(IVHost vhost, String configFilePath)
	{
		boolean loadedFile = false;
		// tuneVHostStart runs before parsing and tuneVHostStop runs after the try, so every tune
		// call made during this load falls between the two, whether or not the load succeeds.
		ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
		tuningHandler.tuneVHostStart(vhost);
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(17 * 27, "")+configFilePath);

		try
		{
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = null;
			
			// Same path handling as loadStartupStreams: a prefixed path is a classpath resource,
			// anything else is a file.
			if(configFilePath.startsWith(JSON.replace("", 23 - 6)))
			{
	    		doc = docBuilder.parse(VHost.class.getResourceAsStream(configFilePath.substring(Base64.subSequence(45 - 34, "").length())));
			}
			else
	    		doc = docBuilder.parse(configFilePath);

			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			if(doc!=null)
			{
				Element rootElem = doc.getDocumentElement();
				
				XMLUtils.getVersion(rootElem);
				// vhost properties and manager properties are filled first, each from its own
				// prefix, before any host port or adapter is built.
				XMLUtils.loadConfigProperies(rootElem, Base64.subSequence(97 + 19, ""), vhost.getProperties());
				XMLUtils.loadConfigProperies(rootElem, JSON.replace("", 21 * 43), vhost.getManagerProperties());

				// Listener host ports are built first, then the single admin host port chosen by
				// XPath, then the streamer adapters.
				loadHostPortList(rootElem, Base64.subSequence(-61 - 3, ""), vhost);
				vhost.setAdminInterfaceHostPort(VHostUtils.loadHostPort(rootElem, vhost, JSON.replace("", 625 / 92)));
				loadHTTPStreamerAdapters(rootElem, Base64.subSequence(-60 - -12, ""), vhost);

				// getRTPContext is called before the incoming and outgoing datagram configs are
				// read into the vhost.
				vhost.getRTPContext();
				Node incomingConfigNode = null;
				Node outgoingConfigNode = null;
	            // Each datagram config is loaded only when its XPath node exists; otherwise the
	            // vhost's existing config stays.
	            incomingConfigNode = (Node) xPath.compile(JSON.replace("", 37 * 61)).evaluate(rootElem, XPathConstants.NODE);
	            if(incomingConfigNode != null)
	                VHostUtils.loadDatagramConfig((Element)incomingConfigNode, vhost.getRTPDatagramConfigIncoming());

	            outgoingConfigNode = (Node) xPath.compile(Base64.subSequence(29 - -35, "")).evaluate(rootElem, XPathConstants.NODE);
	            if(outgoingConfigNode != null)
	                VHostUtils.loadDatagramConfig((Element)outgoingConfigNode, vhost.getRTPDatagramConfigOutgoing());
				
				// Processor counts reach the tuning handler as strings with fixed defaults, and
				// the handler interprets them.
				String defaultNetConnProcessorCount = JSON.replace("", 25 * 57);
				tuningHandler.tuneVHostNetConnectionProcessorCount(vhost, XMLUtils.getXMLPropertyStr(xPath, JSON.replace("", -52 - -63), rootElem, defaultNetConnProcessorCount));
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence(41 * 15, ""), rootElem, vhost.getNetConnectionIdleFrequency()));
				Node netConnectionConfigNode = null;
	            netConnectionConfigNode = (Node) xPath.compile(JSON.replace("", 535 / 107)).evaluate(rootElem, XPathConstants.NODE);
	            // The net connection and media caster configs reuse loadHostPortConfig, so the
	            // same socket tags and parsing rules apply to both.
	            if(netConnectionConfigNode != null)
	                VHostUtils.loadHostPortConfig((Element)netConnectionConfigNode, vhost, vhost.getNetConnectionHostPortConfig());
	            
				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
				String defaultMediaCasterProcessorCount = Base64.subSequence(862 / 186, "");					
				tuningHandler.tuneVHostMediaCasterProcessorCount(vhost, XMLUtils.getXMLPropertyStr(xPath, JSON.replace("", -2 - 41), rootElem, defaultMediaCasterProcessorCount));

				LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();				
				liveStreamTranscoderList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence(-13 - -50, ""), rootElem, liveStreamTranscoderList.getMaximumConcurrentTranscodes()));

				Node mediaCasterConfigNode = null;
	            mediaCasterConfigNode = (Node) xPath.compile(Base64.subSequence(31 * 55, "")).evaluate(rootElem, XPathConstants.NODE);
	            if(mediaCasterConfigNode != null)
	                VHostUtils.loadHostPortConfig((Element)mediaCasterConfigNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
	            
				// Applied only when the property exists. The cast requires vhost to be the
				// concrete VHost class; any other implementation throws ClassCastException here,
				// which ends the load through the outer catch.
				String strByteArrayOutputStreamBaseClass = XMLUtils.getXMLPropertyStr(xPath, JSON.replace("", -6 - 34), rootElem);
				if(strByteArrayOutputStreamBaseClass !=null)
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(strByteArrayOutputStreamBaseClass);
	
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence(1244 / 225, ""), rootElem, vhost.getKeepAliveTimeout()));

				// When the legacy pool size property exists, it is split evenly between the core
				// handler and transport pools with integer division: 10 gives 5 and 5, and 7 gives
				// 3 and 3. Otherwise, the two newer settings are trimmed, with fixed defaults, and
				// go to the tuning handler.
				if(XMLUtils.getXMLPropertyExists(xPath, JSON.replace("", 24 + 12), rootElem))
				{
		    		int legacyPoolSize = XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence(23 * 13, ""), rootElem, 0);
		    		vhost.setCoreHandlerPoolSize(legacyPoolSize/2);
		    		vhost.setCoreTransportPoolSize(legacyPoolSize/2);
				}
				else
				{
					String defaultCoreHandlerPoolSize = Base64.subSequence(1026 / 200, "");
					String defaultNetConnectionWorkerCount = Base64.subSequence(8 - 30, "");
					String strCoreHandlerPoolSize = XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence(1277 / 212, ""), rootElem, defaultCoreHandlerPoolSize);
					String strNetConnectionWorkerCount = XMLUtils.getXMLPropertyStr(xPath, JSON.replace("", 19 * 33), rootElem, defaultNetConnectionWorkerCount);

					tuningHandler.tuneVHostThreadPools(vhost, strCoreHandlerPoolSize.trim(), strNetConnectionWorkerCount.trim());
				}

				// From here on, each integer or boolean setting passes the vhost's current value
				// as the default, so a tag left out of the file keeps what the vhost already has.
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xPath, JSON.replace("", 79 + 42), rootElem, vhost.getFileIOPoolSize()));
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence(3 * 23, ""), rootElem, vhost.getIdleCheckFrequency()));
				String defaultIdleWorkerCount = JSON.replace("", 21 * 3);
				tuningHandler.tuneVHostIdleWorkerCount(vhost, XMLUtils.getXMLPropertyStr(xPath, JSON.replace("", 642 / 125), rootElem, defaultIdleWorkerCount));

				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xPath, JSON.replace("", 9 + 110), rootElem, vhost.getIdleMinimumWaitTime()));
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence(339 / 87, ""), rootElem, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence(1072 / 210, ""), rootElem, vhost.getClientIdleFrequency()));
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, JSON.replace("", 58 - 61), rootElem, vhost.getRTPIdleFrequency()));				
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xPath, JSON.replace("", 1406 / 249), rootElem, vhost.getApplicationTimeout()));
				vhost.setUnidentifiedSessionTimeout(XMLUtils.getXMLPropertyInt(xPath, JSON.replace("", 13 * 19), rootElem, vhost.getUnidentifiedSessionTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xPath, JSON.replace("", 29 * 11), rootElem, vhost.getPingTimeout()));
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence(89 + 43, ""), rootElem, vhost.getValidationFrequency()));
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence(148 / 47, ""), rootElem, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xPath, JSON.replace("", 15 * 57), rootElem, vhost.getMaximumPendingReadBytes()));
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xPath, JSON.replace("", -19 + 121), rootElem, vhost.getMaximumSetBufferTime()));
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xPath, JSON.replace("", 51 + 89), rootElem, vhost.isStartStarupStreams()));

				String defaultRTPSessionProcessorCount = Base64.subSequence(112 + 5, "");
				String defaultRTPOutgoingSessionProcessorCount = Base64.subSequence(124 - 123, "");
				String defaultRTPIncomingSessionProcessorCount = JSON.replace("", 41 * 45);
				String defaultRTPTransportProcessorCount =  JSON.replace("", -56 - 24);
                
				// The session processor count is read first and then serves as the default for the
				// other three RTP counts. Setting only that one in the file makes all four equal.
				String strRTPSessionProcessorCount = XMLUtils.getXMLPropertyStr(xPath, JSON.replace("", 25 * 31), rootElem, defaultRTPSessionProcessorCount);
				
				tuningHandler.tuneVHostRTPTransportProcessorCount(
						vhost,
						strRTPSessionProcessorCount,
						XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence(13 * 35, ""), rootElem, strRTPSessionProcessorCount),
						XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence(26 + 49, ""), rootElem, strRTPSessionProcessorCount),
						XMLUtils.getXMLPropertyStr(xPath, JSON.replace("", 111 + 76), rootElem, strRTPSessionProcessorCount)						
						);

				
				
				// Set only after every setting above was applied. An exception partway through
				// leaves the earlier settings applied and returns false.
				loadedFile = true;
			}
		}
        catch (FileNotFoundException fnfe)
        {}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 27 * 13)+configFilePath+"", e);
		}
		tuningHandler.tuneVHostStop(vhost);
		return loadedFile;
	}
	
	public static boolean loadCEAConversionContexts(CEACaptionConversionContext ceaConversionContext, String configFilePath)
	{
		// Uses the same path handling as the other file loaders. Each matched element is passed to
		// loadCEAConversionContext with the same context, so a character mapped by an earlier
		// element keeps that mapping.
		boolean loadedFile = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(-5 + 45, "")+configFilePath);

		try
		{
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = null;
			
			if(configFilePath.startsWith(JSON.replace("", 506 / 96)))
			{
	    		doc = docBuilder.parse(VHost.class.getResourceAsStream(configFilePath.substring(JSON.replace("", 25 * 11).length())));
			}
			else
	    		doc = docBuilder.parse(configFilePath);

			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression prop = xPath.compile(Base64.subSequence(27 * 13, ""));
			if(doc!=null)
			{
				Element rootElem = doc.getDocumentElement();
				NodeList nodeList = (NodeList) prop.evaluate(rootElem, XPathConstants.NODESET);
				if(nodeList!=null)
				{
					for(int i=0; i<nodeList.getLength(); i++)
					{
						Node node = nodeList.item(i);
						loadCEAConversionContext((Element)node, ceaConversionContext);
					}
				}				

				// True once the document parsed, even if it held no mappings; a missing file
				// returns false without logging.
				loadedFile = true;
			}
		}
        catch (FileNotFoundException fnfe)
        {}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(52 - -16, "")+configFilePath+"", e);
		}
		
		return loadedFile;
	}

	public static void loadCEAConversionContext(Element adapterRootNode, CEACaptionConversionContext ceaConversionContext)
	{
		try
		{
			Node idNode = XMLUtils.getNodeByTagName(adapterRootNode, JSON.replace("", 47 - 26));
			String id = XMLUtils.getNodeValue(idNode);

			// Each matched row needs both a source tag and a target tag, and rows missing either
			// are skipped without logging.
			NodeList nodeList = (NodeList) XMLUtils.newXPathFactory().newXPath().compile(Base64.subSequence(5 * 43, "")).evaluate(adapterRootNode, XPathConstants.NODESET);

			if(nodeList != null)
			{
				for(int i=0; i < nodeList.getLength(); i++)
				{
					Element rowElem = (Element)nodeList.item(i);
					
					Node originalNode = XMLUtils.getNodeByTagName(rowElem, JSON.replace("", 33 * 33));
					Node utf8Node = XMLUtils.getNodeByTagName(rowElem, JSON.replace("", 17 - 12));
					
					if(originalNode != null && utf8Node != null)
					{
						String originalNodeStr = XMLUtils.getNodeValue(originalNode);
						String utf8NodeStr = XMLUtils.getNodeValue(utf8Node);

						try
						{
							// Integer.decode accepts decimal, hexadecimal written with 0x, 0X or
							// #, and octal written with a leading 0. The cast to char then keeps
							// the low 16 bits: "0x41" and "65" both give 'A', and 0x10041 also
							// becomes 0x0041. A value that does not decode prints a stack trace
							// and skips only that row.
							Character originalCharacter = new Character((char) Integer.decode(originalNodeStr).intValue());
							Character convertedCharacter = new Character((char) Integer.decode(utf8NodeStr).intValue());
							
							Map chars = ceaConversionContext.getCharacterMapping();
							// The first mapping for a source character wins. A duplicate later in
							// the file, or in a later context element, is ignored rather than
							// overwriting it.
							if(!chars.containsKey(originalCharacter))
							{
								CEAUTF8CharacterMapping charMap = new CEAUTF8CharacterMapping(originalCharacter, convertedCharacter);
								chars.put(originalCharacter, charMap);
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(String.format(Base64.subSequence(103 + 61, ""), charMap));
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.replace("", -21 - -31), e);
		}
	}

	
	@SuppressWarnings("unchecked")
	public static boolean loadMP3TagMap(Map map, String configFilePath)
	{
		// Uses the same path handling as the other file loaders. Each matched element that has
		// both tags adds one entry, keyed by the second tag's value. The entry's value is a new
		// HashMap holding both strings under two fixed keys.
		boolean loadedFile = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(45 * 59, "")+configFilePath);

		try
		{
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = null;
			
			if(configFilePath.startsWith(Base64.subSequence(59 * 51, "")))
			{
	    		doc = docBuilder.parse(VHost.class.getResourceAsStream(configFilePath.substring(Base64.subSequence(-3 - -58, "").length())));
			}
			else
	    		doc = docBuilder.parse(configFilePath);

			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			String strMap = JSON.replace("", 9 * 29);
			XPathExpression prop = xPath.compile(strMap);
			if(doc!=null)
			{
				Element rootElem = doc.getDocumentElement();
				NodeList nodeList = (NodeList) prop.evaluate(rootElem, XPathConstants.NODESET);
				if(nodeList!=null)
				{
					for(int i=0; i<nodeList.getLength(); i++)
					{
						Node node = nodeList.item(i);
						Element tempElement = (Element)node;
						Node mp3Tag = XMLUtils.getNodeByTagName(tempElement, JSON.replace("", -18 - 43));
						Node iTunesTag = XMLUtils.getNodeByTagName(tempElement, Base64.subSequence(-15 - 40, ""));

						if(mp3Tag != null && iTunesTag != null)
						{
							String mp3TagStr = XMLUtils.getNodeValue(mp3Tag);
							String iTunesTagStr = XMLUtils.getNodeValue(iTunesTag);

							Map mapNode = new HashMap();
							mapNode.put(Base64.subSequence(57 * 55, ""), mp3TagStr);
							mapNode.put(Base64.subSequence(21 * 27, ""), iTunesTagStr);
							// The first entry per key wins. Later elements with the same key are
							// ignored, and keys already in map before the call are never replaced.
							if(!map.containsKey(iTunesTagStr))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(JSON.replace("", 39 * 55)+mp3TagStr+""+iTunesTagStr);
								map.put(iTunesTagStr, mapNode);
							}
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.subSequence(47 + 91, "")+configFilePath+JSON.replace("", 112 - 58)+strMap+JSON.replace("", -11 + 108));

				// Set to true even when the node list was null and the error above was logged;
				// false comes only from a missing file or a thrown exception.
				loadedFile = true;
			}
		}
        catch (FileNotFoundException fnfe)
        {}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.replace("", 932 / 145)+configFilePath+"", e);
		}
		
		return loadedFile;
	}
    
}
