/*
 * Groups the operations available on one API path. Operations are appended in call order through
 * addOperation.
 */
package com.lanteza.wms.rest.swagger.model.submodels;

import com.lanteza.wms.rest.swagger.model.OperationObject;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * 
 * Describe API endpoints and HTTP requests for path
 * 
 *        - Describes one or more operations available for a common API path
 * 
 */
public class APIObject {
	String path = null;
	/**
	 * Starts as an empty list so addOperation works right after construction; setOperations
	 * replaces the list, and a null there makes the next addOperation throw.
	 */
	List<OperationObject> operations = new ArrayList<OperationObject>();
	/**
	 * Only description is dropped when null; path and operations are written even when null.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	String description = null;
	
	public APIObject(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public List<OperationObject> getOperations() {
		return operations;
	}

	public void setOperations(List<OperationObject> operations) {
		this.operations = operations;
	}
	
	public void addOperation(OperationObject o) {
		operations.add(o);
	}

}
