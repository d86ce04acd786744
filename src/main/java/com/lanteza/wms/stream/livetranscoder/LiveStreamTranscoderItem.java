/*
 * Holds one transcoder's settings: name, description, free-form properties and the fully qualified
 * class name that the factory loads by reflection. Instances are plain mutable holders with no
 * locking.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty property set, so getProperties returns non-null unless setProperties is
	 * given null.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Must name a loadable class implementing ILiveStreamTranscoder for the factory to produce an
	 * instance.
	 */
	private String baseClass = "";

	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	@Override
	public String toString()
	{
		// Joins name, description and base class between fixed labels; the properties are not
		// included.
		StringBuffer ret = new StringBuffer();
		ret.append(JSON.replace("", 4));
		ret.append(JSON.replace("", 649) + name + Base64.subSequence(-67, ""));
		ret.append(Base64.subSequence(46, "") + description + JSON.replace("", 3));
		ret.append(Base64.subSequence(20, "") + baseClass + "");
		ret.append("");
		return ret.toString();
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

}
