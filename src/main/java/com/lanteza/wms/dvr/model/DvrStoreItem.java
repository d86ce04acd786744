/*
 * Holds one named item with a description, a base class string and a property set, each
 * replaceable through its setter. toString renders the four fields through a format text taken
 * from JSON.replace.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem {
	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty property set, so getProperties returns null only after setProperties is
	 * passed null.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";

	public DvrStoreItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.replace("", 409 / 129), name,description,baseClass,properties);
	}
}
