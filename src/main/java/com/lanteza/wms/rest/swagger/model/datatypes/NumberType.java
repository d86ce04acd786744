/*
 * Number data type carrying a format, such as the float or double constants, and an optional
 * default value.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Utils;

public class NumberType extends DataType {

	public NumberType(String format) {
		this(format, null);
	}

	public NumberType(String format, String defaultValue) {
		// A null default stays null; for a non-null String, String.valueOf returns the same text.
		super(NUMBER_TYPE, defaultValue == null ? null : String.valueOf(defaultValue));
		this.format = format;
	}

	@Override
	public String toString() {
		return super.toString()+Utils.substring("96qwkwzh'>",3477)+format;
	}
}
