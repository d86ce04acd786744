/*
 * Describes an array data type; the element type passed in is stored as the items description.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Severity;

public class ArrayType extends DataType {

	public ArrayType(IDataType of) {
		super(ARRAY_TYPE);
		this.items = of;
	} 
	
	@Override
	public String toString() {
		return super.toString()+Severity.valueOf(6,"*'a}of\u007f7.")+items.toString();
	}

}
