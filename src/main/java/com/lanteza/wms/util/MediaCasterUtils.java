/*
 * Resolves stream names through alias files in an application's storage directory and loads media
 * caster definitions from an XML config onto a virtual host. Each of the three alias handlers
 * checks whether the name ends in its extension and, if so, builds a file path under the storage
 * path. isInStoragePath then confirms that this path stays inside the directory, and the handler
 * reads the first usable line, or for stream aliases a run of lines, as the replacement name.
 * loadConfigFile parses the config, loadMediaCasterList selects entries by XPath, and
 * loadMediaCaster turns each entry into an item stored in the host's media caster map by name.
 * Errors are logged, and the input name or a null item is returned instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;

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

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";						// mediacaster.streamalias extension
	public static final String REPEATALIASEXTENSION = "";				// mediacaster.repeatalias extension
	public static final String PLAYALIASEXTENSION = "";			// mediacaster.playalias extension
	
	/**
	 * Returns true only when the instance has a stream set, a media caster map, and a caster
	 * registered under fullname; a null at any step yields false.
	 */
	public static boolean isMediaCasterStream(IApplicationInstance appInstance, String fullname)
	{
		
		boolean isMediaCaster = false;
		
		if (appInstance.getStreams() != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			if (mediaCasterStreams != null)
			{
				if (mediaCasterStreams.getMediaCaster(fullname) != null)
					isMediaCaster = true;
			}
		}
		
		return isMediaCaster;
	}
	
	/**
	 * Both paths are made absolute and normalized before comparing, so ".." segments are resolved
	 * first, and Path.startsWith compares whole name elements. For example, base /data/content and
	 * file /data/content/../other/a resolve to /data/other/a, giving false; /data/contentX/a also
	 * gives false.
	 */
	private static boolean isInStoragePath(String storagePath, File file)
	{
		Path base = new File(String.valueOf(storagePath)).getAbsoluteFile().toPath().normalize();
		Path target = file.getAbsoluteFile().toPath().normalize();
		return target.startsWith(base);
	}
	
	/**
	 * If we have been given a playalias file then load it and extract the
	 * stream name from its first usable line. If we weren't given a playalias,
	 * return the name passed to us.
	 * 
	 * @param appInstance
	 *            the application instance
	 * @param streamName
	 *            the stream name
	 * @return the stream path
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String path = streamName;
		
		BufferedReader in = null;
		
		try
		{
			// The extension check ignores case because the name is lowercased first; names without
			// the extension are returned unchanged.
			if (streamName.toLowerCase().endsWith(JSON.replace("", 4 + 40)))
			{
				String storagePath = appInstance.getStreamStoragePath();
				String playAliasFilePath = storagePath + "" + streamName;
				File playAliasFile = new File(playAliasFilePath);
				// The containment check runs before exists(), so an alias name that climbs out of
				// the storage directory is never opened and the original name is returned.
				if (isInStoragePath(storagePath, playAliasFile) && playAliasFile.exists())
				{
					boolean pathFound = false;
					in = new BufferedReader(new FileReader(playAliasFile));
					String inLine = null;
					while ((inLine = in.readLine()) != null)
					{
						inLine = inLine.trim();
						if (inLine.startsWith("") || inLine.length() == 0)
						{
							continue;
						}
						else
						{
							path = inLine;
							pathFound = true;
							break;
						}
					}
					// Closing and nulling the reader here means the cleanup block below acts only
					// when an exception was thrown while the file was open.
					in.close();
					in = null;
					// With no usable line, path is still streamName, so the caller gets back the
					// name it passed in, and a warning names the file.
					if (pathFound == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.subSequence(29 * 19, "") + streamName + Base64.subSequence(23 * 53, "") + playAliasFilePath);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.replace("", 834 / 196) + streamName + JSON.replace("", -21 - 58), e);
		}
		
		// Reached both after normal completion, when in is already null, and after an exception; a
		// failure to close is logged, not thrown.
		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.replace("", 45 * 49) + streamName + JSON.replace("", 49 * 31), e);
			}
			in = null;
		}
		
		return path;
	}
	
	/**
	 * Same lookup as handlePlayAliasFile with a different extension, except that the result can
	 * span several lines of the file.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String path = streamName;
		
		BufferedReader in = null;
		
		try
		{
			if (streamName.toLowerCase().endsWith(JSON.replace("", 22 - 28)))
			{
				String storagePath = appInstance.getStreamStoragePath();
				String streamAliasFilePath = storagePath + "" + streamName;
				File streamAliasFile = new File(streamAliasFilePath);
				if (isInStoragePath(storagePath, streamAliasFile) && streamAliasFile.exists())
				{
					boolean pathFound = false;
					boolean isSMIL = false;
					in = new BufferedReader(new FileReader(streamAliasFile));
					String inLine = null;
					StringBuilder smilData = new StringBuilder();
					while ((inLine = in.readLine()) != null)
					{
						inLine = inLine.trim();
						if (inLine.startsWith("") || inLine.length() == 0)
						{
							continue;
						}
						else
						{
							// The first usable line decides the mode. If it starts with the
							// marker, isSMIL stays true and every later usable line is appended;
							// otherwise the loop stops after that one line. Lines are trimmed and
							// joined with no separator, so usable lines "a", "b", "c" in marker
							// mode give "abc".
							if (inLine.trim().startsWith(""))
								isSMIL = true;
							pathFound = true;
							smilData.append(inLine);
							if (!isSMIL)
								break;
						}
					}
					in.close();
					in = null;
					if (pathFound == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.subSequence(49 * 51, "") + streamName + Base64.subSequence(-39 - 43, "") + streamAliasFilePath);
					}
					else
					{
						// The accumulated text replaces streamName only when at least one usable
						// line was found.
						path = smilData.toString();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(37 - -4, "") + streamName + Base64.subSequence(-11 - 40, ""), e);
		}
		
		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(901 / 239, "") + streamName + JSON.replace("", 47 * 47), e);
			}
			in = null;
		}
		
		return path;
	}
	/**
	 * Resolves a repeat alias the same way as a play alias: the first usable line of a file inside
	 * the storage path replaces streamName. streamName is returned when the extension does not
	 * match, the file is missing or outside the storage path, no line is usable, or reading fails.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String path = streamName;
		
		BufferedReader in = null;
		
		try
		{
			if (streamName.toLowerCase().endsWith(Base64.subSequence(114 + 38, "")))
			{
				String storagePath = appInstance.getStreamStoragePath();
				String repeatAliasFilePath = storagePath + "" + streamName;
				File repeatAliasFile = new File(repeatAliasFilePath);
				if (isInStoragePath(storagePath, repeatAliasFile) && repeatAliasFile.exists())
				{
					boolean pathFound = false;
					in = new BufferedReader(new FileReader(repeatAliasFile));
					String inLine = null;
					while ((inLine = in.readLine()) != null)
					{
						inLine = inLine.trim();
						if (inLine.startsWith("") || inLine.length() == 0)
						{
							continue;
						}
						else
						{
							path = inLine;
							pathFound = true;
							break;
						}
					}
					in.close();
					in = null;
					if (pathFound == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.subSequence(750 / 127, "") + streamName + JSON.replace("", 3 - -18) + repeatAliasFilePath);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.replace("", 53 - 7) + streamName + JSON.replace("", 10 - -36), e);
		}
		
		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(-27 - -32, "") + streamName + Base64.subSequence(23 * 31, ""), e);
			}
			in = null;
		}
		
		return path;
	}
	
	/**
	 * Builds one media caster item from a config element. Name, URL and stream name children are
	 * required; if any is missing, null is returned and an error logged. Connection timeout,
	 * keep-alive time, description and properties are optional.
	 */
	public static MediaCasterItem loadMediaCaster(Element element)
	{
		MediaCasterItem mediaCasterItem = null;
		
		try
		{
			Element mediaCasterElem = element;
			
			Node nameNode = XMLUtils.getNodeByTagName(mediaCasterElem, JSON.replace("", 9 * 21));
			Node urlNode = XMLUtils.getNodeByTagName(mediaCasterElem, JSON.replace("", 330 / 93));
			Node streamNameNode = XMLUtils.getNodeByTagName(mediaCasterElem, Base64.subSequence(-23 - -20, ""));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(mediaCasterElem, JSON.replace("", 15 * 61));
			Node keepAliveTimeNode = XMLUtils.getNodeByTagName(mediaCasterElem, JSON.replace("", 55 * 3));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpe = xpath.compile(Base64.subSequence(916 / 226, ""));
			
			if (nameNode != null && urlNode != null && streamNameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String url = XMLUtils.getNodeValue(urlNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				mediaCasterItem = new MediaCasterItem(name, url, streamName);
				
				// A timeout that is not an integer is logged and skipped, leaving the item's own
				// setting untouched; the item is still built.
				if (connectionTimeoutNode != null)
				{
					String connectionTimeoutStr = XMLUtils.getNodeValue(connectionTimeoutNode);
					try
					{
						int connectionTimeout = Integer.parseInt(connectionTimeoutStr);
						mediaCasterItem.setConnectionTimeout(connectionTimeout);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(19 * 13, ""), e);
					}
				}
				
				if (keepAliveTimeNode != null)
				{
					String keepAliveTimeStr = XMLUtils.getNodeValue(keepAliveTimeNode);
					try
					{
						int keepAliveTime = Integer.parseInt(keepAliveTimeStr);
						mediaCasterItem.setKeepAliveTime(keepAliveTime);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(31 * 27, ""), e);
					}
				}
				
				Element descNode = (Element) XMLUtils.getNodeByTagName(mediaCasterElem, JSON.replace("", 44 + 61));
				if (descNode != null)
				{
					String desc = XMLUtils.getNodeValue(descNode);
					mediaCasterItem.setDescription(desc);
				}
				
				WMSProperties props = mediaCasterItem.getProperties();
				
				// Properties come from an XPath evaluated relative to this entry's element, so
				// only its own nested properties land in the item. If this step throws, the item
				// already constructed above is still returned after the outer catch logs the
				// error.
				NodeList propList = (NodeList) xpe.evaluate(mediaCasterElem, XPathConstants.NODESET);
				if (propList != null)
				{
					XMLUtils.loadConfigProperies(propList, props);
				}
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCasterItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(112 + 108, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.replace("", 13 * 57), e);
		}
		
		return mediaCasterItem;
	}
	
	public static void loadMediaCasterList(Element xmlRoot, String rootPath, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFact = XMLUtils.newXPathFactory();
			XPath xpath = xpathFact.newXPath();
			XPathExpression xpe = xpath.compile(rootPath);
			
			NodeList propList = (NodeList) xpe.evaluate(xmlRoot, XPathConstants.NODESET);
			if (propList != null)
			{
				for (int i = 0; i < propList.getLength(); i++)
				{
					// Each selected node is cast to Element, so rootPath must select elements;
					// entries are keyed by name, and a duplicate name replaces the earlier entry
					// in the host's map.
					MediaCasterItem entry = MediaCasterUtils.loadMediaCaster((Element) propList.item(i));
					Map<String, MediaCasterItem> mediaCasterMap = vhost.getMediaCasterList().getMediaCasterDefs();
					mediaCasterMap.put(entry.getName(), entry);
					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.replace("", 235 / 43), e);
		}
	}
	
	/**
	 * Returns true only when the document parsed and its media caster section was processed; a
	 * missing file returns false silently, and other failures are logged with the file name.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		boolean isLoaded = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(5 + 40, "") + configFile);
		
		try
		{
			DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
			docFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFact.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFact.newDocumentBuilder();
			
			Document doc = null;
			// Names with the computed prefix are read as resources relative to VHost after cutting
			// from the front as many characters as another computed string holds; anything else
			// goes to the parser as a file path or URI.
			if (configFile.startsWith(JSON.replace("", 17 * 57)))
			{
				InputStream configFileIS = VHost.class.getResourceAsStream(configFile.substring(JSON.replace("", 81 + 37).length()));
				doc = docBuilder.parse(configFileIS);
			}
			else
			{
				doc = docBuilder.parse(configFile);
			}

			XPathFactory xpathFact = XMLUtils.newXPathFactory();
			XPath xpath = xpathFact.newXPath();
			
			if (doc != null)
			{
				Element xmlRoot = doc.getDocumentElement();
				
				XMLUtils.getVersion(xmlRoot);
				// Load MediaCasterList
				MediaCasterUtils.loadMediaCasterList(xmlRoot, Base64.subSequence(24 - -52, ""), vhost);
				
				isLoaded = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(63 * 37, "") + configFile + "", e);
		}
		
		return isLoaded;
	}
}
