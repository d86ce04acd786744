/*
 * Boolean data type with an optional default value; the no-argument constructor leaves the default
 * null.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

public class BooleanType extends DataType {

	public BooleanType() {
		this(null);
	}

	public BooleanType(String defaultValue) {
		super(BOOLEAN_TYPE, defaultValue);
	}

}
