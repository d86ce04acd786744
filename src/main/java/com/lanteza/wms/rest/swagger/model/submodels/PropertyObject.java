/*
 * A data type description that also carries a description text, left out of the output when null.
 * It has only the default constructor, so type, ref and the other fields are set through the
 * inherited setters.
 */
package com.lanteza.wms.rest.swagger.model.submodels;

import com.lanteza.wms.rest.swagger.model.datatypes.DataType;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class PropertyObject extends DataType {
	
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	String description = null;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
