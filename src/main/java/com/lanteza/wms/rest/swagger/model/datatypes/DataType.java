/*
 * Abstract base for the serializable data type descriptions, holding a type name or a $ref, plus
 * format, default, enum values, bounds and item type, which Jackson writes out. Subclasses pick a
 * type name through the constructors, and every field is read and written through the IDataType
 * getters and setters. Fields left null are dropped from the output. toString describes the
 * instance by its ref when one is set, and by its type otherwise.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Data Type Fields: type, $ref, format, defaultValue, enum, minimum, maximum,
 * items, uniqueItems
 */
public abstract class DataType implements IDataType {

	/**
	 * Type names are public, non-final statics computed at class load by Severity.valueOf or
	 * Utils.substring; subclasses pass them to the constructors as the type value.
	 */
	public static String STRING_TYPE = Utils.substring("~z}y\u007fu", 29 * 49);
	public static String BOOLEAN_TYPE = Severity.valueOf(-55, "+%$ (/!");
	public static String INTEGER_TYPE = Utils.substring("oi|lmn~", 6);
	public static String NUMBER_TYPE = Utils.substring("$>!/+=", 74);
	public static String REF_TYPE = Severity.valueOf(2 * 14, "8o{y");
	public static String VOID_TYPE = Severity.valueOf(3, "uklb");
	public static String MODEL_TYPE = Severity.valueOf(5, "hicme");
	public static String ARRAY_TYPE = Severity.valueOf(25 * 59, "\"67'>");

	/**
	 * Values for the format field, paired with the integer and number types.
	 */
	public static final String FORMAT_INT32 = "int32";
	public static final String FORMAT_INT64 = "int64";
	public static final String FORMAT_FLOAT = "float";
	public static final String FORMAT_DOUBLE = "double";
	public static final String FORMAT_BYTE = "byte";
	public static final String FORMAT_DATE = "date";
	public static final String FORMAT_DATETIME = "date-time";

	/**
	 * Class behind ref, kept for use inside the program; JsonIgnore keeps it out of the serialized
	 * output.
	 */
	@JsonIgnore
	private Class<?> refClass = null;

	/**
	 * Each NON_NULL field is omitted from the output while null, so a description carries only
	 * what was set on it.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected String type = null;
	/**
	 * Written under the JSON key $ref rather than under the field name.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("$ref")
	protected String ref = null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected String defaultValue = null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected String format = null;
	/**
	 * Written under the key enum rather than under the field name.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("enum")
	protected List<String> enumValues = null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected String minimum = null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected String maximum = null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected IDataType items = null;
	/**
	 * Being a primitive, uniqueItems is never null, so NON_NULL never drops it and it is written
	 * as false unless set.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected boolean uniqueItems = false;

	public DataType() {
	}

	/**
	 * Constructors for plain types; the two-argument form also sets a default value, which may be
	 * null.
	 */
	public DataType(String type) {
		this.type = type;
	}

	public DataType(String type, String defaultValue) {
		this.type = type;
		this.defaultValue = defaultValue;
	}

	/**
	 * Reference form: sets only ref and refClass, so type stays null and is left out of the
	 * output.
	 */
	public DataType(String ref, Class<?> refClass) {
		this.ref = ref;
		this.refClass = refClass;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getType()
	 */
	@Override
	public String getType() {
		return type;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setType(java.lang.String)
	 */
	@Override
	public void setType(String type) {
		this.type = type;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getRef()
	 */
	@Override
	public String getRef() {
		return ref;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setRef(java.lang.String)
	 */
	@Override
	public void setRef(String ref) {
		this.ref = ref;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getDefaultValue()
	 */
	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setDefaultValue(java.lang.String)
	 */
	@Override
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getFormat()
	 */
	@Override
	public String getFormat() {
		return format;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setFormat(java.lang.String)
	 */
	@Override
	public void setFormat(String format) {
		this.format = format;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getEnumValues()
	 */
	@Override
	public List<String> getEnumValues() {
		return enumValues;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setEnumValues(java.util.List)
	 */
	@Override
	public void setEnumValues(List<String> enumValues) {
		// Stores the caller's list itself, so later changes to that list show up when the
		// description is serialized.
		this.enumValues = enumValues;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getMinimum()
	 */
	@Override
	public String getMinimum() {
		return minimum;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setMinimum(java.lang.String)
	 */
	@Override
	public void setMinimum(String minimum) {
		this.minimum = minimum;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getMaximum()
	 */
	@Override
	public String getMaximum() {
		return maximum;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setMaximum(java.lang.String)
	 */
	@Override
	public void setMaximum(String maximum) {
		this.maximum = maximum;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getItems()
	 */
	@Override
	public IDataType getItems() {
		return items;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setItems(com.lanteza.wms.rest.swagger.model.datatypes.IDataType)
	 */
	@Override
	public void setItems(IDataType items) {
		this.items = items;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#isUniqueItems()
	 */
	@Override
	public boolean isUniqueItems() {
		return uniqueItems;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#setUniqueItems(boolean)
	 */
	@Override
	public void setUniqueItems(boolean uniqueItems) {
		this.uniqueItems = uniqueItems;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getRefClass()
	 */
	@Override
	public Class<?> getRefClass() {
		return refClass;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.swagger.model.datatypes.IDataType#getRefClass(java.lang.Class)
	 */
	@Override
	public void getRefClass(Class<?> refClass) {
		// Despite the get prefix, this overload stores the given class into refClass; it is the
		// only way, besides the reference constructor, to change it.
		this.refClass = refClass;
	}

	/**
	 * Uses ref when set, otherwise type; a null type is appended as the text null.
	 */
	@Override
	public String toString() {
		if(ref!=null)
			return Severity.valueOf(-70,">iy{$?")+ref;
		else
			return Utils.substring("97?5kr",77)+type;
	}
}
