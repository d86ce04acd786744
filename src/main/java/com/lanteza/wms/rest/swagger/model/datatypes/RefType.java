package com.lanteza.wms.rest.swagger.model.datatypes;

/** A reference ($ref) to a model, keeping the Java class behind it. */
public class RefType extends DataType {

	public RefType(String ref, Class<?> refClass) {
		// The ref name and its class are passed straight to DataType.
		super(ref, refClass);
	}
}
