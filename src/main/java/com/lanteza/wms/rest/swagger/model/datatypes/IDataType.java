package com.lanteza.wms.rest.swagger.model.datatypes;

import java.util.List;

/** A swagger data type: type or $ref, format, default, enum, range and items. */
public interface IDataType {

	public String getType();

	public void setType(String type);

	public String getRef();

	public void setRef(String ref);

	public String getDefaultValue();

	public void setDefaultValue(String defaultValue);

	public String getFormat();

	public void setFormat(String format);

	public List<String> getEnumValues();

	public void setEnumValues(List<String> enumValues);

	public String getMinimum();

	public void setMinimum(String minimum);

	public String getMaximum();

	public void setMaximum(String maximum);

	public IDataType getItems();

	public void setItems(IDataType items);

	public boolean isUniqueItems();

	public void setUniqueItems(boolean uniqueItems);

	public Class<?> getRefClass();

	/**
	 * This overload shares the getter's name but takes the class and returns nothing.
	 */
	public void getRefClass(Class<?> refClass);
}
