package com.lanteza.wms.mediacache.impl;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Reads a media cache configuration file into a MediaCacheConfig: its values, its store and source lists
 * (each item's values and properties) and its properties, all under hidden tag names as the other
 * configuration loaders read theirs.
 */
public class MediaCacheUtils
{
	private static final Class<MediaCacheUtils> logClass = MediaCacheUtils.class;

	// hidden tag name, config member (its setter set{member})
	private static final String[][] CONFIG_VALUES = {{"", "GCFrequency"}, {"", "CacheWriterPoolSize"}, {"", "CacheReadAheadPoolSize"},
		{"", "MaxPendingWriteRequestSize"}, {"", "MaxPendingReadAheadRequestSize"}, {"", "ContextMapperClass"}, {"", "AddFileExtensionIfNeeded"},
		{"", "URLEscapeStreamNameSpaces"}, {"", "URLEscapeStreamNameAll"}, {"", "OnStartReloadCache"}, {"", "OnStartReloadCacheVerifySource"},
		{"", "DebugLog"}};
	private static final String[][] STORE_VALUES = {{"", "Path"}, {"", "MaxSize"}, {"", "Level1FolderCount"}, {"", "Level2FolderCount"},
		{"", "FileCount"}, {"", "WriteRate"}, {"", "WriteRateMaxBucketSize"}, {"", "WriteRateFillFrequency"}};
	private static final String[][] SOURCE_VALUES = {{"", "Name"}, {"", "BasePath"}, {"", "Prefix"}, {"", "ReaderClass"}, {"", "BaseClass"},
		{"", "DefaultBlockSize"}, {"", "MaxTimeToLive"}, {"", "MinTimeToLive"}, {"", "ReadAhead"}, {"", "ReadAheadThreshold"}, {"", "PassThru"}};

	/**
	 * Any failure, such as a bad URL or unreadable or malformed XML, is logged with the URL and
	 * ends loading. Values read before the failure stay in config. The stream is closed in every
	 * case.
	 */
	public static void loadConfigFile(MediaCacheConfig config, String url)
	{
		InputStream in = null;
		try
		{
			in = new URL(url).openStream();
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			Element cache = document.getDocumentElement();
			loadValues(cache, config, CONFIG_VALUES);
			XMLUtils.loadConfigProperies(cache, "", config.getProperties());

			// Stores are appended in document order.
			for (Element item : items(cache, "", ""))
			{
				MediaCacheConfigStoreItem store = new MediaCacheConfigStoreItem();
				loadValues(item, store, STORE_VALUES);
				config.getStoreList().getItems().add(store);
			}
			for (Element item : items(cache, "", ""))
			{
				MediaCacheConfigSourceItem source = new MediaCacheConfigSourceItem();
				loadValues(item, source, SOURCE_VALUES);
				XMLUtils.loadConfigProperies(item, "", source.getProperties());
				config.getSourceList().putSource(source.getName(), source);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("MediaCacheUtils.loadConfigFile: " + url, e);
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/** The item elements of tag itemTag in the list element of tag listTag of the element. */
	private static java.util.List<Element> items(Element element, String listTag, String itemTag)
	{
		java.util.List<Element> list = new java.util.ArrayList<Element>();
		// A missing list element gives an empty list.
		Node listNode = XMLUtils.getNodeByTagName(element, listTag);
		if (listNode != null)
		{
			for (Element item : children((Element)listNode))
			{
				if (item.getTagName().equals(itemTag))
					list.add(item);
			}
		}
		return list;
	}

	/**
	 * Only tags that are present are applied, with their text trimmed. An absent tag leaves the
	 * target's current value untouched.
	 */
	private static void loadValues(Element element, Object target, String[][] values)
	{
		for (String[] value : values)
		{
			String text = XMLUtils.getNodeValueByTagName(element, value[0]);
			if (text != null)
				setValue(target, value[1], text.trim());
		}
	}

	/** Calls the one-argument setter set{name} (any case) of the target with the value converted to its type. */
	private static void setValue(Object target, String name, String value)
	{
		String setter = "set" + name;
		for (Method method : target.getClass().getMethods())
		{
			// The name match ignores case, so a setter's casing need not match the table.
			if (!method.getName().equalsIgnoreCase(setter) || method.getParameterTypes().length != 1)
				continue;
			Class<?> type = method.getParameterTypes()[0];
			try
			{
				// Only String, int, long, boolean and their wrappers are converted. A setter of
				// any other type is passed over, and the next matching method is tried.
				if (type == String.class)
					method.invoke(target, value);
				else if (type == int.class || type == Integer.class)
					method.invoke(target, Integer.valueOf(value));
				else if (type == long.class || type == Long.class)
					method.invoke(target, Long.valueOf(value));
				else if (type == boolean.class || type == Boolean.class)
					method.invoke(target, Boolean.valueOf(value));
				else
					continue;
				// The first setter that accepts the value wins.
				return;
			}
			catch (Exception e)
			{
				// Text that does not parse as a number, or a failing setter, is logged as a
				// warning. The value is then dropped without trying other overloads.
				// Boolean.valueOf never fails: any text other than "true" in any case, for example
				// "yes", gives false.
				WMSLoggerFactory.getLogger(logClass).warn("MediaCacheUtils.setValue: " + name + "=" + value + ": " + e);
				return;
			}
		}
	}

	/**
	 * Keeps element children only, so text and comment nodes, such as the whitespace between tags,
	 * are skipped.
	 */
	private static java.util.List<Element> children(Element element)
	{
		java.util.List<Element> list = new java.util.ArrayList<Element>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if (node instanceof Element)
				list.add((Element)node);
		}
		return list;
	}
}
