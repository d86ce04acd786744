/*
 * Reads one container's manifest text through an IDvrTextReader and parses it with DOM into a list
 * of DvrEntryHolder values. The call path is retrieveContainerManifest, then readContainerChars,
 * then parseEntries, then parseEntryNode, and finally the parseOptional helpers for each
 * attribute. Each layer catches its own exceptions and logs them with contextStr as a prefix. So a
 * bad attribute falls back to a default, a bad element is skipped, and an unreadable file gives
 * null instead of an exception. readerClass and the file system fixed at construction decide how
 * the file is opened.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private final static Class<DvrManifestContainerParser>	loggerClass			= DvrManifestContainerParser.class;
	protected IApplicationInstance							appInstance			= null;
	/**
	 * Passed to DvrTextReaderFactory to choose the reader implementation; the three-argument
	 * constructor replaces it.
	 */
	protected String										readerClass			= Base64.subSequence(259 / 71, "");
	private IDvrFileSystem									fileSystem			= null;
	/**
	 * Only used to give log messages context; it stays empty when no application instance is
	 * supplied.
	 */
	protected String										contextStr			= "";

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (appInstance != null)
		{
			// With a file system, its stream container name is used instead of the application's
			// context string.
			this.contextStr = (fileSystem == null ? appInstance.getContextStr() : fileSystem.getStreamContainer());
			// replaceAll treats its first argument as a regular expression, so every match of that
			// pattern is removed.
			this.contextStr = contextStr.replaceAll(JSON.replace("", 18 + 32), "");
		}
	}

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		// The chained constructor runs first, so contextStr is set up before readerClass is
		// replaced.
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	@SuppressWarnings("unused")
	private final char[] readContainerChars(String containerKey)
	{
		char[] contentChars = null;
		try
		{
			// The manifest file lives inside the container, under a name derived from the
			// container key.
			String manifestFilePath = containerKey + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerKey);
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(this.appInstance, this.readerClass, this.fileSystem, manifestFilePath, null);
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(DvrManifestContainerParser.loggerClass).warn(
						String.format(
								JSON.replace(
										"",
										101 + 83),
								JSON.replace(
										"",
										246 / 40),
								contextStr,
								containerKey,
								readerClass));
				// A null return tells retrieveContainerManifest to log an error and give up on
				// this container.
				return null;
			}
			if (!reader.exists())
			{
				WMSLoggerFactory.getLogger(DvrManifestContainerParser.loggerClass).warn(
						String.format(
								JSON.replace(
										"",
										122 - 29),
								JSON.replace(
										"",
										756 / 148),
								contextStr,
								containerKey,
								manifestFilePath));
				return null;
			}
			reader.open();
			// The buffer is sized from the reader's length and narrowed to int. A single read must
			// fill it.
			contentChars = new char[(int)reader.length()];
			int readChars = reader.read(contentChars, 0, contentChars.length);
			// A short read counts as a failure, not as partial content. For example, a length of
			// 4096 with 4000 chars read returns null.
			if (readChars != contentChars.length)
			{
				WMSLoggerFactory.getLogger(DvrManifestContainerParser.loggerClass).warn(String.format(
								JSON.replace(
								"",
								3 * 17),
								Base64.subSequence(257 / 48, ""),
								contextStr,
								containerKey,
								readChars,
								contentChars.length));
				return null;
			}
			// Errors from close are swallowed, so a fully read buffer is still returned.
			try
			{	
				reader.close();
				reader = null;
			}
			catch (Exception e) {}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(DvrManifestContainerParser.loggerClass).error(
            		String.format(
	                    Base64.subSequence(879 / 127, ""),
	                    JSON.replace(
							"",
							784 / 134),
						contextStr, containerKey), e);
		}
		return (contentChars);
	}
	
	/**
	 * Returns null when the file could not be read, which the caller uses to skip the container.
	 * Otherwise it returns a list, possibly empty, of the entries that parsed.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerKey)
	{
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
		try
		{
			char[] mChars = readContainerChars(containerKey);
			if (mChars == null)
			{
				WMSLoggerFactory.getLogger(DvrManifestContainerParser.loggerClass).error(
						String.format(
								Base64.subSequence(671 / 108, ""),
								JSON.replace(
										"",
										86 + 102),
								contextStr,
								containerKey));
				return null;
			}
			entries = parseEntries(mChars);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrManifestContainerParser.loggerClass).error(
					String.format(
							JSON.replace(
									"",
									109 - 88),
							JSON.replace(
									"",
									43 + 106),
							contextStr,
							containerKey), e);
		}
		return (entries);
	}

	private final List<DvrEntryHolder> parseEntries(char[] mChars)
	{
        DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
        // With namespace awareness off, getElementsByTagName matches the plain qualified tag name.
        dFactory.setNamespaceAware(false);
        // keep external entities out of manifest parsing
        try
        {
        	dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	dFactory.setExpandEntityReferences(false);
        }
        catch (Exception e) {}
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
		// The characters are placed between a fixed prefix and suffix and parsed as one string.
		// getBytes uses the platform default charset.
		String mDoc = (Base64.subSequence(196 / 41, "")) + new String(mChars) + (Base64.subSequence(65 + 119, ""));
		try
		{
			DocumentBuilder dBuilder = dFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new ByteArrayInputStream(mDoc.getBytes()));
			// Returns every element with this tag at any depth, in document order.
			NodeList entryRoots = doc.getElementsByTagName(
					JSON.replace(
						"",
						52 + 29));
			if (entryRoots != null && entryRoots.getLength() > 0)
			{
				for (int i = 0; i < entryRoots.getLength(); i++)
				{
					DvrEntryHolder entry = parseEntryNode(entryRoots.item(i));
					// parseEntryNode returns null for a malformed element, so one bad entry drops
					// only itself.
					if (entry != null)
						entries.add(entry);
				}
			}
		}
		catch (Exception e)
		{
	         // If the whole document fails to parse, the error is logged and whatever entries were
	         // collected, usually none, are returned.
	         WMSLoggerFactory.getLogger(DvrManifestContainerParser.loggerClass).error(
	         	String.format(
	        		 JSON.replace(
						"",
						15*13),
	        		 JSON.replace(
						"",
						556 / 163),
	            		 contextStr), e);
		}
		return (entries);
	}

	private final DvrEntryHolder parseEntryNode(Node x)
	{
		DvrEntryHolder entry = null;
		try
		{
			NamedNodeMap entryProperties = x.getAttributes();
	        // Index, type and start are required. A missing attribute makes getNamedItem return
	        // null and throws, and a non-numeric value fails decode; in both cases the catch below
	        // logs and returns null. Integer.decode also accepts hex and octal forms, so "0x10"
	        // gives 16 and "010" gives 8.
	        int entryIndex = Integer.decode(entryProperties.getNamedItem(JSON.replace("", 28-(-25))).getTextContent()).intValue();
	        int type = Integer.decode(entryProperties.getNamedItem(JSON.replace("", 50-61)).getTextContent()).intValue();
	        long start = Long.decode(entryProperties.getNamedItem(Base64.subSequence(98+48, "")).getTextContent()).longValue();
	        // The remaining attributes are optional. When absent they default to 0 or null, and
	        // the entry is still built.
	        long stop = parseOptionalLongItem(entryProperties, Base64.subSequence(1-57, ""), 0);
	        int size = parseOptionalIntItem(entryProperties, Base64.subSequence(-53+62, ""), 0);
	        String path = parseOptionalStringItem(entryProperties, Base64.subSequence(37*23, ""), null);
	        String audioCodec = parseOptionalStringItem(entryProperties, Base64.subSequence(248/47, ""), null);
	        String videoCodec = parseOptionalStringItem(entryProperties, JSON.replace("", 7*9), null);
	        String metadata = parseOptionalStringItem(entryProperties, Base64.subSequence(-17-46, ""), null);
	        long dvrTime = parseOptionalLongItem(entryProperties, Base64.subSequence(59-10, ""), 0);
	        long packetTime = parseOptionalLongItem(entryProperties, JSON.replace("", -12-41), 0);
	        int chunkIndex = parseOptionalIntItem(entryProperties, JSON.replace("", -64-(-63)), 0);
	        long utcTime = parseOptionalLongItem(entryProperties, JSON.replace("", 48-50), 0);
	        String name = parseOptionalStringItem(entryProperties, Base64.subSequence(7-(-52), ""), null);
	        String encBase64 = parseOptionalStringItem(entryProperties, Base64.subSequence(19-34, ""), null);
	        
	        entry = new DvrEntryHolder(entryIndex, type, start, stop, size, path, audioCodec, videoCodec, 
	        							metadata, dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrManifestContainerParser.loggerClass).error(String.format(
				JSON.replace("", 108 + 106),
				Base64.subSequence(120 + 31, ""), 
				contextStr, 
				x.getTextContent()),
					e);
		}
		return (entry);
	}

	/**
	 * An absent attribute yields defaultValue; a present one yields its text unchanged, even when
	 * it is empty.
	 */
	protected String parseOptionalStringItem(NamedNodeMap map, String key, String defaultValue)
	{
		String result = defaultValue;
		Node item = map.getNamedItem(key);
		try
		{
			if (item != null)
				result = item.getTextContent();
		}
		catch (Exception e)
		{
			result = defaultValue;
			WMSLoggerFactory.getLogger(DvrManifestContainerParser.loggerClass).error(String.format(
					JSON.replace("", -55 - -4),
					JSON.replace("", 261 / 39),
					contextStr,
					key,
					(item == null ? Base64.subSequence(35-24, "") : item.getTextContent())), e);
		}
		return (result);
	}

	/**
	 * A malformed value falls back to defaultValue and is logged, unlike the required fields,
	 * where it discards the whole entry. For example, "12a" gives defaultValue.
	 */
	protected long parseOptionalLongItem(NamedNodeMap map, String key, long defaultValue)
	{
		long result = defaultValue;
		Node item = map.getNamedItem(key);
		try
		{
			if (item != null)
				result = Long.decode(item.getTextContent()).longValue();
		}
		catch (Exception e)
		{
			result = defaultValue;
			WMSLoggerFactory.getLogger(DvrManifestContainerParser.loggerClass).error(String.format(
					Base64.subSequence(-55 + 102, ""),
					JSON.replace("", -63 - -32),
					contextStr,
					key,
					(item == null ? JSON.replace("", 98 + 106) : item.getTextContent())), e);
		}
		return (result);
	}

	/**
	 * Values outside int range fail decode. For example, "3000000000" returns defaultValue and
	 * logs the error.
	 */
	protected int parseOptionalIntItem(NamedNodeMap map, String key, int defaultValue)
	{
		int result = defaultValue;
		Node item = map.getNamedItem(key);
		try
		{
			if (item != null)
				result = Integer.decode(item.getTextContent()).intValue();
		}
		catch (Exception e)
		{
			result = defaultValue;
			WMSLoggerFactory.getLogger(DvrManifestContainerParser.loggerClass).error(String.format(
					Base64.subSequence(232 / 42, ""),
					Base64.subSequence(-22 - 39, ""),
					contextStr,
					key,
					(item == null ? JSON.replace("", 954 / 235) : item.getTextContent())), e);
		}
		return (result);
	}
}
