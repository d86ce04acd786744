package com.lanteza.wms.mediacache.impl;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Reads a media cache configuration file (MediaCache.xml) into a MediaCacheConfig. A value element sets the
 * config member of its name (GCFrequency, CacheWriterPoolSize, ...); an element holding elements is a list
 * of stores (its name holds "Store") or sources (its name holds "Source") whose items set the store or source
 * members of their element names, or a Properties list of Property (Name, Value, Type).
 */
public class MediaCacheUtils
{
	private static final Class<MediaCacheUtils> logClass = MediaCacheUtils.class;

	public static void loadConfigFile(MediaCacheConfig config, String url)
	{
		InputStream in = null;
		try
		{
			in = new URL(url).openStream();
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			Element root = document.getDocumentElement();
			Element cache = root;
			for (Element child : children(root))
			{
				if (!children(child).isEmpty() && !isList(child))
				{
					cache = child;
					break;
				}
			}
			loadObject(cache, config, config.getProperties(), config);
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

	private static boolean isList(Element element)
	{
		String name = element.getTagName();
		return name.contains("Store") || name.contains("Source") || name.equals("Properties");
	}

	private static void loadObject(Element element, Object target, WMSProperties properties, MediaCacheConfig config)
	{
		for (Element child : children(element))
		{
			String name = child.getTagName();
			java.util.List<Element> items = children(child);
			if (items.isEmpty())
			{
				setValue(target, name, child.getTextContent().trim());
				continue;
			}
			if (name.equals("Properties"))
			{
				if (properties != null)
					loadProperties(child, properties);
			}
			else if (config != null && name.contains("Store"))
			{
				for (Element item : items)
				{
					MediaCacheConfigStoreItem store = new MediaCacheConfigStoreItem();
					loadObject(item, store, null, null);
					config.getStoreList().getItems().add(store);
				}
			}
			else if (config != null && name.contains("Source"))
			{
				for (Element item : items)
				{
					MediaCacheConfigSourceItem source = new MediaCacheConfigSourceItem();
					loadObject(item, source, source.getProperties(), null);
					config.getSourceList().putSource(source.getName(), source);
				}
			}
		}
	}

	private static void loadProperties(Element element, WMSProperties properties)
	{
		for (Element property : children(element))
		{
			String name = null;
			String value = null;
			String type = "String";
			for (Element field : children(property))
			{
				if (field.getTagName().equals("Name"))
					name = field.getTextContent().trim();
				else if (field.getTagName().equals("Value"))
					value = field.getTextContent().trim();
				else if (field.getTagName().equals("Type"))
					type = field.getTextContent().trim();
			}
			if (name == null || value == null)
				continue;
			if (type.equalsIgnoreCase("Boolean"))
				properties.setProperty(name, Boolean.valueOf(value));
			else if (type.equalsIgnoreCase("Integer"))
				properties.setProperty(name, Integer.valueOf(value));
			else if (type.equalsIgnoreCase("Long"))
				properties.setProperty(name, Long.valueOf(value));
			else
				properties.setProperty(name, value);
		}
	}

	/** Calls the one-argument setter set{name} (any case) of the target with the value converted to its type. */
	private static void setValue(Object target, String name, String value)
	{
		String setter = "set" + name;
		for (Method method : target.getClass().getMethods())
		{
			if (!method.getName().equalsIgnoreCase(setter) || method.getParameterTypes().length != 1)
				continue;
			Class<?> type = method.getParameterTypes()[0];
			try
			{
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
				return;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).warn("MediaCacheUtils.setValue: " + name + "=" + value + ": " + e);
				return;
			}
		}
	}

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
