/*
 * Data type for operations that return nothing; only the type name is set.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

public class VoidType extends DataType {
	
	public VoidType() {
		super(VOID_TYPE);
	}

}
