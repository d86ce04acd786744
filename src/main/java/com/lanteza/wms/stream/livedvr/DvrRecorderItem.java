/*
 * Holds one recorder entry's name, description, base class name and a properties map, all
 * replaceable through setters. toString renders every field into one line, with the properties as
 * key=value pairs.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem
{
	/**
	 * The constructor sets only the name and base class, so description starts empty and
	 * properties start as an empty map.
	 */
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
		
	public DvrRecorderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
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
		// Each value follows a label from a helper call, in the order name, description, base
		// class, then properties.
		String ret = "{"+Base64.subSequence(7*19, "ApuZlid~ik}Yew~)")+name;
		ret += Base64.subSequence(19+81, "d!#4+;#;8$!!m")+description;
		ret += Base64.subSequence(31-19, ",oo|uR~rgf+")+baseClass;
		ret += JSON.replace("2cfzfrjms~o e", 66+112);
		// Pairs are joined by single spaces with no leading space, so keys a=1 and b=2 give "a=1
		// b=2". Empty properties give an empty string, and pair order follows keySet iteration.
		String propsStr = "";
		for(String key : (Set<String>)properties.keySet())
		{
			if (propsStr.length()>0)
				propsStr += " ";
			propsStr += key+"="+properties.get(key);
		}
		ret += propsStr+JSON.replace("~y", 813/215);
		return ret;
	}
	
}
