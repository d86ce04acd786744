/*
 * Describes one VOD timed-text provider as configured: name, source type, base class name,
 * description, supported file extensions, output types and extra properties. Nothing is
 * synchronized, and list and property getters return the live objects.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class VODTimedTextProviderItem {
	
	@SuppressWarnings("unused")
	private static final Class<VODTimedTextProviderItem> loggerClass = VODTimedTextProviderItem.class;

	private String name = null;
	private String sourceType = null;
	/**
	 * Description defaults to the empty string while name, source type and base class default to
	 * null.
	 */
	private String description = "";
	private String baseClass = null;
	private ArrayList<String> fileExtensions = new ArrayList<String>();
	private ArrayList<String> outputTypes = new ArrayList<String>();
	private WMSProperties properties = new WMSProperties();
		
	public VODTimedTextProviderItem(String name, String type, String baseClass)
	{
		this.name = name;
		this.sourceType = type;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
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

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * A null or empty array is ignored and the previous list kept; otherwise the list is replaced
	 * with a new one holding the elements in array order, duplicates included, so later changes to
	 * the array do not reach it.
	 */
	public void setOutputTypes(String[] outputTypes) {
		if(ArrayUtils.isEmpty(outputTypes))
			return;
	
		this.outputTypes = new ArrayList<String>();
		for(String s: outputTypes)
		{
			this.outputTypes.add(s);
		}
	}

	public List<String> getOutputTypes() {
		return outputTypes;
	}

	/**
	 * Same rule as setOutputTypes: null or empty input keeps the old list, otherwise it is rebuilt
	 * from the array.
	 */
	public void setFileExtensions(String[] fileExtensions) {
		if(ArrayUtils.isEmpty(fileExtensions))
			return;
		
		this.fileExtensions = new ArrayList<String>();
		for(String s: fileExtensions)
		{
			this.fileExtensions.add(s);
		}
	}
	
	public List<String> getFileExtensions() {
		return fileExtensions;
	}
	
	public String getSourceType()
	{
		return sourceType;
	}

	/**
	 * Writes the same field that getSourceType reads and the constructor's type argument sets.
	 */
	public void setType(String type) {
		this.sourceType = type;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(36-7, ""), Base64.subSequence(-40+69, ""), name, sourceType,  baseClass, StringUtils.toStringList(outputTypes), StringUtils.toStringList(fileExtensions), StringUtils.toStringList(properties));
	}

}
