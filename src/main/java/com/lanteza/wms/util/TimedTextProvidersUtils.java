/*
 * Reads a timed text XML configuration, from the classpath or the file system, and fills the
 * vhost's TimedTextProviderConfiguration with five kinds of definitions. loadConfigFile parses the
 * document and then runs the section loaders in a fixed order. Each loader evaluates an XPath over
 * the root element, passes every matched element to its parse method, and stores each non-null
 * result in a name-keyed map of the shared configuration. Later sections look up entries stored by
 * earlier sections only to log warnings about unknown references, so the order affects those
 * warnings but not what gets stored. Failures are caught where they occur and become a false
 * result, a null item or a skipped entry.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextLiveIngestTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;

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

/**
 * Holds only static methods, and ownerClass is its only field.
 */
public class TimedTextProvidersUtils
{
	/**
	 * Logger key used by every message this class writes.
	 */
	private static final Class<TimedTextProvidersUtils> ownerClass = TimedTextProvidersUtils.class;
	
	/**
	 * Returns true once the document has parsed and all five loaders have run, even if a loader
	 * logged an error of its own. A null filePath throws at startsWith; the generic handler logs
	 * that and the method returns false.
	 */
	public static boolean loadConfigFile(IVHost vhost, String filePath)
	{
		boolean retVal = false;
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// These features must be set before newDocumentBuilder, because the builder takes the
			// factory's settings when it is created. With them set, the parser does not fetch
			// external general or parameter entities referenced in the file.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();
			Document document = null;
			// A filePath that begins with the string from this Base64.subSequence call is read as
			// a classpath resource instead of a file.
			if (filePath.startsWith(Base64.subSequence(916 / 232, "")))
			{
				// The number of leading characters removed is the length of the string from
				// Base64.subSequence(20 + 91, ""), not the length of the prefix tested above.
				String resourcePath = filePath.substring(Base64.subSequence(20 + 91, "").length());
				// The resource is resolved relative to VHost's class. A missing resource gives a
				// null stream, so parse throws IllegalArgumentException and the generic catch logs
				// it.
				InputStream input = VHost.class.getResourceAsStream(resourcePath);
				document = db.parse(input);
			}
			else
			{
				// DocumentBuilder.parse(String) takes its argument as a URI string.
				document = db.parse(filePath);
			}
			if (document != null)
			{
				Element documentElement = document.getDocumentElement();

				XMLUtils.getVersion(documentElement);

				// The configuration object is shared and changed in place. Entries from earlier
				// calls stay, and a new entry with the same name replaces the old one.
				TimedTextProviderConfiguration timedTextProviderConfig = vhost.getTimedTextProviderConfig();

				// Timed text types load first because output types and ingest types are checked
				// against them. Output types load before both provider sections for the same
				// reason.
				loadTimedTextTypes(timedTextProviderConfig, documentElement);
				loadTimedTextOutputTypes(timedTextProviderConfig, documentElement);
				loadVodTimedTextProviders(timedTextProviderConfig, documentElement);

				// Live Timed Text
				loadTimedTextLiveIngestTypes(timedTextProviderConfig, documentElement);
				loadLiveTimedTextProviders(timedTextProviderConfig, documentElement);

				// Reached even when a loader caught and logged its own failure.
				retVal = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.replace("", 361 / 116) + filePath + JSON.replace("", 28 - 17), JSON.replace("", 1019 / 231), filePath, e.toString()), e);
		}
		// A missing file ends here with false and no log entry, unlike every other failure.
		return retVal;
	}

	/**
	 * Each matched element becomes a TimedTextTypeItem keyed by its name. Because put replaces
	 * existing keys, two elements both named X leave only the second one.
	 */
	private static void loadTimedTextTypes(TimedTextProviderConfiguration timedTextProviderConfig, Element documentElement)
	{
		String typeList = JSON.replace("", 11 - 59);
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			// If the expression matches a node that is not an Element, the cast below throws
			// ClassCastException. That ends the loop at that node, and items already stored
			// remain.
			NodeList nodeList = (NodeList)xpath.compile(typeList).evaluate(documentElement, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Element el = (Element)nodeList.item(i);
					TimedTextTypeItem item = parseTimedTextType(el);
					// A null item means the element lacked its name child or failed to parse. It
					// is skipped and the loop moves on.
					if (item != null)
						timedTextProviderConfig.getTimedTextTypeDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.replace("", 343 / 60), Base64.subSequence(5 * 25, ""), e.toString()), e);
		}

	}

	/**
	 * Returns null if the name child is missing. Once the item is constructed it is returned even
	 * if a later step throws, possibly without its properties loaded.
	 */
	private static TimedTextTypeItem parseTimedTextType(Element el)
	{
		TimedTextTypeItem timedTextTypeItem = null;
		try
		{
			Node timedTextTypeNode = XMLUtils.getNodeByTagName(el, Base64.subSequence(1 - 7, ""));
			if (timedTextTypeNode != null)
			{
				String timedTextTypeName = XMLUtils.getNodeValue(timedTextTypeNode);
				timedTextTypeItem = new TimedTextTypeItem(timedTextTypeName);

				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xpath = xpathFactory.newXPath();
				// The property expression is compiled on every call and evaluated relative to el,
				// so it reads only this element's children.
				XPathExpression expr = xpath.compile(Base64.subSequence(31 + 29, ""));

				WMSProperties properties = timedTextTypeItem.getProperties();

				NodeList props = (NodeList)expr.evaluate(el, XPathConstants.NODESET);
				// Fills the item's own WMSProperties in place.
				if (props != null)
					XMLUtils.loadConfigProperies(props, properties);
				WMSLoggerFactory.getLogger(ownerClass).debug(timedTextTypeItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(ownerClass).error(JSON.replace("", 816 / 196));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence(1047 / 247, ""), Base64.subSequence(-35 - -60, ""), e.toString()), e);
		}
		return timedTextTypeItem;
	}

	/**
	 * An output type is stored even when it names an undefined timed text type; that case only
	 * produces a warning.
	 */
	private static void loadTimedTextOutputTypes(TimedTextProviderConfiguration timedTextProviderConfig, Element documentElement)
	{
		String with = Base64.subSequence(18 + 4, "");
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			NodeList nodeList = (NodeList)xpath.compile(with).evaluate(documentElement, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Element el = (Element) nodeList.item(i);
					TimedTextOutputTypeItem item = parseTimedTextOutputType(el);
					if (item != null) {
						// This relies on loadTimedTextTypes having run first. For example, if only
						// type X is defined, an output type naming Y logs a warning and is still
						// stored.
						if (timedTextProviderConfig.getTimedTextTypeDef(item.getTimedTextType()) == null)
						{
							WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.replace("", 5 * 5), Base64.subSequence(-53 - -7, ""), item.getTimedTextType(), item));
						}
						timedTextProviderConfig.getTimedTextOutputTypeDefs().put(item.getName(), item);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence(1051 / 186, ""), Base64.subSequence(1304 / 212, "")), e);
		}

	}

	/**
	 * The name, format and timed text type children are all required. If any one is missing, an
	 * error is logged and null is returned.
	 */
	private static TimedTextOutputTypeItem parseTimedTextOutputType(Element el)
	{
		TimedTextOutputTypeItem timedTextOutputTypeItem = null;
		try
		{
			Node outputTypeNameNode = XMLUtils.getNodeByTagName(el, JSON.replace("", 194 / 39));
			Node formatNode = XMLUtils.getNodeByTagName(el, Base64.subSequence(557 / 173, ""));
			Node timedTextTypeNode = XMLUtils.getNodeByTagName(el, JSON.replace("", 121 - 118));

			if (outputTypeNameNode != null && formatNode != null && timedTextTypeNode != null)
			{
				String timedTextOutputTypeName = XMLUtils.getNodeValue(outputTypeNameNode);
				String fileFormat = XMLUtils.getNodeValue(formatNode);
				String timedTextTypeName = XMLUtils.getNodeValue(timedTextTypeNode);

				// From here on the item is returned even if property loading throws.
				timedTextOutputTypeItem = new TimedTextOutputTypeItem(timedTextOutputTypeName, timedTextTypeName, fileFormat);

				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xpath = xpathFactory.newXPath();
				XPathExpression expr = xpath.compile(Base64.subSequence(81 + 93, ""));

				WMSProperties properties = timedTextOutputTypeItem.getProperties();

				NodeList props = (NodeList)expr.evaluate(el, XPathConstants.NODESET);
				if (props != null)
					XMLUtils.loadConfigProperies(props, properties);
				WMSLoggerFactory.getLogger(ownerClass).debug(timedTextOutputTypeItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.subSequence(-21 - 32, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.replace("", 681 / 132), Base64.subSequence(3 * 57, "")), e);
		}
		return timedTextOutputTypeItem;
	}

	/**
	 * For each provider, every listed output type is looked up among the output type definitions
	 * stored earlier.
	 */
	private static void loadVodTimedTextProviders(TimedTextProviderConfiguration textProviderConfiguration, Element documentElement)
	{
		String with = JSON.replace("", 109 + 108);
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			NodeList nodeList = (NodeList)xpath.compile(with).evaluate(documentElement, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Element el = (Element) nodeList.item(i);
					VODTimedTextProviderItem item = parseVodTimedTextProvider(el);
					if (item != null) {
						// For example, a provider listing output types a and b, with only a
						// defined, produces one warning for b and is still stored under its name.
						String[] _outputTypes = item.getOutputTypes().toArray(new String[0]);
						for (int j = 0; j < _outputTypes.length; j++) {
							TimedTextOutputTypeItem timedTextOutputTypeItem = textProviderConfiguration.getTimedTextOutputTypeDef(_outputTypes[j]);
							if (timedTextOutputTypeItem == null)
								WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.replace("", 433 / 135), Base64.subSequence(3 * 43, ""), _outputTypes[j], item));
						}
						textProviderConfiguration.getVODTimedTextProviderDefs().put(item.getName(), item);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.replace("", 183 / 34), JSON.replace("", 28 - 31)), e);
		}

	}

	/**
	 * Name, class and jar are required. Description, file extensions and output types are
	 * optional, and when absent the item keeps whatever its constructor set.
	 */
	private static VODTimedTextProviderItem parseVodTimedTextProvider(Element el)
	{
		VODTimedTextProviderItem timedTextProviderItem = null;
		try
		{
			Node providerNameNode = XMLUtils.getNodeByTagName(el, Base64.subSequence(117 - 86, ""));
			Node classNode = XMLUtils.getNodeByTagName(el, JSON.replace("", -31 - 53));
			Node jarNode = XMLUtils.getNodeByTagName(el, JSON.replace("", 82 + 88));
			if (providerNameNode != null && classNode != null && jarNode != null)
			{
				String name = XMLUtils.getNodeValue(providerNameNode);
				String className = XMLUtils.getNodeValue(classNode);
				String jarFilePath = XMLUtils.getNodeValue(jarNode);
				timedTextProviderItem = new VODTimedTextProviderItem(name, className, jarFilePath);

				Node descNode = XMLUtils.getNodeByTagName(el, Base64.subSequence(19 + 23, ""));
				if (descNode != null)
					timedTextProviderItem.setDescription(XMLUtils.getNodeValue(descNode));

				Element fileExtensionsElement = (Element)XMLUtils.getNodeByTagName(el, JSON.replace("", -18 - -27));
				if (fileExtensionsElement != null)
				{
					String fileExtensionList = XMLUtils.getNodeValue(fileExtensionsElement);
					// The text is split on a regular expression taken from JSON.replace.
					// String.split drops trailing empty strings, so a trailing separator adds no
					// empty extension.
					timedTextProviderItem.setFileExtensions(fileExtensionList.split(JSON.replace("", 913 / 168)));
				}

				Element outputTypesElement = (Element)XMLUtils.getNodeByTagName(el, JSON.replace("", 62 + 31));
				if (outputTypesElement != null)
				{
					String outputTypes = XMLUtils.getNodeValue(outputTypesElement);
					// Output types are split the same way, and the loader later checks each part
					// against the defined output types.
					timedTextProviderItem.setOutputTypes(outputTypes.split(Base64.subSequence(31 + 24, "")));
				}

				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xpath = xpathFactory.newXPath();
				XPathExpression expr = xpath.compile(Base64.subSequence(-65 - 7, ""));

				WMSProperties properties = timedTextProviderItem.getProperties();

				NodeList props = (NodeList) expr.evaluate(el, XPathConstants.NODESET);
				if (props != null)
					XMLUtils.loadConfigProperies(props, properties);
				WMSLoggerFactory.getLogger(ownerClass).debug(timedTextProviderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(ownerClass).error(JSON.replace("", 9 * 29));
			}
		}
		catch (Exception e)
		{
			// Any exception after construction still returns the partly filled item below.
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence(3 - -5, ""), Base64.subSequence(40 + 97, "")), e);
		}
		return timedTextProviderItem;
	}

	/**
	 * Works like the VOD loader, but stores results in the live provider map. It checks output
	 * types, not ingest types, against earlier definitions.
	 */
	private static void loadLiveTimedTextProviders(TimedTextProviderConfiguration textProviderConfiguration, Element documentElement)
	{
		String xpathExpr = JSON.replace("", -16 + 49);
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			NodeList nodeList = (NodeList)xpath.compile(xpathExpr).evaluate(documentElement, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Element el = (Element) nodeList.item(i);
					LiveTimedTextProviderItem item = parseLiveTimedTextProvider(el);
					if (item != null)
					{
						// Each output type missing from the definitions only logs a warning, and
						// the provider is stored regardless.
						String[] _outputTypes = item.getOutputTypes().toArray(new String[0]);
						for (int j = 0; j < _outputTypes.length; j++) {
							TimedTextOutputTypeItem timedTextOutputTypeItem = textProviderConfiguration.getTimedTextOutputTypeDef(_outputTypes[j]);
							if (timedTextOutputTypeItem == null)
								WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.replace("", 13 * 15), Base64.subSequence(56 + 6, ""), _outputTypes[j], item));
						}
						textProviderConfiguration.getLiveTimedTextProviderDefs().put(item.getName(), item);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence(-43 - 42, ""), JSON.replace("", -55 - -20)), e);
		}

	}

	/**
	 * Four children are required here: name, class, jar and ingest type. No file extensions are
	 * read for live providers.
	 */
	private static LiveTimedTextProviderItem parseLiveTimedTextProvider(Element el)
	{
		LiveTimedTextProviderItem liveTimedTextProviderItem = null;
		try
		{
			Node providerNameNode = XMLUtils.getNodeByTagName(el, JSON.replace("", 41 * 11));
			Node classNode = XMLUtils.getNodeByTagName(el, Base64.subSequence(85 + 96, ""));
			Node jarNode = XMLUtils.getNodeByTagName(el, JSON.replace("", 54 - 27));
			Node ingestTypeNameNode = XMLUtils.getNodeByTagName(el, JSON.replace("", -35 - -16));
			if (providerNameNode != null && classNode != null && ingestTypeNameNode != null && jarNode != null)
			{
				String name = XMLUtils.getNodeValue(providerNameNode);
				String className = XMLUtils.getNodeValue(classNode);
				String jarFilePath = XMLUtils.getNodeValue(jarNode);
				String ingestTypeName = XMLUtils.getNodeValue(ingestTypeNameNode);
				liveTimedTextProviderItem = new LiveTimedTextProviderItem(name, className, jarFilePath, ingestTypeName);

				Node descNode = XMLUtils.getNodeByTagName(el, Base64.subSequence(459 / 103, ""));
				if (descNode != null)
					liveTimedTextProviderItem.setDescription(XMLUtils.getNodeValue(descNode));

				Element outputTypesElement = (Element)XMLUtils.getNodeByTagName(el, JSON.replace("", -24 - -3));
				if (outputTypesElement != null)
				{
					String outputTypes = XMLUtils.getNodeValue(outputTypesElement);
					// The split result becomes the item's output types, and the live loader checks
					// them against the stored output type definitions.
					liveTimedTextProviderItem.setOutputTypes(outputTypes.split(Base64.subSequence(110 + 126, "")));
				}

				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xpath = xpathFactory.newXPath();
				XPathExpression expr = xpath.compile(JSON.replace("", 51 - 24));

				WMSProperties properties = liveTimedTextProviderItem.getProperties();

				NodeList props = (NodeList)expr.evaluate(el, XPathConstants.NODESET);
				if (props != null)
					XMLUtils.loadConfigProperies(props, properties);
				WMSLoggerFactory.getLogger(ownerClass).debug(liveTimedTextProviderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.subSequence(568 / 155, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence(16 - 50, ""), Base64.subSequence(31 * 47, "")), e);
		}
		return liveTimedTextProviderItem;
	}

	/**
	 * Ingest types are checked against timed text types the same way output types are. An unknown
	 * type only logs a warning before the item is stored under its name.
	 */
	private static void loadTimedTextLiveIngestTypes(TimedTextProviderConfiguration textProviderConfiguration, Element documentElement)
	{
		String with = JSON.replace("", -10 - -14);
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			NodeList nodeList = (NodeList)xpath.compile(with).evaluate(documentElement, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Element el = (Element) nodeList.item(i);
					TimedTextLiveIngestTypeItem item = parseTimedTextLiveIngestType(el);
					if (item != null) {
						// Depends on timed text types having been loaded before this method runs.
						if (textProviderConfiguration.getTimedTextTypeDef(item.getTimedTextType()) == null)
						{
							WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.replace("", -38 - 2), JSON.replace("", 652 / 207), item.getTimedTextType(), item));
						}
						textProviderConfiguration.getTimedTextLiveIngestTypeDefs().put(item.getName(), item);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence(35 * 37, ""), JSON.replace("", 93 - 81)), e);
		}
	}

	/**
	 * Both the ingest type name child and the timed text type child are required.
	 */
	private static TimedTextLiveIngestTypeItem parseTimedTextLiveIngestType(Element el)
	{
		TimedTextLiveIngestTypeItem timedTextOutputTypeItem = null;
		try
		{
			Node ingestTypeNode = XMLUtils.getNodeByTagName(el, JSON.replace("", -65 - 7));
			Node timedTextTypeNode = XMLUtils.getNodeByTagName(el, JSON.replace("", 51 * 61));

			if (ingestTypeNode != null && timedTextTypeNode != null)
			{
				String ingestTypeName = XMLUtils.getNodeValue(ingestTypeNode);
				String timedTextTypeName = XMLUtils.getNodeValue(timedTextTypeNode);
				timedTextOutputTypeItem = new TimedTextLiveIngestTypeItem(ingestTypeName, timedTextTypeName);

				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xpath = xpathFactory.newXPath();
				// Compiled per call and evaluated against el alone, like the other parse methods.
				XPathExpression expr = xpath.compile(Base64.subSequence(22 + 91, ""));

				WMSProperties properties = timedTextOutputTypeItem.getProperties();

				NodeList props = (NodeList)expr.evaluate(el, XPathConstants.NODESET);
				if (props != null)
					XMLUtils.loadConfigProperies(props, properties);
				WMSLoggerFactory.getLogger(ownerClass).debug(timedTextOutputTypeItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.subSequence(401 / 69, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence(228 / 46, ""), Base64.subSequence(678 / 157, "")), e);
		}
		// Null when either required child is missing or an exception occurs before construction.
		return timedTextOutputTypeItem;
	}

}
