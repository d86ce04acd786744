/*
 * String data type with an optional default value; the no-argument constructor leaves it null.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

public class StringType extends DataType {

	public StringType() {
		this(null);
	}

	public StringType(String defaultValue) {
		super(STRING_TYPE, defaultValue);
	}

}
