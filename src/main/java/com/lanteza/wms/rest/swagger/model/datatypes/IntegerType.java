/*
 * Integer data type carrying a format, such as the int32 or int64 constants, and an optional
 * default; toString appends the format to the base description.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Utils;

public class IntegerType extends DataType {

	public IntegerType(String format) {
		this(format, null);
	}

	public IntegerType(String format, String defaultValue) {
		super(INTEGER_TYPE, defaultValue);
		this.format = format;
	}

	@Override
	public String toString() {
		return super.toString()+Utils.substring("s gmqidr=(",2303)+format;
	}
}
