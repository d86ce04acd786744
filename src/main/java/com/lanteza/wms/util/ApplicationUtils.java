/*
 * Loads an application's configuration from an XML file into an IApplicationInstance, and runs the
 * console prompt that collects and stores a license key. loadConfigFile parses the file and takes
 * its root element. From it, the method fills property containers, modules (through loadModules),
 * access rights (through loadAccessSettings) and many scalar settings on the instance, reading
 * them all through one XPath object. Most scalar reads pass the instance's current value as the
 * fallback argument. requestLicenseKey works on its own: it checks the server home, reads keys
 * from standard input until Server.decodeSS accepts one, then writes that key beneath the home,
 * exiting with status 10 on its failure paths.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.MediaCasterStreamValidator;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static helpers and no instance state, so each method works on its arguments and on
 * global server state.
 */
public class ApplicationUtils
{

	/**
	 * Returns true only when the lookup in MediaStreamBase.sinfo yields a non-null entry.
	 */
	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("") != null;
	}

	// requests the license key
	public static void requestLicenseKey(String lastKey)
	{
		// keyString stays empty until a line is read, and the write step after the loop runs only
		// for a non-empty value.
		String keyString = "";
		// The argument 2 is passed straight to Bootstrap.getServerHome. A null result means no
		// home directory is known, so the method logs and exits with status 10.
		String homeDir = Bootstrap.getServerHome(2);

		if (homeDir == null)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error((new StringBuilder()).append(Base64.subSequence(13 * 21, "")).append(RTMPRequestAdapter.decodeString(ModuleConnect.getN(0))).append(Base64.subSequence(3 * 3, "")).toString());
			System.exit(10);
		}
		else
		{
			// A home path that does not exist on disk is handled like a null one: log, then exit
			// with status 10. The key file has to live beneath this directory.
			if (!(new File(homeDir)).exists())
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error((new StringBuilder()).append(Base64.subSequence(586 / 159, "")).append(RTMPRequestAdapter.decodeString(ModuleConnect.getN(0))).append(JSON.replace("", -50 - -63)).toString());
				System.exit(10);
			}
		}

		// Builds the key file path as home, separator, a fixed subdirectory name, separator, then
		// the same file name that the error messages above include.
		String configDir = (new StringBuilder()).append(homeDir).append(File.separatorChar).append(JSON.replace("", -59 - -53)).append(File.separatorChar).append(RTMPRequestAdapter.decodeString(ModuleConnect.getN(0))).toString();

		boolean done = false;
		File keyFile = new File(configDir);

		try
		{
			// In service mode the method stops with status 10 before any prompt is printed or any
			// line read.
			if (Bootstrap.isRunModeService())
			{
				System.out.println(Base64.subSequence(15 * 59, ""));
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(Base64.subSequence(5 * 7, ""));
				System.exit(10);
			}

			// A key file that exists but is read-only would make the final write fail after a key
			// was typed, so this is checked first. A missing file passes the check, because
			// PrintWriter creates it.
			if (keyFile.exists() && !keyFile.canWrite())
			{
				System.out.println(Base64.subSequence(1173 / 200, ""));
				System.out.println((new StringBuilder()).append(JSON.replace("", 405 / 73)).append(keyFile.getPath()).toString());
				System.out.println(Base64.subSequence(1100 / 181, ""));
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(Base64.subSequence(233 / 67, ""));
				System.exit(10);
			}

			// Repeats until Server.decodeSS accepts a line, and lines shorter than 35 characters
			// are rejected without calling it. Example: a 20-character entry leaves done false,
			// and the next pass shows that entry as the last key.
			while (!done)
			{
				InputStreamReader inp = new InputStreamReader(System.in);
				BufferedReader fromUser = new BufferedReader(inp);

				// lastKey starts as the caller's value and then holds the previous entry, so from
				// the second pass on the rejected key is echoed back. The caller must not pass
				// null here.
				if (lastKey.length() > 0)
					System.out.println((new StringBuilder()).append(JSON.replace("", 753 / 131)).append(lastKey).toString());

				System.out.println(JSON.replace("", 41 * 61));
				System.out.println(Base64.subSequence(112 + 117, ""));
				// readLine returns null when input ends. The length check then throws, and control
				// jumps to the catch below, leaving the loop.
				keyString = fromUser.readLine();

				if (keyString.length() >= 35)
				{
					if (Server.decodeSS(keyString))
						done = true;
				}

				lastKey = keyString;
			}

		}
		catch (Exception e)
		{
			// Errors during prompting are only logged. Execution continues to the write step with
			// whatever keyString holds at that point.
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(Base64.subSequence(619 / 160, ""), e);
		}

		try
		{
			// PrintWriter on a File truncates any existing content, so the file ends up holding
			// just this key and a line separator.
			if (keyString.length() > 0)
			{
				PrintWriter out = new PrintWriter(keyFile);
				out.println(keyString);
				out.close();
			}
		}
		catch (Exception e)
		{
			// On a write failure the key file path is printed to the console. The method then
			// waits 10 seconds before logging and exiting with status 10.
			System.out.println(JSON.replace("", 17 * 41));
			System.out.println((new StringBuilder()).append(JSON.replace("", 27 * 19)).append(keyFile.getPath()).toString());
			System.out.println(JSON.replace("", 663 / 101));

			try
			{
				Thread.sleep(10000);
			}
			catch (Exception ignore)
			{
			}

			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-40 - -15, ""));
			System.exit(10);
		}

	}

	/**
	 * Registers each module element matched by a fixed XPath under the root with the application,
	 * creating it through ModuleUtils and recording it in the ModuleList. All the work sits in one
	 * try block, so the first exception ends the loop and the remaining modules are skipped. One
	 * such exception is the cast failing on a matched node that is not an Element.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element vhostNode)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String xpathStr = JSON.replace("", 75 + 29);
			// Evaluated as a NODESET relative to the root element. The else branch below logs the
			// expression string itself between two message parts.
			NodeList moduleNodes = (NodeList) xpath.compile(xpathStr).evaluate(vhostNode, XPathConstants.NODESET);
			if (moduleNodes != null)
			{

				for (int i = 0; i < moduleNodes.getLength(); i++)
				{
					Element moduleNode = (Element) moduleNodes.item(i);
					// Each child is looked up by tag name and may be null. Name and class are
					// required, while description and component are optional.
					Node moduleName = XMLUtils.getNodeByTagName(moduleNode, JSON.replace("", 29 - 14));
					Node moduleClass = XMLUtils.getNodeByTagName(moduleNode, Base64.subSequence(109 - 61, ""));
					Node moduleDescription = XMLUtils.getNodeByTagName(moduleNode, JSON.replace("", 455 / 74));
					Node moduleComponent = XMLUtils.getNodeByTagName(moduleNode, Base64.subSequence(-4 - -64, ""));

					// The list is fetched for each module, and every completed module is put into
					// it below, so a later duplicate sees the earlier names.
					ModuleList appModuleList = appInstance.getModuleList();
					if (moduleName != null && moduleClass != null)
					{
						String moduleNameStr = XMLUtils.getNodeValue(moduleName);
						String moduleClassStr = XMLUtils.getNodeValue(moduleClass);

						String moduleDescriptionStr = null;
						if (moduleDescription != null)
							moduleDescriptionStr = XMLUtils.getNodeValue(moduleDescription);

						String moduleComponentStr = null;
						if (moduleComponent != null)
							moduleComponentStr = XMLUtils.getNodeValue(moduleComponent);

						// make the module name unique within the application
						if (appModuleList.exists(moduleNameStr))
						{
							// Suffixes are appended directly to the name. If base is taken, the
							// loop tries base1, then base2, and keeps the first name not yet in
							// the list.
							int nextId = 1;
							while (true)
							{
								String nextName = (new StringBuilder()).append(moduleNameStr).append("").append(nextId).append("").toString();
								if (!appModuleList.exists(nextName))
								{
									moduleNameStr = nextName;
									break;
								}
								nextId++;
							}
						}

						// instance stays null for component modules, because the return of
						// addComponentModuleToApp is not kept. Only modules created by
						// addModuleToApp get their object recorded on the ModuleItem.
						Object instance = null;

						if (moduleComponentStr == null)
							instance = ModuleUtils.addModuleToApp(appInstance, moduleNameStr, moduleClassStr);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, moduleComponentStr, moduleNameStr, moduleClassStr);

						// The item is stored under the possibly renamed name, the same name given
						// to ModuleUtils above.
						ModuleItem moduleItem = new ModuleItem(moduleNameStr, moduleClassStr);
						if (moduleDescriptionStr != null)
							moduleItem.setDescription(moduleDescriptionStr);

						if (moduleComponentStr != null)
							moduleItem.setComponent(moduleComponentStr);

						moduleItem.setInstance(instance);
						appModuleList.put(moduleNameStr, moduleItem);

					}
				}
			}
			else
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).error((new StringBuilder()).append(Base64.subSequence(-22 - -14, "")).append(xpathStr).append(Base64.subSequence(210 / 59, "")).toString());
			}
		}
		catch (Exception e)
		{
			// Any failure ends module loading, and modules registered before it stay in the list.
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.replace("", 47 + 88), e);
		}
	}

	/**
	 * Reads up to six access values from the children of the single node that xpathStr selects,
	 * and copies each one found onto the instance. Absent child elements leave the instance's
	 * current value in place. If no node is selected nothing changes; a node that is not an
	 * Element makes the cast throw, which is logged and ends the method.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element vhostNode, String xpathStr)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Node accessNode = (Node) xpath.compile(xpathStr).evaluate(vhostNode, XPathConstants.NODE);
			if (accessNode != null)
			{
				Element accessElement = (Element) accessNode;
				// Each value is null when its tag is missing, and each setter is guarded by that
				// check, so only listed values overwrite.
				String value = XMLUtils.getNodeValueByTagName(accessElement, JSON.replace("", 47 * 43));
				if (value != null)
					appInstance.setSharedObjectReadAccess(value);

				value = XMLUtils.getNodeValueByTagName(accessElement, Base64.subSequence(9 * 35, ""));
				if (value != null)
					appInstance.setSharedObjectWriteAccess(value);

				value = XMLUtils.getNodeValueByTagName(accessElement, Base64.subSequence(11 * 17, ""));
				if (value != null)
					appInstance.setStreamReadAccess(value);

				value = XMLUtils.getNodeValueByTagName(accessElement, JSON.replace("", 47 * 29));
				if (value != null)
					appInstance.setStreamWriteAccess(value);

				value = XMLUtils.getNodeValueByTagName(accessElement, JSON.replace("", -46 - 57));
				if (value != null)
					appInstance.setStreamAudioSampleAccess(value);

				value = XMLUtils.getNodeValueByTagName(accessElement, Base64.subSequence(83 - 64, ""));
				if (value != null)
					appInstance.setStreamVideoSampleAccess(value);

				// The debug lines read the values back from the instance, so they also show
				// settings that this file did not change.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).debug((new StringBuilder()).append(JSON.replace("", 1199 / 196)).append(appInstance.getSharedObjectReadAccess()).toString());
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).debug((new StringBuilder()).append(Base64.subSequence(433 / 120, "")).append(appInstance.getSharedObjectWriteAccess()).toString());
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).debug((new StringBuilder()).append(Base64.subSequence(70 - 40, "")).append(appInstance.getStreamReadAccess()).toString());
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).debug((new StringBuilder()).append(JSON.replace("", 562 / 104)).append(appInstance.getStreamWriteAccess()).toString());
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).debug((new StringBuilder()).append(JSON.replace("", 1294 / 204)).append(appInstance.getStreamAudioSampleAccess()).toString());
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).debug((new StringBuilder()).append(JSON.replace("", 274 / 78)).append(appInstance.getStreamVideoSampleAccess()).toString());
				}
			}
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).error((new StringBuilder()).append(Base64.subSequence(20 + 80, "")).toString(), e);
		}

	}

	/**
	 * Fills appInstance from the XML file in a fixed order: property blocks, modules, access
	 * settings and scalar settings, then media cache filters, transport mode and stream validator.
	 * RTP authentication and ports, allowed domains, transcoder, DVR and timed-text settings
	 * follow. Everything runs in one try block, so a parse error or any later exception is logged
	 * with the file name. The steps after the failure are skipped, while earlier assignments
	 * remain.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String xmlFile)
	{
		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).debug((new StringBuilder()).append(Base64.subSequence(11 * 61, "")).append(xmlFile).toString());

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while reading the configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder b = factory.newDocumentBuilder();
			// DocumentBuilder.parse with a String treats it as a URI, so xmlFile must be a path or
			// URI that the parser can open.
			Document doc = b.parse(xmlFile);
			// This one XPath object is reused for every property lookup below.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				Element vhostNode = doc.getDocumentElement();
				XMLUtils.getVersion(vhostNode);

				// Each loadConfigProperies call copies a named block under the root into one of
				// the instance's property containers. The nine calls here differ only in block
				// name and target container.
				XMLUtils.loadConfigProperies(vhostNode, Base64.subSequence(66 + 80, ""), appInstance.getProperties());
				XMLUtils.loadConfigProperies(vhostNode, Base64.subSequence(710 / 219, ""), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(vhostNode, Base64.subSequence(902 / 181, ""), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(vhostNode, Base64.subSequence(1494 / 217, ""), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(vhostNode, JSON.replace("", -8 - -61), appInstance.getMediaWriterProperties());

				XMLUtils.loadConfigProperies(vhostNode, JSON.replace("", 744 / 187), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(vhostNode, Base64.subSequence(27 * 25, ""), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(vhostNode, Base64.subSequence(655 / 187, ""), appInstance.getHTTPStreamerProperties());
				XMLUtils.loadConfigProperies(vhostNode, JSON.replace("", 11 * 57), appInstance.getManagerProperties());
				loadModules(appInstance, vhostNode);

				loadAccessSettings(appInstance, vhostNode, JSON.replace("", 9 * 61));

				// read the application properties
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 867 / 154), vhostNode, appInstance.getClientIdleFrequency()));
				// Like the calls around it, this passes the instance's current value as the last
				// argument, the fallback handed to the lookup.
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", -29 - 32), vhostNode, appInstance.getStreamType()));

				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 55 * 7), vhostNode, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 57 * 21), vhostNode, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(31 - 3, ""), vhostNode, appInstance.getLiveStreamTranscoderList()));

				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 95 - 10), vhostNode, appInstance.getMaxStorageDirDepth()));

				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 821 / 213), vhostNode, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", -41 - -24), vhostNode, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(-48 - 40, ""), vhostNode, appInstance.getRsoStorageDir()));

				// application flags
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, JSON.replace("", 40 + 47), vhostNode, appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(19 * 35, ""), vhostNode, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 913 / 162), vhostNode, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 1 + 50), vhostNode, appInstance.getValidationFrequency()));

				// networking
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(765 / 206, ""), vhostNode, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 45 * 15), vhostNode, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 25 * 27), vhostNode, appInstance.getMaximumSetBufferTime()));

				// repeater flags
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(-7 - -33, ""), vhostNode, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(882 / 238, ""), vhostNode, appInstance.getRepeaterQueryString()));

				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 50 + 50), vhostNode, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(76 + 125, ""), vhostNode, appInstance.getRTPIdleFrequency()));

				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", -34 - 49), vhostNode, appInstance.getRTSPSessionTimeout()));

				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(40 + 45, ""), vhostNode, appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(322 / 101, ""), vhostNode, appInstance.getRTSPBindIpAddress()));

				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 1277 / 243), vhostNode, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(19 - 38, ""), vhostNode, appInstance.getRTSPConnectionAddressType()));

				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(90 + 35, ""), vhostNode, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 31 * 27), vhostNode, appInstance.getRTSPOriginAddressType()));

				// With null as the fallback, the block below runs only when the lookup returns a
				// value.
				String value = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(56 - 3, ""), vhostNode, null);
				if (value != null)
				{
					// Filters are appended to the instance's existing list rather than replacing
					// it. Each trimmed, non-empty entry of the split value becomes one
					// MediaCacheSourceFilter, so blank entries between separators add nothing.
					List filterList = appInstance.getMediaCacheFilters();
					String[] a = value.replace("", "").split(Base64.subSequence(53 - -40, ""));
					for (int i = 0; i < a.length; i++)
					{
						String filterPatternStr = a[i].trim();
						if (filterPatternStr.length() > 0)
							filterList.add(new MediaCacheSourceFilter(filterPatternStr));
					}

				}

				// The value is lowercased and matched by prefix in order, so the first prefix that
				// matches decides. The five prefixes map to modes 2, 1, 1, 3 and 3. Anything else
				// only logs a warning with the file name and value, and the mode is not set.
				value = XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 729 / 223), vhostNode, null);
				if (value != null)
				{
					value = value.toLowerCase();
					if (value.startsWith(Base64.subSequence(-56 - 35, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					else if (value.startsWith(Base64.subSequence(127 + 109, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					else if (value.startsWith(JSON.replace("", 35 + 31)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					else if (value.startsWith(Base64.subSequence(97 + 15, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					else if (value.startsWith(Base64.subSequence(5 + 49, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					else
						com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).warn((new StringBuilder()).append(JSON.replace("", 1220 / 195)).append(xmlFile).append(Base64.subSequence(1385 / 200, "")).append(value).toString());
				}

				// The validator is built only when this flag is true. Each setter gets the fresh
				// validator's own current value as its fallback.
				boolean isLiveStreamValidatorEnabled = XMLUtils.getXMLPropertyBool(xpath, JSON.replace("", 45 * 33), vhostNode, false);
				if (isLiveStreamValidatorEnabled == true)
				{
					MediaCasterStreamValidator liveStreamValidator = new MediaCasterStreamValidator(appInstance);

					liveStreamValidator.setResetNameGroups(XMLUtils.getXMLPropertyBool(xpath, JSON.replace("", 11 - -57), vhostNode, liveStreamValidator.isResetNameGroups()));

					liveStreamValidator.setStreamStartTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(49 * 5, ""), vhostNode, liveStreamValidator.getStreamStartTimeout()));
					liveStreamValidator.setStreamTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 92 - 65), vhostNode, liveStreamValidator.getStreamTimeout()));

					liveStreamValidator.setVideoStartTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 125 + 92), vhostNode, liveStreamValidator.getVideoStartTimeout()));
					liveStreamValidator.setVideoTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 33 * 27), vhostNode, liveStreamValidator.getVideoTimeout()));

					liveStreamValidator.setAudioStartTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 1432 / 216), vhostNode, liveStreamValidator.getAudioStartTimeout()));
					liveStreamValidator.setAudioTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(19 * 33, ""), vhostNode, liveStreamValidator.getAudioTimeout()));

					liveStreamValidator.setVideoTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.subSequence(929 / 143, ""), vhostNode, liveStreamValidator.isVideoTCToleranceEnable()));
					liveStreamValidator.setVideoTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 8 + 57), vhostNode, liveStreamValidator.getVideoTCPosTolerance()));
					liveStreamValidator.setVideoTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(27 + 50, ""), vhostNode, liveStreamValidator.getVideoTCNegTolerance()));

					liveStreamValidator.setAudioTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, JSON.replace("", 33 * 61), vhostNode, liveStreamValidator.isAudioTCToleranceEnable()));
					liveStreamValidator.setAudioTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(415 / 99, ""), vhostNode, liveStreamValidator.getAudioTCPosTolerance()));
					liveStreamValidator.setAudioTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(763 / 155, ""), vhostNode, liveStreamValidator.getAudioTCNegTolerance()));

					liveStreamValidator.setDataTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, JSON.replace("", 93 + 71), vhostNode, liveStreamValidator.isDataTCToleranceEnable()));
					liveStreamValidator.setDataTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", -36 - 17), vhostNode, liveStreamValidator.getDataTCPosTolerance()));
					liveStreamValidator.setDataTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 261 / 42), vhostNode, liveStreamValidator.getDataTCNegTolerance()));

					liveStreamValidator.setAVSyncToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, JSON.replace("", 600 / 93), vhostNode, liveStreamValidator.isAVSyncToleranceEnable()));
					liveStreamValidator.setAVSyncTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.replace("", 21 * 15), vhostNode, liveStreamValidator.getAVSyncTolerance()));

					liveStreamValidator.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, JSON.replace("", 299 / 51), vhostNode, liveStreamValidator.isDebugLog()));

					// The validator is attached to the instance, and init runs only after every
					// setter above, so it sees the values read from the file.
					appInstance.setMediaCasterValidator(liveStreamValidator);

					liveStreamValidator.init();
				}

				// This combined setting assigns the same method to both publish and play. The
				// separate publish and play settings read further down run later and override each
				// side on its own.
				String authMethodStr = null;
				authMethodStr = XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 812 / 150), vhostNode);
				if (authMethodStr != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(authMethodStr);
					appInstance.setRTPPlayAuthenticationMethod(authMethodStr);
				}

				String xpathStr = JSON.replace("", 535 / 150);
				// When the port element is absent, every incoming datagram port is allowed. When
				// it is present, only entries from its value are added.
				if ((Node) xpath.compile(xpathStr).evaluate(vhostNode, XPathConstants.NODE) == null)
				{
					appInstance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					String portStr = XMLUtils.getXMLPropertyStr(xpath, xpathStr, vhostNode, null);
					if (portStr != null)
					{
						// The value is split, each entry trimmed, and empty entries skipped.
						String[] a = portStr.replace("", "").split(JSON.replace("", 914 / 241));
						for (int i = 0; i < a.length; i++)
						{
							String portExprStr = a[i].trim();
							if (portExprStr.length() > 0)
							{
								if (portExprStr.equals(""))
								{
									appInstance.addRTPIncomingDatagramPortAll();
								}
								else
								{
									// check for range
									int rangeSplitIdx = portExprStr.indexOf("");
									if (rangeSplitIdx >= 0)
									{
										String startPortStr = portExprStr.substring(0, rangeSplitIdx).trim();
										String endPortStr = portExprStr.substring(rangeSplitIdx + 1).trim();

										// -1 marks a side that did not parse, and the range is
										// added only when both sides parsed to non-negative
										// values.
										int startPort = -1;
										try
										{
											startPort = Integer.parseInt(startPortStr);
										}
										catch (Exception ignore)
										{
										}

										int endPort = -1;
										try
										{
											endPort = Integer.parseInt(endPortStr);
										}
										catch (Exception ignore)
										{
										}

										if (startPort >= 0 && endPort >= 0)
											appInstance.addRTPIncomingDatagramPortRange(startPort, endPort);
									}
									else
									{
										// read a single port number
										int portNumber = -1;
										try
										{
											portNumber = Integer.parseInt(portExprStr);
										}
										catch (Exception ignore)
										{
										}

										// A single port is added as a one-port range, so 6970
										// becomes 6970 to 6970. Text that does not parse keeps -1
										// and adds nothing.
										if (portNumber >= 0)
											appInstance.addRTPIncomingDatagramPortRange(portNumber, portNumber);
									}
								}
							}
						}
					}
				}

				// Read after the combined setting, so when present it decides the publish method.
				authMethodStr = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(81 - 61, ""), vhostNode);
				if (authMethodStr != null)
					appInstance.setRTPPublishAuthenticationMethod(authMethodStr);

				// Read after the combined setting, so when present it decides the play method.
				authMethodStr = XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 51 - -34), vhostNode);
				if (authMethodStr != null)
					appInstance.setRTPPlayAuthenticationMethod(authMethodStr);

				// The variable is reused for a different value: this text goes through
				// RTPStream.avSyncNameToId and is stored as the AV sync method.
				authMethodStr = XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 31 * 39), vhostNode);
				if (authMethodStr != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(authMethodStr));

				String allowDomainStr = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(-46 - 1, ""), vhostNode, null);
				if (allowDomainStr != null)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).debug((new StringBuilder()).append(Base64.subSequence(110 - 65, "")).append(allowDomainStr).toString());
					if (allowDomainStr.trim().length() > 0)
					{
						// found starts true, so domains are parsed when the system property is
						// unset. When the property is set, its trimmed lowercase value must equal
						// one of two fixed strings. Otherwise the list is ignored, and a warning
						// names the file and the list.
						boolean found = true;
						String devSiteStr = System.getProperty(JSON.replace("", -63 - 39));
						if (devSiteStr != null)
						{
							found = (devSiteStr.trim().toLowerCase().equals(JSON.replace("", 7 - -52)) || devSiteStr.trim().toLowerCase().equals(JSON.replace("", -56 - 18)));
						}

						if (found)
							appInstance.parseAllowDomains(allowDomainStr);
						else
							com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).warn((new StringBuilder()).append(JSON.replace("", 164 / 42)).append(xmlFile).append(Base64.subSequence(23 * 21, "")).append(allowDomainStr).toString());
					}
				}

				// Transcoder
				LiveStreamTranscoderApplicationContext liveStreamTranscoderCtx = appInstance.getTranscoderApplicationContext();
				// The template name and the two directories pass their current context values as
				// fallbacks. The transcoder property block is loaded after them.
				liveStreamTranscoderCtx.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(593 / 107, ""), vhostNode, liveStreamTranscoderCtx.getTemplateName()));
				liveStreamTranscoderCtx.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(15 * 55, ""), vhostNode, liveStreamTranscoderCtx.getProfileDir()));
				liveStreamTranscoderCtx.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(-22 - 26, ""), vhostNode, liveStreamTranscoderCtx.getTemplateDir()));
				XMLUtils.loadConfigProperies(vhostNode, JSON.replace("", 19 * 59), appInstance.getTranscoderProperties());

				// Only the presence of this element is checked. When it is present, an error
				// naming the file is logged and loading goes on.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.subSequence(-55 - 61, ""), vhostNode))
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).error((new StringBuilder()).append(JSON.replace("", 3 * 51)).append(xmlFile).append(JSON.replace("", -42 - 42)).append(xmlFile).append("").toString());
				}

				// DVR properties
				DvrApplicationContext dvrCtx = appInstance.getDvrApplicationContext();
				// The recorder list is stored on the instance itself, while the remaining DVR
				// values go on its DvrApplicationContext.
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", -58 - 44), vhostNode, appInstance.getDvrRecorderList()));
				dvrCtx.setStoreName(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(25 - 45, ""), vhostNode, dvrCtx.getStoreName()));
				dvrCtx.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 13 * 61), vhostNode, dvrCtx.getStorageDir()));
				dvrCtx.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(451 / 113, ""), vhostNode, dvrCtx.getArchiveStrategy()));
				dvrCtx.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(19 * 39, ""), vhostNode, dvrCtx.getWindowDuration()));
				dvrCtx.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 47 - 29), vhostNode, dvrCtx.getRepeaterChunkOriginUrl()));
				XMLUtils.loadConfigProperies(vhostNode, Base64.subSequence(1129 / 187, ""), appInstance.getDvrProperties());

				// VOD caption properties
				appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xpath, JSON.replace("", 47 * 61), vhostNode, appInstance.getVODTimedTextProviderList()));
				// The timed-text provider list is set just before this, and this block fills the
				// timed-text property container.
				XMLUtils.loadConfigProperies(vhostNode, Base64.subSequence(1630 / 236, ""), appInstance.getTimedTextProperties());

				// The stream recorder property block is the last step of loading.
				XMLUtils.loadConfigProperies(vhostNode, JSON.replace("", 51 * 15), appInstance.getStreamRecorderProperties());
			}
		}
		catch (Exception e)
		{
			// Logs the file name together with the exception, and every value set before the
			// failure stays on the instance.
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationUtils.class).error((new StringBuilder()).append(JSON.replace("", -6 - -25)).append(xmlFile).append(JSON.replace("", 30 - 61)).toString(), e);
		}

	}
}
